/*
 * Queries an NTP server over UDP port 123 and returns an estimate of the current time in
 * milliseconds since the Unix epoch. requestNtpTime builds a 48-byte client packet stamped with
 * the local send time and waits up to 30 seconds for the reply in the same buffer. It decodes the
 * reply's fields with readTimestamp and readUnsignedInt and throws IOException if root delay,
 * dispersion, mode, stratum, leap indicator, round-trip delay or the echoed originate time is out
 * of range. Otherwise it adds the computed clock offset to a response time derived from the
 * elapsed-realtime clock; the method is synchronized, so concurrent callers wait for each other.
 */
package com.netease.ntunisdk.core.network;

import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SntpClient {
	public static final String NTP_SERVER = "time.google.com";
	public static final int RESPONSE_INDEX_ORIGINATE_TIME = 0;
	public static final int RESPONSE_INDEX_RECEIVE_TIME = 1;
	public static final int RESPONSE_INDEX_TRANSMIT_TIME = 2;
	public static final int RESPONSE_INDEX_RESPONSE_TIME = 3;
	public static final int RESPONSE_INDEX_ROOT_DELAY = 4;
	public static final int RESPONSE_INDEX_DISPERSION = 5;
	public static final int RESPONSE_INDEX_STRATUM = 6;
	public static final int RESPONSE_INDEX_RESPONSE_TICKS = 7;
	public static final int RESPONSE_INDEX_SIZE = 8;

	/**
	 * Converts a 64-bit NTP timestamp (32-bit seconds since 1900 plus a 32-bit fraction) to Unix
	 * milliseconds; 2208988800 is the number of seconds between the two epochs. Seconds 2208988801
	 * with fraction 2147483648 give 1 * 1000 + 500 = 1500.
	 */
	private static long readTimestamp(byte[] buffer, int offset) {
		long seconds = readUnsignedInt(buffer, offset);
		long fraction = readUnsignedInt(buffer, offset + 4);
		return (seconds - 2208988800L) * 1000L + fraction * 1000L / 4294967296L;
	}

	/**
	 * Reads four bytes big-endian as an unsigned value; the 255 mask stops sign extension, so
	 * bytes FF FF FF FF give 4294967295 rather than -1.
	 */
	private static long readUnsignedInt(byte[] buffer, int offset) {
		long b0 = (long)buffer[offset + 0] & 255L;
		long b1 = (long)buffer[offset + 1] & 255L;
		long b2 = (long)buffer[offset + 2] & 255L;
		long b3 = (long)buffer[offset + 3] & 255L;
		return (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
	}

	public synchronized long requestNtpTime() throws IOException {
		DatagramSocket socket = null;
		byte[] buf;

		try {
			buf = new byte[48];
			InetAddress inetAddress = InetAddress.getByName(NTP_SERVER);
			int port = 123;
			DatagramPacket request = new DatagramPacket(buf, 48, inetAddress, port);
			// LI = 0, VN = 3, Mode = 3 (client)
			buf[0] = 27;
			long requestTime = System.currentTimeMillis();
			// Monotonic ticks measure the round trip unaffected by wall-clock changes during the
			// wait.
			long requestTicks = SystemClock.elapsedRealtime();
			long seconds = requestTime / 1000L;
			long milliseconds = requestTime - seconds * 1000L;
			long ntpSeconds = seconds + 2208988800L;
			buf[40] = (byte) (ntpSeconds >> 24 & 255L);
			buf[41] = (byte) (ntpSeconds >> 16 & 255L);
			buf[42] = (byte) (ntpSeconds >> 8 & 255L);
			buf[43] = (byte) (ntpSeconds & 255L);
			// Scales milliseconds to a 32-bit fraction; for example, 500 ms gives 500 * 4294967296
			// / 1000 = 2147483648.
			long fraction = milliseconds * 4294967296L / 1000L;
			buf[44] = (byte) (fraction >> 24 & 255L);
			buf[45] = (byte) (fraction >> 16 & 255L);
			buf[46] = (byte) (fraction >> 8 & 255L);
			// the low-order byte of the transmit timestamp is randomised
			int random = (int) (Math.random() * 255.0D);
			buf[47] = (byte) random;
			socket = new DatagramSocket();
			socket.setSoTimeout(30000);
			socket.send(request);
			long[] responseValues = new long[RESPONSE_INDEX_SIZE];
			// The reply overwrites buf, and the server copies the transmit timestamp sent here
			// into its originate field at offset 24.
			DatagramPacket response = new DatagramPacket(buf, 48);
			socket.receive(response);
			long responseTicks = SystemClock.elapsedRealtime();
			responseValues[RESPONSE_INDEX_RESPONSE_TICKS] = responseTicks;
			long originateTime = readTimestamp(buf, 24);
			long receiveTime = readTimestamp(buf, 32);
			long transmitTime = readTimestamp(buf, 40);
			// Response time is the send time plus the ticks spent waiting, not a second wall-clock
			// reading.
			long responseTime = requestTime + (responseTicks - requestTicks);
			responseValues[RESPONSE_INDEX_ORIGINATE_TIME] = originateTime;
			responseValues[RESPONSE_INDEX_RECEIVE_TIME] = receiveTime;
			responseValues[RESPONSE_INDEX_TRANSMIT_TIME] = transmitTime;
			responseValues[RESPONSE_INDEX_RESPONSE_TIME] = responseTime;
			long rootDelay = readUnsignedInt(buf, 4);
			responseValues[RESPONSE_INDEX_ROOT_DELAY] = rootDelay;
			// Root delay is 16.16 fixed-point seconds, so dividing by 65.536 gives milliseconds,
			// and anything above 100 ms is rejected.
			if((double)rootDelay / 65.536D > 100.0D) {
				throw new IOException("Invalid NTP response: rootDelay > rootDelayMax");
			}
			else {
				long rootDispersion = readUnsignedInt(buf, 8);
				responseValues[RESPONSE_INDEX_DISPERSION] = rootDispersion;
				if((double)rootDispersion / 65.536D > 100.0D) {
					throw new IOException("Invalid NTP response: rootDispersion > rootDispersionMax");
				} else {
					byte mode = (byte) (buf[0] & 7);
					// Only server (4) or broadcast (5) mode replies are accepted.
					if (mode != 4 && mode != 5) {
						throw new IOException("Invalid NTP response: mode invalid");
					}

					int stratum = buf[1] & 255;
					responseValues[RESPONSE_INDEX_STRATUM] = stratum;
					boolean stratumValid = stratum > 0 && stratum <= 15;

					if(!stratumValid) {
						throw new IOException("Invalid response from NTP server: mode stratum");
					}
					else {
						byte leap = (byte) ((buf[0] >> 6) & 3);
						if (leap == 3) {
							throw new IOException("Invalid response from NTP server: unsynchronized");
						}

						// Round-trip delay excluding server processing time: originate 1000,
						// receive 1100, transmit 1102 and response 1010 give |10 - 2| = 8 ms.
						long delay = Math.abs(responseTime - originateTime - (transmitTime - receiveTime));
						if(delay >= 750.0D) {
							throw new IOException("Invalid NTP response: delay >= serverResponseDelayMax");
						} else {
							// Rejects a reply whose echoed originate time is 10 seconds or more
							// from the current local clock.
							long elapsed = Math.abs(originateTime - System.currentTimeMillis());
							if(elapsed >= 10000L) {
								throw new IOException("Invalid NTP response: time elapsed");
							} else {
								long receiveOffset = responseValues[RESPONSE_INDEX_RECEIVE_TIME] - responseValues[RESPONSE_INDEX_ORIGINATE_TIME];
								long transmitOffset = responseValues[RESPONSE_INDEX_TRANSMIT_TIME] - responseValues[RESPONSE_INDEX_RESPONSE_TIME];
								// The offset is the mean of the two one-way differences; with the
								// numbers above, (100 + 92) / 2 = 96, so 1010 + 96 = 1106 is
								// returned.
								long clockOffset = (receiveOffset + transmitOffset) / 2L;
								return responseValues[RESPONSE_INDEX_RESPONSE_TIME] + clockOffset;
							}
						}
					}
				}
			}
		}
		finally {
			// Closes the socket after success and after every thrown exception, including a
			// receive timeout.
			if (socket != null) {
				socket.close();
			}
		}
	}
}
