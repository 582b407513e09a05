/*
 * Keeps a persistent server connection alive and turns its raw messages into decoded text for a
 * MessageHandler. connect() opens the link on a worker thread, prepares and sends the first
 * request, and stores the request Options. sendMessage() reuses the key, cipher and IV in those
 * Options, and onMessage() uses them to decode pushed messages. When the connection reports a drop
 * while it is still wanted, a Connector thread retries every ten seconds until it connects or
 * disconnect() clears the wanted flag. Calls on mConnection are serialized by synchronizing on it.
 */
package com.ralvatia.zymo.tasks;

import android.content.Context;
import android.util.Log;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.tasks.connections.PersistentConnection;
import com.ralvatia.zymo.xml.GateKeeperRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

public class PersistentConnectionHandler implements PersistentConnection.MessageHandler {
    public interface MessageHandler {
        /**
         * This method will be called, when the connection is dropped and re-established
         * @param connected true if the client connected to the server, false if a connection was dropped.
         */
        void onConnectionChanged(boolean connected);

        void onMessage(String message);
    }

    /**
     * Retry loop that runs on its own thread; the mReconnecting flag stops a second Connector from
     * starting a parallel loop.
     */
    private class Connector implements Runnable {
        @Override
        public void run() {
            if (mReconnecting) {
                // another connector is already trying to connect
                return;
            }
            mReconnecting = true;
            try {
                // Stops when disconnect() clears mShouldBeConnected or the connection is back.
                // Each attempt waits 10 seconds first, so the first retry comes 10 s after the
                // drop.
                while (mShouldBeConnected && !mConnection.isConnected()) {
                    Thread.sleep(10 * 1000);
                    synchronized (mConnection) {
                        mConnection.reconnect();
                    }
                    // Only a successful attempt is reported; failed attempts stay silent until the
                    // next iteration.
                    if (isConnected()) {
                        mCallback.onConnectionChanged(true);
                    }
                }
            } catch (InterruptedException e) {
                Log.e("ERR", e.getStackTrace().toString());
            }
            mReconnecting = false;
            Log.d("Ralvatia", "No longer trying to connect. " +
                    (isConnected() ? "Connected" : "Offline"));
        }
    }

    /**
     * Filled in by connect(). While it is null, sendMessage() drops requests; onMessage() decrypts
     * with its key, cipher and IV.
     */
    ServerRequest.Options mRequestOptions;
    boolean mCompressData;
    MessageHandler mCallback;
    PersistentConnection mConnection;
    boolean mReconnecting = false;
    /**
     * True between connect() and disconnect(); it decides whether a dropped connection triggers
     * reconnect attempts.
     */
    boolean mShouldBeConnected;

    public PersistentConnectionHandler(final MessageHandler callback, final Auth auth) {
        mConnection = new PersistentConnection(this, auth);
        mCallback = callback;
    }

    public void connect(final Context context, final GateKeeperRequest request, final boolean compressData) throws MalformedURLException {
        Log.v("Ralvatia", "Establishing persistent connection to server");
        mShouldBeConnected = true;
        mCompressData = compressData;
        new Thread(() -> {
            synchronized (mConnection) {
                mConnection.connect();
                // prepare() fills these Options, and they are kept for later sends and for
                // decoding replies.
                mRequestOptions = new ServerRequest.Options();
                final String preparedRequest = ServerRequest.prepare(context, request, compressData, mRequestOptions);
                mConnection.sendMessage(preparedRequest, false);
                mCallback.onConnectionChanged(isConnected());
            }
        }).start();
    }

    public void sendMessage(final Context context, final GateKeeperRequest request) {
        synchronized (mConnection) {
            if (mRequestOptions == null) {
                return;
            }
            final String preparedRequest = ServerRequest.prepare(context, request, mCompressData, mRequestOptions);
            mConnection.sendMessage(preparedRequest, false);
        }
    }

    @Override
    public void onConnectionChanged(final boolean connected) {
        if (!connected) {
            mCallback.onConnectionChanged(false);
            if (mShouldBeConnected) {
                final Thread reconnect = new Thread(new Connector());
                reconnect.start();
            }
        }
    }

    @Override
    public void onMessage(final Map<String, String> headers, final String message) {
        // The headers choose the decoding: Content-Encrypted of true means decrypt, and
        // Encrypted-Encoding of gzip means gunzip after decrypting.
        final boolean gzip = "gzip".equals(headers.get("Encrypted-Encoding"));
        final boolean encrypted = "true".equals(headers.get("Content-Encrypted"));
        String parsed;
        try {
            parsed = ServerRequest.parseResponse(message, mRequestOptions, encrypted, gzip);
        } catch (IOException e) {
            Log.w("Ralvatia", "Could not parse push message", e);
            Log.e("ERR", e.getStackTrace().toString());
            // If parsing fails, the raw message is passed on unchanged.
            parsed = message;
        }

        mCallback.onMessage(parsed);
    }

    public void disconnect() {
        Log.v("Ralvatia", "Dropping persistent connection");
        mShouldBeConnected = false;
        if (mConnection != null) {
            mConnection.disconnect();
        }
    }

    public boolean isConnected() {
        return mConnection != null && mConnection.isConnected();
    }
}
