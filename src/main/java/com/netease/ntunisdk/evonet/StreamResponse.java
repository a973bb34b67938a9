/*
 * Carries a streamed HTTP response: status, headers and an open body stream tied to the
 * HttpURLConnection it came from. For a failure with no connection, it instead carries an error
 * code, a message and a throwable. The caller reads bodyStream and then calls close, which shuts
 * the stream before disconnecting; being Closeable, it works with try-with-resources.
 */
package com.netease.ntunisdk.evonet;

import java.io.Closeable;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class StreamResponse implements Closeable {
    /**
     * Success is 0, matching the default of code; each failure kind has its own negative value.
     */
    public static final int CODE_OK = 0;
    public static final int CODE_CONNECT_FAILED = -1;
    public static final int CODE_READ_TIMEOUT = -2;
    public static final int CODE_CONNECT_TIMEOUT = -3;
    public static final int CODE_SSL_ERROR = -4;
    public static final int CODE_IO_ERROR = -5;
    public static final int CODE_UNKNOWN_ERROR = -99;


    /**
     * Stays -1 unless set, e.g. for responses built by error.
     */
    public int httpCode = -1;               // HTTP码
    public int code = 0;                    // 错误码
    public String message = null;           // 错误信息
    public Throwable throwable = null;      // 需要处理的异常
    public Map<String, List<String>> headers;   // Http头部
    public String contentType;              // 内容类型
    public InputStream bodyStream;          // Http body流

    private HttpURLConnection connection;


    public StreamResponse(HttpURLConnection httpURLConnection) {
        this.connection = httpURLConnection;
    }

    /**
     * Built with a null connection, so close only affects bodyStream, if one was set.
     */
    public static StreamResponse error(int code, String message, Throwable throwable) {
        StreamResponse streamResponse = new StreamResponse(null);
        streamResponse.code = code;
        streamResponse.message = message;
        streamResponse.throwable = throwable;
        return streamResponse;
    }


    @Override
    public void close() {
        // Errors while closing are ignored; the fields are nulled so a second close does nothing.
        if (bodyStream != null) {
            try {
                bodyStream.close();
            } catch (Exception e) {
                // ignore
            }
            bodyStream = null;
        }

        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception e) {
                // ignore
            }
            connection = null;
        }
    }

}
