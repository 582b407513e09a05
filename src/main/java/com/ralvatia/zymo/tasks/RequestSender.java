/*
 * Sends one prepared, encrypted GateKeeper request as an HTTP POST and returns the decoded reply
 * text, or null on failure. The outcome is kept in mError, which sendRequest resets to NONE at the
 * start and getError() reports afterwards. getError() therefore describes the latest call.
 */
package com.ralvatia.zymo.tasks;

import android.content.Context;
import android.util.Log;

import com.squareup.okhttp.Response;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.web.HttpTools;
import com.ralvatia.zymo.xml.GateKeeperRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class RequestSender {
    GKError mError;

    /**
     * Fails with REQUEST_CREATION_FAILED when prepare() returns null, for example when no secret
     * key is stored.
     */
    public String sendRequest(final Context context, final GateKeeperRequest request, final String url, final boolean compressData) {
        String response = null;
        mError = GKError.NONE;
        // The same Options carry the key, cipher and IV from prepare() to parseResponse(), so the
        // reply is decoded with the settings used for the request.
        final ServerRequest.Options options = new ServerRequest.Options();
        final String preparedXml = ServerRequest.prepare(context, request, compressData, options);
        if (preparedXml == null) {
            mError = GKError.REQUEST_CREATION_FAILED;
            return null;
        }

        final StringBuilder responseBuffer = new StringBuilder();
        try {
            Log.d("Ralvatia", "URL: " + url);
            final Response conn = HttpTools.openHttpConnection(url, preparedXml, HttpTools.Method.POST, compressData);
            final int responseCode = conn.code();
            if (responseCode >= 400 && responseCode < 500) {
                Log.d("Ralvatia", "Request failed:\n" + preparedXml);
            }
            Log.d("Ralvatia", "Response: " + conn.code());
            try {
            // Status mapping: -1 means unreachable, 400 and 401 mean not authorized, and 500 means
            // an internal server error. Any other code of 400 or above is an unknown error; below
            // 400 the body is read.
            switch (responseCode) {
                case -1:
                    mError = GKError.COULD_NOT_REACH_SERVER;
                    return null;
                case 400:
                    mError = GKError.COULD_NOT_AUTHORIZE;
                    return null;
                case 401:
                    mError = GKError.COULD_NOT_AUTHORIZE;
                    return null;
                case 500:
                    mError = GKError.INTERNAL_SERVER_ERROR;
                    return null;
                default:
                    // Any other failure status carries no GateKeeper answer.
                    if (responseCode >= 400) {
                        mError = GKError.UNKNOWN_ERROR;
                        return null;
                    }
                    final InputStream in = conn.body().byteStream();
                    if (in != null) {
                        // ISO-8859-1 maps each byte to exactly one char, so the body text keeps
                        // every byte as it arrived before parseResponse handles it.
                        final InputStreamReader isr = new InputStreamReader(in, Charset.forName("ISO-8859-1"));
                        final BufferedReader rd = new BufferedReader(isr);
                        int bytesRead = 0;
                        final char[] bytes = new char[1024];
                        while ((bytesRead = rd.read(bytes)) != -1) {
                            responseBuffer.append(bytes, 0, bytesRead);
                        }
                        in.close();
                    } else {
                        // A missing stream leaves response null and leaves the switch with
                        // UNKNOWN_ERROR.
                        mError = GKError.UNKNOWN_ERROR;
                        break;
                    }

                    final String encoded = conn.header("Encrypted-Encoding");
                    final String encrypted = conn.header("Content-Encrypted");
                    response = responseBuffer.toString();
                    response = ServerRequest.parseResponse(response, options, "true".equals(encrypted), "gzip".equals(encoded));
            }
            } finally {
                // Runs for every status, including the early returns above, so the body is closed
                // whenever one exists.
                if (conn.body() != null) {
                    conn.body().close();
                }
            }
        } catch (IOException e) {
            // An IOException with this message is treated as an authorization failure; any other
            // I/O error is treated as an unreachable server.
            if ("Received authentication challenge is null".equals(e.getMessage())) {
                Log.wtf("Ralvatia", "401 returned " + url, e);
                mError = GKError.COULD_NOT_AUTHORIZE;
            } else {
                Log.w("Ralvatia", "Error performing request: " + request, e);
                mError = GKError.COULD_NOT_REACH_SERVER;
            }
            Log.e("ERR", e.getStackTrace().toString());
        }

        return response;
    }

    public GKError getError() {
        return mError;
    }
}
