/*
 * Holds a long-lived raw socket to the URL built by Auth and speaks a small HTTP-like framing over
 * it. connect writes only a POST request line and starts a SocketReader thread, which parses
 * repeated header blocks, each followed by a Content-Length body, and hands every message to the
 * MessageHandler. sendMessage writes the full header set only on the first non-pong message after
 * each connect; later messages carry just Content-Length, and pongs carry no headers at all. The
 * caller's thread and the reader thread share mRun, mSocket and mConnected, and writes from both
 * threads are serialized on the socket.
 */
package com.ralvatia.zymo.tasks.connections;

import android.util.Log;

import com.ralvatia.zymo.Auth;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PersistentConnection {
	Auth mAuth;
	URL mUrl;
	Socket mSocket;
	Thread mReaderThread;
	MessageHandler mCallback;
	private boolean mRun = true;
	boolean mFirstMessage = true;
	boolean mConnected;

	public PersistentConnection(MessageHandler handler, Auth auth) {
		mCallback = handler;
		mAuth = auth;
	}

	/**
	 * Each pass of the outer loop reads header lines up to a blank line, then one body; "ping"
	 * lines arriving among the headers are answered at once with a pong.
	 */
	private class SocketReader implements Runnable {
		@Override
		public void run() {
			String line;
			try {
				InputStream is = mSocket.getInputStream();
				while (mRun && mSocket.isConnected() && !mSocket.isClosed()) {
					HashMap<String, String> headers = new HashMap<String, String>();

					while ((line = readLine(mSocket, is)) != null) {
						int sep = line.indexOf(":");
						if (sep != -1) {
							headers.put(line.substring(0, sep), line.substring(
									sep + 1, line.length()).trim());
						} else if (line.length() == 0) {
							// End of headers
							break;
						} else if (line.startsWith("HTTP")) {
							// Status line is ignored
						} else if (line.startsWith("ping")) {
							// Handle ping
							sendMessage("pong\n", true);
						} else {
							Log.w("Ralvatia", "Unexpected line in header area: "
									+ line);
						}
					}
					// A block with no headers yields no message. After readLine returned null the
					// socket is already closed, so the loop condition ends the thread on the next
					// check.
					if (headers.size() == 0) {
						continue;
					}
					// Without Content-Length the body's end cannot be found, so the connection is
					// dropped.
					String contentLengthValue = headers.get("Content-Length");
					if (contentLengthValue == null) {
						Log.w("Ralvatia", "Content-Length is null, bailing!");
						mSocket.close();
						connectionChanged(false);
						return;
					}
					int contentLength;
					try {
						contentLength = Integer.parseInt(contentLengthValue);
					} catch (NumberFormatException e) {
						// A non-numeric value becomes -1 so it takes the same exit as a negative
						// length below.
						contentLength = -1;
					}
					if (contentLength < 0) {
						Log.w("Ralvatia", "Content-Length is invalid, bailing!");
						mSocket.close();
						connectionChanged(false);
						return;
					}
					// Reads are capped at 8192 bytes: for Content-Length 20000 the loop reads
					// 8192, 8192, then asks only for the remaining 3616.
					int chunkSize = Math.min(contentLength, 8192);
					ByteArrayOutputStream payload = new ByteArrayOutputStream(
							chunkSize);
					byte[] buffer = new byte[chunkSize];
					int bytesReadSoFar = 0;
					int bytes = 0;
					// Read the payload, stopping early if the stream ends
					while (bytesReadSoFar < contentLength
							&& ((bytes = is.read(buffer, 0, Math.min(
									buffer.length, contentLength
											- bytesReadSoFar))) != -1)) {
						payload.write(buffer, 0, bytes);
						bytesReadSoFar += bytes;
					}

					// If the stream ended early, the partial body is still delivered.
					String data = new String(payload.toByteArray(), "utf8");
					mCallback.onMessage(headers, data);
					// The server's "Connection: close" stops reading only after the current
					// message has been delivered.
					if ("close".equals(headers.get("Connection"))) {
						disconnect();
						connectionChanged(false);
						break;
					}
				}
				// Reached when disconnect cleared mRun, so the socket is closed on the way out.
				if (!mSocket.isClosed()) {
					mSocket.close();
				}
			} catch (IOException e) {
				Log.v("Ralvatia", "Persistent connection broken");
				Log.e("ERR", e.getStackTrace().toString());
				connectionChanged(false);
			}
		}
	}

	/**
	 * Resets mRun and mFirstMessage, so the next non-pong sendMessage sends the full headers
	 * again.
	 */
	public void connect() {
		mRun = true;
		mFirstMessage = true;
		String toConnectTo = mAuth.prepareUrl();
		Log.d("Ralvatia", "Establishing persistent connection to: "
				+ toConnectTo);
		try {
			mUrl = new URL(toConnectTo);
			mSocket = new Socket(mUrl.getHost(), mUrl.getPort());
			mSocket.setKeepAlive(true);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					mSocket.getOutputStream()));
			// Send the request line
			writer.write("POST " + mUrl.getPath() + "?" + mUrl.getQuery()
					+ " HTTP/1.1\n");
			// The header lines are not written here; they follow with the first non-pong
			// sendMessage, so that call must come after connect.
			writer.flush();

			// Receive response
			mReaderThread = new Thread(new SocketReader());
			mReaderThread.start();
			connectionChanged(true);
			Log.v("Ralvatia", "Persistent connection to server established");
			// If disconnect cleared mRun while setup was running, the new socket is closed
			// straight away.
			if (!mRun) {
				disconnect();
			}
		} catch (UnknownHostException e) {
			Log.w("Ralvatia", "Could not establish connection to " + mUrl, e);
			Log.e("ERR", e.getStackTrace().toString());
		} catch (IOException e) {
			Log.w("Ralvatia", "Could not establish connection to " + mUrl, e);
			Log.e("ERR", e.getStackTrace().toString());
		}
	}

	public void reconnect() {
		connect();
	}

	/**
	 * Closing the socket also makes a read blocked in the reader thread throw, and that thread
	 * then reports the disconnection. This method does not report it itself.
	 */
	public void disconnect() {
		if (mSocket != null) {
			mRun = false;
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.e("ERR", e.getStackTrace().toString());
			}
		}
	}

	/**
	 * Does nothing before a socket exists. With mFirstMessage still set, a message "<a/>" is sent
	 * after the full header set, then "Content-Length: 4" and a blank line.
	 */
	public void sendMessage(String text, boolean isPong) {
		if (mSocket == null) {
			return;
		}
		synchronized (mSocket) {
			try {
				int dataSize = text.length();
				String headerText = "";
				if (!isPong) {
					if (mFirstMessage) {
						mFirstMessage = false;
						headerText += "Content-Type: text/xml\n"
								+ "Content-Encrypted: true\n"
								+ "Encrypted-Encoding: gzip\n"
								+ "User-Agent: Zymo/X (Linux; U; Android; )\n"
								+ "X-Language: "
								+ Locale.getDefault().getLanguage() + "\n"
								+ "Host: " + mUrl.getHost() + ":"
								+ mUrl.getPort() + "\n"
								+ "Connection: Keep-Alive\n"
								+ "Persistent: true\n";
					}
					headerText += "Content-Length: " + dataSize
							+ "\n\n";
				}
				// Writes happen under the socket's lock, so a pong from the reader thread cannot
				// interleave with a caller's message.
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(mSocket.getOutputStream()));
				writer.write(headerText);
				writer.write(text);
				writer.flush();
			} catch (IOException e) {
				Log.w("Ralvatia", "Could not send message to server", e);
				Log.e("ERR", e.getStackTrace().toString());
			}
		}
	}

	/**
	 * Reads byte by byte up to '\n', moving the 512-byte buffer into the string whenever it fills.
	 * A 1000-byte line is moved once at 512 bytes, and the last 488 bytes are appended after the
	 * loop. Carriage returns are stripped. At end of stream it closes the socket, reports the loss
	 * and returns null.
	 */
	String readLine(Socket s, InputStream is) throws IOException {
		String response = "";
		byte[] rawResponse = new byte[512];
		byte byteIn;
		int rawRespCount = 0;
		try {
			while ((byteIn = (byte) is.read()) != '\n') {
				if (byteIn == -1) {
					Log.w("Ralvatia", "Connection to server lost.");
					s.close();
					connectionChanged(false);
					return null;
				}
				if (rawRespCount == 512) {
					response += new String(rawResponse, 0, rawRespCount, "utf8");
					rawRespCount = 0;
				}
				rawResponse[rawRespCount++] = byteIn;
			}
			response += new String(rawResponse, 0, rawRespCount, "utf8");
			response = response.replace("\r", "");
			return response;
		} catch (UnsupportedEncodingException e) {
			Log.w("Ralvatia", "This shouldn't happen.", e);
			Log.e("ERR", e.getStackTrace().toString());
		}
		// Reached only if UTF-8 decoding is unsupported.
		return "";
	}

	/**
	 * Only real transitions reach the handler, so several failure paths reporting false notify it
	 * once.
	 */
	private void connectionChanged(boolean isConnected) {
		if (mConnected != isConnected) {
			mConnected = isConnected;
			mCallback.onConnectionChanged(isConnected);
		}
	}

	public boolean isConnected() {
		return mConnected;
	}

	/**
	 * onMessage runs on the reader thread; onConnectionChanged may run on either the caller's
	 * thread or the reader thread.
	 */
	public interface MessageHandler {
		void onMessage(Map<String, String> headers, String data);

		void onConnectionChanged(boolean connected);
	}
}
