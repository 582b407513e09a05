/*
 * Sends HTTP requests through OkHttp and turns response streams into text. openHttpConnection
 * builds a new client with 15-second connect, read and write timeouts for each call, adds two
 * custom headers and the default locale's language, and sends either a GET or a text/xml POST
 * carrying the given data. consumeToString drains a stream line by line into one string, and
 * ConsumeToLog writes that string to the verbose log.
 */
package com.ralvatia.zymo.web;

import android.util.Log;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class HttpTools {

    public enum Method {
        GET("GET"), POST("POST");

        String label;

        Method(String label) {
            this.label = label;
        }

        public String toString() {
            return label;
        }
    }

    public static Response openHttpConnection(String url, String data,
                                              Method method, boolean zipped) throws IOException {

        // The timeouts are set on this client only, so they apply only to the request made below.
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(15, TimeUnit.SECONDS);
        client.setReadTimeout(15, TimeUnit.SECONDS);
        client.setWriteTimeout(15, TimeUnit.SECONDS);

        Request.Builder builder = new Request.Builder()
                .url(url)
                .addHeader("Content-Encrypted", "true")
                .addHeader("X-Language", Locale.getDefault().getLanguage());

        // Any method other than POST, null included, takes the GET branch, and data is then
        // ignored.
        if (method == Method.POST) {
            RequestBody body = RequestBody.create(MediaType
                    .parse("text/xml"), data);
            builder.post(body);
        } else {
            builder.get();
        }
        // zipped only adds a header; the body is sent as given and is not compressed here.
        if (zipped) {
            builder.addHeader("Encrypted-Encoding", "gzip");
        }

        Request request = builder.build();
        // execute blocks the calling thread until a response arrives or a timeout fires, throwing
        // IOException on failure.
        return client.newCall(request).execute();
    }

    public static void ConsumeToLog(InputStream in) {
        Log.v("Ralvatia", consumeToString(in));
    }

    /**
     * Returns whatever is in the input stream as a string, one line per
     * line read, each ending with a newline.
     */
    public static String consumeToString(InputStream in) {
        StringBuilder build = new StringBuilder();
        // The reader uses the platform default charset and is not closed here, so the stream stays
        // with the caller.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String l;
        try {
            // readLine strips each line ending, so every line gets a plain newline: "a\r\nb"
            // becomes "a\nb\n".
            while ((l = reader.readLine()) != null) {
                build.append(l).append('\n');
            }
        } catch (IOException e) {
            Log.w("Ralvatia", "Unexpected exception caught", e);
            Log.e("ERR", e.getStackTrace().toString());
        }
        return build.toString();
    }
}
