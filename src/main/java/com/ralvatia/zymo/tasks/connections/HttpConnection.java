/*
 * Adapts the HttpURLConnection held in conn to the ServerConnection interface, forwarding each
 * call to it.
 */
package com.ralvatia.zymo.tasks.connections;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class HttpConnection implements ServerConnection {
	HttpURLConnection conn;

	@Override
	public int getResponseCode() {
		try {
			return conn.getResponseCode();
		} catch (IOException e) {
			Log.e("ERR", e.getStackTrace().toString());
			// An I/O failure while reading the status is returned as -1 instead of being thrown.
			return -1;
		}
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return conn.getInputStream();
	}

	@Override
	public String getHeaderField(String key) {
		return conn.getHeaderField(key);
	}

}
