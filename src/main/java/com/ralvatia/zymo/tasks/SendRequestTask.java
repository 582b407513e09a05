/*
 * Background task that runs a RequestSender for one request and delivers the result on completion.
 * On success, or when no ErrorCallback was given, the Callback receives the id, the error status
 * and the text. Otherwise a failure goes to the ErrorCallback together with the URL and the
 * Callback, so it can decide what to report. Cancellation reports ABORTED.
 */
package com.ralvatia.zymo.tasks;

import android.content.Context;

import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.xml.GateKeeperRequest;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

public class SendRequestTask extends AbstractTask<Boolean, String> {
    Callback mCallback;
    ErrorCallback mErrorCallback;
    int mId;
    GateKeeperRequest mRequest;
    String mUrl;
    RequestSender mSender;
    boolean mCompressData;
    CharsetDecoder utf = Charset.forName("UTF-8").newDecoder();
    CharsetEncoder iso = Charset.forName("ISO-8859-1").newEncoder();

    public SendRequestTask(final Context context, final String url, final GateKeeperRequest request, final boolean compressData,
                           final Callback callback, ErrorCallback eCallback, final int id, final String waitMessage, final boolean transparent) {
        super(context, waitMessage, transparent);
        mUrl = url;
        mId = id;
        mRequest = request;
        mCallback = callback;
        mErrorCallback = eCallback;
        mSender = new RequestSender();
        mCompressData = compressData;
    }

    @Override
    protected String doInBackground(final Boolean... params) {
        return mSender.sendRequest(context, mRequest, mUrl, mCompressData);
    }

    public GKError getError() {
        return mSender.getError();
    }

    /**
     * Runs the request on the calling thread and posts no callback. The caller reads the outcome
     * from the return value and from getError() afterwards.
     */
    public String runSynchronous() {
        return doInBackground();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        mCallback.handleResult(mId, GKError.ABORTED, null);
    }

    @Override
    protected void onPostExecute(final String result) {
        super.onPostExecute(result);
        if(isCancelled()){
            mCallback.handleResult(mId, GKError.ABORTED, null);
        }

        // Any error other than NONE is routed to mErrorCallback when one was supplied.
        if ((getError() != GKError.NONE) && (mErrorCallback != null)) {
            mErrorCallback.OnSendRequestError(mUrl,mCallback, mId, getError());
        } else {
            mCallback.handleResult(mId, getError(), result);
        }
    }
}
