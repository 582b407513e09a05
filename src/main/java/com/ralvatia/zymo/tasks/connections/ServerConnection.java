/*
 * Abstracts the reply side of a server connection: status code, body stream and header lookup.
 */
package com.ralvatia.zymo.tasks.connections;

import java.io.IOException;
import java.io.InputStream;

public interface ServerConnection {

	public abstract int getResponseCode();

	public abstract InputStream getInputStream() throws IOException;

	public abstract String getHeaderField(String key);
	
}
