/*
 * Builds an error that reports an unresponsive app and carries two stack traces as a cause chain.
 * The first is a named trace supplied by the caller, and its cause is the main thread's current
 * trace. Each trace is wrapped in a Throwable whose message is the trace's name and whose stack
 * holds the stored elements.
 */
package net.galderex.wot.blitz;

import android.os.Looper;

import androidx.annotation.NonNull;

import java.io.Serializable;

public class ANRExtendedError extends Error {

    private ANRExtendedError(NamedStackTrace.ThreadInfo info) {
        super("Application Not Responding", info);
    }

    static ANRExtendedError CollectUICallstackAndAddCustom(String name, StackTraceElement[] custom_stacktrace) {
        Thread thread = Looper.getMainLooper().getThread();
        StackTraceElement[] uiStacktrace = thread.getStackTrace();

        NamedStackTrace.ThreadInfo uiInfo = new NamedStackTrace(getThreadTitle(thread), uiStacktrace).new ThreadInfo(null);
        NamedStackTrace.ThreadInfo customInfo = new NamedStackTrace(name, custom_stacktrace).new ThreadInfo(uiInfo);

        return new ANRExtendedError(customInfo);
    }

    private static String getThreadTitle(Thread thread) {
        // Keeps only the first 15 characters. A thread named main in state RUNNABLE yields "main
        // (state = R".
        return (thread.getName() + " (state = " + thread.getState() + ")").substring(0, 15);
    }

    private static class NamedStackTrace implements Serializable {
        private final String name;
        private final StackTraceElement[] stackTrace;

        private NamedStackTrace(String name, StackTraceElement[] stackTrace) {
            this.name = name;
            this.stackTrace = stackTrace;
        }

        private class ThreadInfo extends Throwable {
            private ThreadInfo(ThreadInfo throwable) {
                super(NamedStackTrace.this.name, throwable);
            }

            @NonNull
            @Override
            public Throwable fillInStackTrace() {
                // Throwable's constructor calls this method, so overriding it puts the stored
                // elements in place of the stack where the wrapper was built.
                setStackTrace(NamedStackTrace.this.stackTrace);
                return this;
            }
        }
    }
}
