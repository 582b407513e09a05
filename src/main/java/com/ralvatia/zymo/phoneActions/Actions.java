/*
 * Builds XML requests for phone state, presence, subscriptions, huntgroups, call control and
 * voicemail, hands them to a shared Auth object, and turns the server's XML replies into calls on
 * typed callback interfaces. Each asynchronous method assembles a GateKeeperRequest from set, get
 * or remove elements. It then passes mAuth.sendRequest or sendRequestNoAbort an int code, a
 * progress string resource and a private ResultHandler subclass wrapping the caller's callback.
 * Those handlers parse the reply string with the package-private parse helpers or with
 * XmlParserHelper directly, and route either parsed data or a GKError to the callback. Many
 * setters append a get element to the same request, so one reply carries both the outcome of the
 * write and the refreshed state. The synchronous variants skip the handlers and read the
 * ResultBundle returned by sendRequestSynchronous themselves.
 */
package com.ralvatia.zymo.phoneActions;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.IdParseFormat;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.Forward;
import com.ralvatia.zymo.calendar.data.ForwardType;
import com.ralvatia.zymo.calendar.data.Status;
import com.ralvatia.zymo.calendar.data.StatusType;
import com.ralvatia.zymo.calendar.server.ResultBundle;
import com.ralvatia.zymo.calendar.xml.DndParser;
import com.ralvatia.zymo.calendar.xml.SetterParser;
import com.ralvatia.zymo.contactCenter.data.CCCallInfo;
import com.ralvatia.zymo.data.TriBool;
import com.ralvatia.zymo.phone.PhoneCall;
import com.ralvatia.zymo.phoneActions.data.Huntgroup;
import com.ralvatia.zymo.phoneActions.data.HuntgroupUser;
import com.ralvatia.zymo.phoneActions.data.SimultaneousRingingAddress;
import com.ralvatia.zymo.phoneActions.data.Subscription;
import com.ralvatia.zymo.phoneActions.data.VoicemailInfo;
import com.ralvatia.zymo.phoneActions.data.VoicemailMedia;
import com.ralvatia.zymo.phoneActions.data.VoicemailSettingsBundle;
import com.ralvatia.zymo.phoneActions.xml.CallParser;
import com.ralvatia.zymo.phoneActions.xml.CallsParser;
import com.ralvatia.zymo.phoneActions.xml.CompleteIdParser;
import com.ralvatia.zymo.phoneActions.xml.HiddenNumberParser;
import com.ralvatia.zymo.phoneActions.xml.HuntgroupDetailsParser;
import com.ralvatia.zymo.phoneActions.xml.HuntgroupParser;
import com.ralvatia.zymo.phoneActions.xml.PhoneStateParser;
import com.ralvatia.zymo.phoneActions.xml.SimultaneousRingingParser;
import com.ralvatia.zymo.phoneActions.xml.SubscriptionParser;
import com.ralvatia.zymo.phoneActions.xml.VoicemailListParser;
import com.ralvatia.zymo.phoneActions.xml.VoicemailParser;
import com.ralvatia.zymo.phoneActions.xml.VoicemailSettingsParser;
import com.ralvatia.zymo.server.ResultHandler;
import com.ralvatia.zymo.xml.GateKeeperRequest;
import com.ralvatia.zymo.xml.RemoveSetResponseParser;
import com.ralvatia.zymo.xml.XmlParserHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Holds no state besides mAuth. The result handlers are non-static inner classes so that they can
 * call the enclosing instance's parse helpers, which ties each handler to the Actions object that
 * created it.
 */
public class Actions {
    // Infrastructure
    private static final int SEND_MESSAGE = 0;
    /**
     * These int codes are passed as the first argument to mAuth.sendRequest and sendRequestNoAbort
     * by the methods further down; the values are grouped by area and are not contiguous.
     */
    private static final int REGISTER_C2DM = 1;
    private static final int SUBSCRIBE_TO_PHONE = 2;
    private static final int GET_SUBSCRIPTIONS = 3;
    private static final int REQUEST_CALL_REDIRECT = 4;
    private static final int SET_CALL_PULL_AVAILABLE = 5;
    private static final int GET_HUNTGROUPS = 6;
    private static final int GET_HUNTGROUP = 7;
    private static final int SUBSCRIBE_TO_STATUS = 8;
    private static final int SET_HUNTGROUP_STATE = 9;
    private static final int SET_HUNTGROUP_ACTIVITY = 10;
    // Calendar
    private static final int SET_DND = 11;
    private static final int GET_PHONE_STATE = 12;
    private static final int SET_FORWARD = 13;
    // Actions
    private static final int CALL = 14;
    private static final int GET_PARALLEL_RINGING = 15;
    private static final int SET_PARALLEL_RINGING = 16;
    private static final int GET_HIDDEN_NUMBER_STATE = 19;
    private static final int SET_HIDDEN_NUMBER_STATE = 20;
    private static final int SET_TRANSFER = 23;
    private static final int GET_CALLS = 24;
    private static final int BRIDGE = 25;
    private static final int SET_PRESENCE = 26;
    private static final int GET_COMPLETE_ID = 27;
    // Voicemail
    private static final int GET_ALL_VOICEMAIL = 30;
    /**
     * Voicemail codes: read and unread each have an all and a single variant, and
     * setAllVoicemailRead and setVoicemailRead pick between them by their read flag.
     */
    private static final int GET_VOICEMAIL = 31;
    private static final int REMOVE_ALL_VOICEMAIL = 32;
    private static final int REMOVE_VOICEMAIL = 33;
    private static final int SET_ALL_VOICEMAIL_READ = 34;
    private static final int SET_VOICEMAIL_READ = 35;
    private static final int SET_ALL_VOICEMAIL_UNREAD = 36;
    private static final int SET_VOICEMAIL_UNREAD = 37;
    private static final int ACTIVATE_VOICEMAIL = 38;
    private static final int SET_VOICEMAIL_SETTINGS = 39;
    private static final int GET_VOICEMAIL_SETTINGS = 40;

    /**
     * Callback interface for {@link #sendMessage(SendMessageCallback, String, String, boolean)}.
     */
    public interface SendMessageCallback {
        /**
         * Invoked by SendMessageResultHandler: messageSent fires for any reply the handler
         * receives, without the reply text being inspected, and sendMessageFailed carries the
         * GKError when the request itself fails.
         */
        public void messageSent();
        public void sendMessageFailed(GKError error);
    }

    /**
     * Used in {@link #subscribeToStatus(SubscribeCallback, StatusType, Status, String, boolean, boolean)} and {@link #subscribeToPhone(SubscribeCallback, List, boolean)}.
     */
    public interface SubscribeCallback {
        /**
         * A single method covers success and failure. The subscribe handlers pass GKError.NONE
         * when a reply arrives and the received error otherwise, so implementers must compare
         * against NONE rather than test for null.
         */
        public void subscribeCallback(GKError error);
    }

    /**
     * Used in {@link #getSubscriptions(GetSubscriptionsCallback, boolean)}.
     */
    public interface GetSubscriptionsCallback {
        /**
         * getSubscriptionsFailed also receives GKError.PARSE_ERROR when the reply cannot be
         * parsed, so subscriptions is only invoked with a non-null SubscriptionResult.
         */
        public void getSubscriptionsFailed(GKError error);
        public void subscriptions(SubscriptionResult subs);
    }

    /**
     * Used in {@link #registerC2DMAsync(RegisterC2DMCallback, String, boolean)}.
     */
    public interface RegisterC2DMCallback {
        /**
         * Only success is reported: RegisterC2DMResultHandler has an empty error path, so a caller
         * waiting on this interface gets no call at all when registration fails.
         */
        public void c2dmRegistered();
    }

    /**
     * requestCallRedirectFinished is reached only when the reply text contains the exact ok result
     * element; any other reply body is reported through requestCallRedirectError as
     * GKError.UNKNOWN_ERROR.
     */
    public interface RequestCallRedirectCallback {
        public void requestCallRedirectFinished();
        public void requestCallRedirectError(GKError error);
    }

    /**
     * setCallPullAvailableFinished fires for any reply, because its handler does not read the
     * reply body; the error method only sees failures of the request itself.
     */
    public interface SetCallPullAvailableCallback {
        public void setCallPullAvailableFinished();
        public void setCallPullAvailableError(GKError error);
    }

    /**
     * Same contract as SetCallPullAvailableCallback: any reply counts as finished and the body is
     * not read.
     */
    public interface SetCallAnswerAvailableCallback {
        public void setCallAnswerAvailableFinished();
        public void setCallAnswerAvailableError(GKError error);
    }

    /**
     * The three arguments are read straight from a HuntgroupParser's huntgroups, isLoggedIn and
     * hasHuntgroups fields; a reply that fails to parse is reported as GKError.PARSE_ERROR
     * instead.
     */
    public interface GetHuntgroupsCallback {
        public void getHuntgroupsCallback(List<Huntgroup> huntgroups, boolean loggedIn, boolean hasHuntgroups);
        public void getHuntgroupsError(GKError error);
    }

    /**
     * Both arguments come from one HuntgroupDetailsParser pass over the reply to the get huntgroup
     * request built by getHuntgroupDetailsAsync.
     */
    public interface GetHuntgroupDetailsCallback {
        public void getHuntgroupDetailsCallback(Huntgroup group, List<HuntgroupUser> users);
        public void getHuntgroupDetailsError(GKError error);
    }

    /**
     * Same shape as GetHuntgroupsCallback because the set-state reply also carries the huntgroup
     * list and is run through the same HuntgroupParser.
     */
    public interface SetHuntgroupStateCallback {
        public void setHuntgroupStateCallback(List<Huntgroup> huntgroups, boolean loggedIn, boolean hasHuntgroups);
        public void setHuntgroupStateError(GKError error);
    }

    /**
     * Only the huntgroup list is passed on here; the logged-in and has-huntgroups flags parsed
     * from the same reply are not forwarded by its handler.
     */
    public interface SetHuntgroupActivityCallback {
        public void setHuntgroupActivityCallback(List<Huntgroup> huntgroups);
        public void setHuntgroupActivityError(GKError error);
    }

    /**
     * The DND state is a TriBool while ringsplash is a plain boolean; forwards are grouped per
     * StatusType as produced by PhoneStateParser from the do_not_disturb and forwards parts of one
     * reply.
     */
    public interface GetPhoneStateCallback {
        public void getPhoneStateCallback(TriBool dndState, boolean dndRingsplash, Map<StatusType, List<Forward>> forwards);
        public void getPhoneStateError(GKError error);
    }

    /**
     * The values passed here come from parsing the reply with DndParser, that is the state the
     * server reports back after the write, not the arguments given to setDnd.
     */
    public interface SetDndCallback {
        public void setDndCallback(boolean dndState, boolean dndRingsplash);
        public void setDndError(GKError error);
    }

    /**
     * setForwardError receives either the error a SetterParser finds in the reply's phone result
     * or a request or parse failure; the forwards map comes from reparsing the same reply.
     */
    public interface SetForwardCallback {
        public void setForwardCallback(Map<StatusType, List<Forward>> forwards);
        public void setForwardError(GKError error);
    }

    /**
     * callCallback carries the outcome both for a received reply, as CallParser reports it, and
     * for a failed request.
     */
    public interface CallCallback {
        public void callCallback(GKError error);
    }

    /**
     * The get and set variants share an argument list because both handlers read their reply with
     * SimultaneousRingingParser.
     */
    public interface GetParallelRingingCallback {
        public void getParallelRingingCallback(boolean isActive, boolean ringIfBusy, List<SimultaneousRingingAddress> targets);
        public void getParallelRingingError(GKError error);
    }

    public interface SetParallelRingingCallback {
        public void setParallelRingingCallback(boolean isActive, boolean ringIfBusy, List<SimultaneousRingingAddress> targets);
        public void setParallelRingingError(GKError error);
    }

    public interface GetRemoteOfficeStateCallback {
        public void getRemoteOfficeStateCallback(boolean state, String number);
        public void getRemoteOfficeStateError(GKError error);
    }

    public interface SetRemoteOfficeStateCallback {
        public void setRemoteOfficeStateCallback(boolean state, String number);
        public void setRemoteOfficeStateError(GKError error);
    }

    /**
     * behaviour is the hidden-number flag parsed from the reply; an error embedded in an otherwise
     * parseable reply is routed to the error method instead.
     */
    public interface GetHiddenNumberStateCallback {
        public void getHiddenNumberStateCallback(boolean behaviour);
        public void getHiddenNumberStateError(GKError error);
    }

    /**
     * Receives the flag read back by the get that setHiddenNumberState appends after its set, not
     * the value the caller asked for.
     */
    public interface SetHiddenNumberStateCallback {
        public void setHiddenNumberStateCallback(boolean behaviour);
        public void setHiddenNumberStateError(GKError error);
    }

    /**
     * The voicemail list comes from the get part of the same request that toggled the
     * voicemail_settings active flag; a failed activation reaches the error method without any
     * list.
     */
    public interface ActivateVoicemailCallback {
        public void activateVoicemailCallback(List<VoicemailInfo> voicemails);
        public void activateVoicemailError(GKError error);
    }

    public interface ClearVoicemailCallback {
        public void clearVoicemailCallback(int scheduledToClear, int scheduledToFail, int cleared, int failed);
        public void clearVoicemailError(GKError error);
    }

    public interface GetVoicemailCallback {
        public void getVoicemailCallback(VoicemailInfo voicemail, VoicemailMedia media);
        public void getVoicemailError(GKError error);
    }

    /**
     * getVoicemailsCallback only fires with a non-null list; a reply without a list goes to
     * getVoicemailError.
     */
    public interface GetAllVoicemailCallback {
        public void getVoicemailsCallback(List<VoicemailInfo> voicemails);
        public void getVoicemailError(GKError error);
    }

    /**
     * GKError.NONE signals a successful removal; a reply the remove parser cannot read arrives as
     * GKError.PARSE_ERROR.
     */
    public interface RemoveVoicemailCallback {
        public void removeVoicemailCallback(GKError error);
    }

    /**
     * Receives the SetterParser error for the voicemail element, which may be NONE, or the
     * request's own failure.
     */
    public interface SetVoicemailCallback {
        public void setVoicemailCallback(GKError error);
    }

    public interface SetAllVoicemailCallback {
        /**
         * <p>Returns the list of voicemails fetched from the server after the change,
         * or null on failure.
         * Errors that occurred when setting the voicemails appear in the error field.
         */
        public void setAllVoicemailCallback(List<VoicemailInfo> voicemails, GKError error);
    }

    /**
     * On failure data is null. When the reply parses, both the parser's error and its data are
     * passed together, so implementers should check the error before using the data.
     */
    public interface GetVoicemailSettingsCallback {
        public void getVoicemailSettingsCallback(GKError error, VoicemailSettingsBundle data);
    }

    /**
     * Receives the setter error for voicemail_settings from a parsed reply, PARSE_ERROR for an
     * unreadable one, or the request's own failure.
     */
    public interface SetVoicemailSettingsCallback {
        public void setVoicemailSettingsCallback(GKError error);
    }

    /**
     * Success is reported as GKError.NONE for any reply; the reply body is not parsed.
     */
    public interface SetPresenceCallback {
        public void setPresenceCallback(GKError error);
    }

    /**
     * As with SetPresenceCallback, NONE is passed for any received reply.
     */
    public interface TransferCallCallback {
        public void transferCallCallback(GKError error);
    }

    /**
     * The two overloads differ only in arity: the single-argument form reports failures, while the
     * three-argument form delivers contact-center calls, phone calls and the call ID format taken
     * from one reply.
     */
    public interface GetCompleteIDCallback {
        public void getCompleteIDCallback(GKError error);
        public void getCompleteIDCallback(List<CCCallInfo> ccCalls, List<PhoneCall> broadWorksCalls, IdParseFormat format);
    }

    /**
     * Same split as GetCompleteIDCallback: one overload for errors, one for the parsed list of
     * calls.
     */
    public interface GetCallsCallback {
        public void getPhoneCallsCallback(GKError error);
        public void getPhoneCallsCallback(List<PhoneCall> broadWorksOrCUCMCalls);
    }

    /**
     * NONE for any received reply, otherwise the request's error.
     */
    public interface BridgeCallback {
        public void bridgeCallback(GKError error);
    }

    /**
     * Maps the reply of sendMessage onto SendMessageCallback without looking at the reply text.
     */
    private class SendMessageResultHandler extends ResultHandler<SendMessageCallback> {
        protected SendMessageResultHandler(SendMessageCallback callback) {
            super(callback);
        }

        @Override
        protected void handleError(GKError error) {
            callback.sendMessageFailed(error);
        }

        @Override
        protected void handleResult(String result) {
            callback.messageSent();
        }
    }

    /**
     * Adapts the reply to a c2android registration; because handleError does nothing, no callback
     * method is reached on failure.
     */
    private class RegisterC2DMResultHandler extends ResultHandler<RegisterC2DMCallback> {
        protected RegisterC2DMResultHandler(RegisterC2DMCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
            callback.c2dmRegistered();
        }

        @Override
        protected void handleError(GKError error) {
            // Registration errors are ignored
        }
    }

    /**
     * Adapter for subscribeToStatus; any received reply counts as success and is reported as
     * GKError.NONE.
     */
    private class SubscribeToStatusResultHandler extends ResultHandler<SubscribeCallback> {
        protected SubscribeToStatusResultHandler(SubscribeCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
            callback.subscribeCallback(GKError.NONE);
        }

        @Override
        protected void handleError(GKError error) {
            callback.subscribeCallback(error);
        }
    }

    /**
     * Adapter for subscribeToPhone and subscribeUnsubscribe; behaves exactly like
     * SubscribeToStatusResultHandler.
     */
    private class SubscribeToPhoneResultHandler extends ResultHandler<SubscribeCallback> {
        protected SubscribeToPhoneResultHandler(SubscribeCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
            callback.subscribeCallback(GKError.NONE);
        }

        @Override
        protected void handleError(GKError error) {
            callback.subscribeCallback(error);
        }
    }

    private class GetSubscriptionsResultHandler extends ResultHandler<GetSubscriptionsCallback> {
        protected GetSubscriptionsResultHandler(GetSubscriptionsCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
            // parseGetSubscriptions returns null when XmlParserHelper rejects the text; routing
            // that through handleError keeps getSubscriptionsFailed as the single failure path.
            SubscriptionResult res = parseGetSubscriptions(result);
            if(res == null) {
                handleError(GKError.PARSE_ERROR);
                return;
            }

            callback.subscriptions(res);
        }

        @Override
        protected void handleError(GKError error) {
            callback.getSubscriptionsFailed(error);
        }
    }

    /**
     * Implemented by SubscriptionParser, which parseGetSubscriptions hands out under this narrower
     * type so callers see only the subscription list and the registration key.
     */
    public interface SubscriptionResult {
        public List<Subscription> getSubscriptions();
        public String getRegistrationKey();
    }

    private class RequestCallRedirectResultHandler extends ResultHandler<RequestCallRedirectCallback> {
        protected RequestCallRedirectResultHandler(RequestCallRedirectCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
            // The reply is checked by plain substring search rather than XML parsing, so only this
            // exact text counts as success; a reply that differs in spacing, quoting or attribute
            // order falls through to UNKNOWN_ERROR.
            if(result.contains("<result message=\"ok\"/>")) {
                callback.requestCallRedirectFinished();
                return;
            }

            handleError(GKError.UNKNOWN_ERROR);
        }

        @Override
        protected void handleError(GKError error) {
            callback.requestCallRedirectError(error);
        }
    }

    private class SetCallPullAvailableResultHandler extends ResultHandler<SetCallPullAvailableCallback> {
        protected SetCallPullAvailableResultHandler(SetCallPullAvailableCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
            callback.setCallPullAvailableFinished();
        }

        @Override
        protected void handleError(GKError error) {
            callback.setCallPullAvailableError(error);
        }
    }

    private class SetCallAnswerAvailableResultHandler extends ResultHandler<SetCallAnswerAvailableCallback> {
        protected SetCallAnswerAvailableResultHandler(SetCallAnswerAvailableCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
            callback.setCallAnswerAvailableFinished();
        }

        @Override
        protected void handleError(GKError error) {
            callback.setCallAnswerAvailableError(error);
        }
    }

    /**
     * Shared by both getHuntgroupsAsync overloads; the filtered and unfiltered replies are parsed
     * the same way.
     */
    private class GetHuntgroupsResultHandler extends ResultHandler<GetHuntgroupsCallback> {
        protected GetHuntgroupsResultHandler(GetHuntgroupsCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
            HuntgroupParser hgResult = parseGetHuntgroups(result);
            if(hgResult == null) {
                handleError(GKError.PARSE_ERROR);
                return;
            }

            callback.getHuntgroupsCallback(hgResult.huntgroups, hgResult.isLoggedIn, hgResult.hasHuntgroups);
        }

        @Override
        protected void handleError(GKError error) {
            callback.getHuntgroupsError(error);
        }
    }

    private class GetHuntgroupResultHandler extends ResultHandler<GetHuntgroupDetailsCallback> {
        protected GetHuntgroupResultHandler(GetHuntgroupDetailsCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
            // A null parser means XmlParserHelper rejected the reply; it is reported as
            // PARSE_ERROR through the same error method as request failures.
            HuntgroupDetailsParser parser = parseGetHuntgroupDetails(result);
            if(parser == null) {
                handleError(GKError.PARSE_ERROR);
                return;
            }

            callback.getHuntgroupDetailsCallback(parser.getHuntgroup(), parser.getUsers());
        }

        @Override
        protected void handleError(GKError error) {
            callback.getHuntgroupDetailsError(error);
        }
    }

    private class SetHuntgroupStateResultHandler extends ResultHandler<SetHuntgroupStateCallback> {
        protected SetHuntgroupStateResultHandler(SetHuntgroupStateCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
            // The reply to setHuntgroupStateAsync contains the set result and the follow-up get;
            // HuntgroupParser is run over the whole reply, and no separate check of the set result
            // is made here.
            HuntgroupParser hgResult = parseGetHuntgroups(result);
            if(hgResult == null) {
                handleError(GKError.PARSE_ERROR);
                return;
            }

            callback.setHuntgroupStateCallback(hgResult.huntgroups, hgResult.isLoggedIn, hgResult.hasHuntgroups);
        }

        @Override
        protected void handleError(GKError error) {
            callback.setHuntgroupStateError(error);
        }
    }

    private class SetHuntgroupActivityResultHandler extends ResultHandler<SetHuntgroupActivityCallback> {
        protected SetHuntgroupActivityResultHandler(SetHuntgroupActivityCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
            // Parses the combined set and get reply the same way as the state handler but forwards
            // only the list.
            HuntgroupParser hgResult = parseGetHuntgroups(result);
            if(hgResult == null) {
                handleError(GKError.PARSE_ERROR);
                return;
            }

            callback.setHuntgroupActivityCallback(hgResult.huntgroups);
        }

        @Override
        protected void handleError(GKError error) {
            callback.setHuntgroupActivityError(error);
        }
    }

    private class GetPhoneStateHandler extends ResultHandler<GetPhoneStateCallback> {
        protected GetPhoneStateHandler(GetPhoneStateCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
            // PhoneStateParser reads both the do_not_disturb and the forwards parts requested by
            // getPhoneState from the one reply.
            PhoneStateParser phoneState = parsePhoneState(result);
            if(phoneState == null) {
                handleError(GKError.PARSE_ERROR);
                return;
            }

            callback.getPhoneStateCallback(phoneState.getDndState(), phoneState.getDndRingsplash(), phoneState.getForwards());
        }

        @Override
        protected void handleError(GKError error) {
            callback.getPhoneStateError(error);
        }
    }

    private class SetDndResultHandler extends ResultHandler<SetDndCallback> {
        protected SetDndResultHandler(SetDndCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
            // DndParser picks the state out of the reply that setDnd built with a set followed by
            // a get, so the callback reflects what the server reports after the write.
            DndParser setDnd = parseDnd(result);
            if(setDnd == null) {
                handleError(GKError.PARSE_ERROR);
                return;
            }

            callback.setDndCallback(setDnd.getDnd(), setDnd.getRingsplash());
        }

        @Override
        protected void handleError(GKError error) {
            callback.setDndError(error);
        }
    }

    /**
     * Handles the response to a set forward request, which also holds the updated forwards.
     */
    private class SetForwardResultHandler extends ResultHandler<SetForwardCallback> {
        protected SetForwardResultHandler(SetForwardCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
            // First pass: a SetterParser for the phone tag finds the outcome of the set forward
            // element; a non-NONE error is returned to the caller without reading the forwards.
            SetterParser setResult = parseSetAction("phone", result);
            if(setResult == null) {
                handleError(GKError.PARSE_ERROR);
                return;
            }

            if(setResult.getError() != GKError.NONE) {
                callback.setForwardError(setResult.getError());
                return;
            }

            // Second pass over the same reply string: the get forwards element appended by
            // setForward is read with PhoneStateParser to obtain the updated map.
            PhoneStateParser phoneState = parsePhoneState(result);
            if(phoneState == null) {
                handleError(GKError.PARSE_ERROR);
                return;
            }

            callback.setForwardCallback(phoneState.getForwards());
        }

        @Override
        protected void handleError(GKError error) {
            callback.setForwardError(error);
        }
    }

    private class CallHandler extends ResultHandler<CallCallback> {
        protected CallHandler(CallCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
            // parseCall returns the error found by CallParser, which is forwarded unchanged to
            // callCallback.
            GKError res = parseCall(result);
            callback.callCallback(res);
        }

        @Override
        protected void handleError(GKError error) {
            callback.callCallback(error);
        }
    }

    private class GetParallelRingingHandler extends ResultHandler<GetParallelRingingCallback> {

        protected GetParallelRingingHandler(GetParallelRingingCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
            // The get and set replies are parsed identically because setParallelRinging appends
            // the same simultaneous_ringing get element, with requestid 1, that getParallelRinging
            // sends with requestid 0.
            SimultaneousRingingParser sim = parseSimultaneousRinging(result);
            if(sim == null) {
                handleError(GKError.PARSE_ERROR);
                return;
            }

            callback.getParallelRingingCallback(sim.isActive(), sim.isRingIfBusy(), sim.getTargets());
        }

        @Override
        protected void handleError(GKError error) {
            callback.getParallelRingingError(error);
        }
    }

    private class SetParallelRingingHandler extends ResultHandler<SetParallelRingingCallback> {

        protected SetParallelRingingHandler(SetParallelRingingCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
            SimultaneousRingingParser sim = parseSimultaneousRinging(result);
            if(sim == null) {
                handleError(GKError.PARSE_ERROR);
                return;
            }

            callback.setParallelRingingCallback(sim.isActive(), sim.isRingIfBusy(), sim.getTargets());
        }

        @Override
        protected void handleError(GKError error) {
            callback.setParallelRingingError(error);
        }
    }

    private class GetHiddenNumberStateHandler extends ResultHandler<GetHiddenNumberStateCallback> {

        protected GetHiddenNumberStateHandler(GetHiddenNumberStateCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
            HiddenNumberParser hidden = parseHiddenNumber(result);
            if(hidden == null) {
                handleError(GKError.PARSE_ERROR);
                return;
            }

            // A reply can parse but still carry a server error; it is sent through handleError so
            // the caller sees it on the error method instead of a flag read from a failed reply.
            if(hidden.getError() != GKError.NONE) {
                handleError(hidden.getError());
                return;
            }

            callback.getHiddenNumberStateCallback(hidden.isHiddenNumberEnabled());
        }

        @Override
        protected void handleError(GKError error) {
            callback.getHiddenNumberStateError(error);
        }
    }

    private class SetHiddenNumberStateHandler extends ResultHandler<SetHiddenNumberStateCallback> {

        protected SetHiddenNumberStateHandler(SetHiddenNumberStateCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
            // Same two-step check as GetHiddenNumberStateHandler: unparseable replies become
            // PARSE_ERROR and embedded errors go to the error method before the flag is read.
            HiddenNumberParser hidden = parseHiddenNumber(result);
            if(hidden == null) {
                handleError(GKError.PARSE_ERROR);
                return;
            }

            if(hidden.getError() != GKError.NONE) {
                handleError(hidden.getError());
                return;
            }

            callback.setHiddenNumberStateCallback(hidden.isHiddenNumberEnabled());
        }

        @Override
        protected void handleError(GKError error) {
            callback.setHiddenNumberStateError(error);
        }
    }


    private class GetAllVoicemailHandler extends ResultHandler<GetAllVoicemailCallback> {

        protected GetAllVoicemailHandler(GetAllVoicemailCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
            VoicemailListParser voicemail = parseVoicemails(result);
            if(voicemail == null) {
                handleError(GKError.PARSE_ERROR);
                return;
            }

            // A null list means no voicemail list was found in the reply. The parser's error is
            // passed on when it is specific, while the generic UNKNOWN_ERROR is turned into
            // PARSE_ERROR.
            if(voicemail.getVoiceMails() == null) {
                // We may still have an error, return that instead
                if(voicemail.getError() != GKError.UNKNOWN_ERROR) {
                    handleError(voicemail.getError());
                    return;
                }

                // Everything else turns into a parse error in this scenario
                handleError(GKError.PARSE_ERROR);
                return;
            }

            callback.getVoicemailsCallback(voicemail.getVoiceMails());
        }

        @Override
        protected void handleError(GKError error) {
            callback.getVoicemailError(error);
        }
    }

    private class SetAllVoicemailHandler extends ResultHandler<SetAllVoicemailCallback> {

        protected SetAllVoicemailHandler(SetAllVoicemailCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
           // Parses the reply twice: first with a SetterParser for voicemail to capture the mark
           // read or unread outcome, then with VoicemailListParser for the list from the get part.
           SetterParser setter = new SetterParser("voicemail");
           GKError error = GKError.NONE;

           // A setter error is remembered rather than raised, so a failed mark still delivers the
           // current list together with that error; only an unparseable reply ends the handling
           // early.
           if(XmlParserHelper.parseXml(result, setter)) {
               error = setter.getError();
           } else {
               handleError(GKError.PARSE_ERROR);
               return;
           }

           // We can still safely use the list
            VoicemailListParser voicemail = parseVoicemails(result);
            if(voicemail == null) {
                handleError(GKError.PARSE_ERROR);
                return;
            }

            // Unlike GetAllVoicemailHandler, a missing list here becomes PARSE_ERROR whatever
            // error the list parser holds.
            if(voicemail.getVoiceMails() == null) {
                handleError(GKError.PARSE_ERROR);
                return;
            }

            // The error passed with the list is the setter's, which is NONE when the mark
            // succeeded.
            callback.setAllVoicemailCallback(voicemail.getVoiceMails(), error);
        }

        @Override
        protected void handleError(GKError error) {
            callback.setAllVoicemailCallback(null, error);
        }
    }

    private class SetVoicemailHandler extends ResultHandler<SetVoicemailCallback> {

        protected SetVoicemailHandler(SetVoicemailCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
            // A parsed reply passes the setter's error, which is NONE on success; only a reply
            // XmlParserHelper rejects becomes PARSE_ERROR.
            SetterParser setter = new SetterParser("voicemail");
            if(XmlParserHelper.parseXml(result, setter)) {
                callback.setVoicemailCallback(setter.getError());
                return;
            }

            handleError(GKError.PARSE_ERROR);
        }

        @Override
        protected void handleError(GKError error) {
            callback.setVoicemailCallback(error);
        }
    }

    private class ActivateVoicemailHandler extends ResultHandler<ActivateVoicemailCallback> {
        protected ActivateVoicemailHandler(ActivateVoicemailCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
            // The set part is checked first with a SetterParser for voicemail_settings; if
            // activation failed, the list is not read at all.
            SetterParser setter = new SetterParser("voicemail_settings");
            if(!XmlParserHelper.parseXml(result, setter)) {
                handleError(GKError.PARSE_ERROR);
                return;
            }

            GKError err = setter.getError();
            if(err != GKError.NONE) {
                handleError(err);
                return;
            }

            // The get part requested alongside the activation is parsed into the voicemail list;
            // the callback gets the list only when that parser reports GKError.NONE.
            VoicemailListParser voicemail = parseVoicemails(result);
            err = voicemail.getError();
            if(err == GKError.NONE) {
                callback.activateVoicemailCallback(voicemail.getVoiceMails());
            } else {
                handleError(err);
            }
        }

        @Override
        protected void handleError(GKError error) {
            callback.activateVoicemailError(error);
        }
    }

    private class GetVoicemailSettingsHandler extends ResultHandler<GetVoicemailSettingsCallback> {
        protected GetVoicemailSettingsHandler(GetVoicemailSettingsCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
            // VoicemailSettingsParser reads the full settings answer requested with type all and
            // exposes both an error and a VoicemailSettingsBundle.
            VoicemailSettingsParser settings = new VoicemailSettingsParser();
            if(XmlParserHelper.parseXml(result, settings)) {
                callback.getVoicemailSettingsCallback(settings.getError(), settings.getData());
            } else {
                handleError(GKError.PARSE_ERROR);
            }
        }

        @Override
        protected void handleError(GKError error) {
            callback.getVoicemailSettingsCallback(error, null);
        }
    }

    private class SetVoicemailSettingsHandler extends ResultHandler<SetVoicemailSettingsCallback> {
        SetVoicemailSettingsHandler(SetVoicemailSettingsCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
            // The SetterParser is keyed to voicemail_settings, the element setVoicemailSettings
            // writes; a parsed reply passes on its error, which may be NONE.
            SetterParser settings = new SetterParser("voicemail_settings");
            if(XmlParserHelper.parseXml(result, settings)) {
                callback.setVoicemailSettingsCallback(settings.getError());
                return;
            }

            handleError(GKError.PARSE_ERROR);
        }

        @Override
        protected void handleError(GKError error) {
            callback.setVoicemailSettingsCallback(error);
        }
    }

    private class RemoveVoicemailHandler extends ResultHandler<RemoveVoicemailCallback> {
        protected RemoveVoicemailHandler(RemoveVoicemailCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
            // RemoveSetResponseParser is set up for a remove response on the voicemail element,
            // matching the request built by deleteVoicemail.
            RemoveSetResponseParser remove = new RemoveSetResponseParser("remove", "voicemail");
            if(XmlParserHelper.parseXml(result, remove)) {
                // Parsed replies pass on whatever error the RemoveSetResponseParser found,
                // including NONE on success.
                callback.removeVoicemailCallback(remove.getError());
                return;
            }

            // This path does not go through handleError, but the result is the same call with
            // PARSE_ERROR.
            callback.removeVoicemailCallback(GKError.PARSE_ERROR);
        }

        @Override
        protected void handleError(GKError error) {
            callback.removeVoicemailCallback(error);
        }
    }

    /**
     * Reports NONE for any received reply without reading its body.
     */
    private class TransferCallHandler extends ResultHandler<TransferCallCallback> {
        protected TransferCallHandler(TransferCallCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
            callback.transferCallCallback(GKError.NONE);
        }

        @Override
        protected void handleError(GKError error) {
            callback.transferCallCallback(error);
        }
    }

    private class GetCallsHandler extends ResultHandler<GetCallsCallback> {
        protected GetCallsHandler(GetCallsCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
            // A null list from parseCalls means XmlParserHelper rejected the text, which is
            // reported as PARSE_ERROR.
            List<PhoneCall> broadWorksOrCUCMCalls = parseCalls(result);
            if(broadWorksOrCUCMCalls == null) {
                handleError(GKError.PARSE_ERROR);
                return;
            }

            callback.getPhoneCallsCallback(broadWorksOrCUCMCalls);
        }

        @Override
        protected void handleError(GKError error) {
            callback.getPhoneCallsCallback(error);
        }
    }

    private class GetCompleteIdHandler extends ResultHandler<GetCompleteIDCallback> {
        protected GetCompleteIdHandler(GetCompleteIDCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
            CompleteIdParser parser = parseCompleteID(result);

            if(parser == null) {
                handleError(GKError.PARSE_ERROR);
                return;
            }

            // All three results come from one CompleteIdParser pass over the reply to
            // getCompleteId's combined request.
            callback.getCompleteIDCallback(parser.getCCCalls(), parser.getBroadWorksCalls(), parser.getCallID());
        }

        @Override
        protected void handleError(GKError error) {
            callback.getCompleteIDCallback(error);
        }
    }

    /**
     * Reports NONE for any received reply without reading its body.
     */
    private class BridgeResultHandler extends ResultHandler<BridgeCallback> {
        protected BridgeResultHandler(BridgeCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
            callback.bridgeCallback(GKError.NONE);
        }

        @Override
        protected void handleError(GKError error) {
            callback.bridgeCallback(error);
        }
    }

    /**
     * Reports NONE for any received reply without reading its body.
     */
    private class SetPresenceResultHandler extends ResultHandler<SetPresenceCallback> {
        protected SetPresenceResultHandler(SetPresenceCallback callback) {
            super(callback);
        }

        @Override
        protected void handleResult(String result) {
            callback.setPresenceCallback(GKError.NONE);
        }

        @Override
        protected void handleError(GKError error) {
            callback.setPresenceCallback(error);
        }
    }

    /**
     * Each parse helper here creates a fresh parser per call, feeds it the reply through
     * XmlParserHelper.parseXml, and returns the parser on success or null when parseXml returns
     * false; the handlers treat null as GKError.PARSE_ERROR. Because a new instance is made each
     * time, no parser state is carried from one reply to the next.
     */
    SubscriptionResult parseGetSubscriptions(String xml) {
        SubscriptionParser parser = new SubscriptionParser();
        if(XmlParserHelper.parseXml(xml, parser)) {
            return parser;
        }

        return null;
    }

    HuntgroupParser parseGetHuntgroups(String xml) {
        HuntgroupParser parser = new HuntgroupParser();
        if(XmlParserHelper.parseXml(xml, parser)) {
            return parser;
        }

        return null;
    }

    HuntgroupDetailsParser parseGetHuntgroupDetails(String xml) {
        HuntgroupDetailsParser parser = new HuntgroupDetailsParser();
        if(XmlParserHelper.parseXml(xml, parser)) {
            return parser;
        }

        return null;
    }

    DndParser parseDnd(String xml) {
        DndParser parser = new DndParser();
        if(XmlParserHelper.parseXml(xml, parser)) {
            return parser;
        }

        return null;
    }

    PhoneStateParser parsePhoneState(String xml) {
        PhoneStateParser parser = new PhoneStateParser();
        if(XmlParserHelper.parseXml(xml, parser)) {
            return parser;
        }

        return null;
    }

    /**
     * The tag type selects which element's result the SetterParser reads; SetForwardResultHandler
     * passes phone.
     */
    SetterParser parseSetAction(String tagType, String xml) {
        SetterParser parser = new SetterParser(tagType);
        if(XmlParserHelper.parseXml(xml, parser)) {
            return parser;
        }

        return null;
    }

    HiddenNumberParser parseHiddenNumber(String xml) {
        HiddenNumberParser parser = new HiddenNumberParser();
        if(XmlParserHelper.parseXml(xml, parser)) {
            return parser;
        }

        return null;
    }

    /**
     * Used by getVoicemailSync for the single-voicemail reply, as opposed to parseVoicemails,
     * which reads the list form.
     */
    VoicemailParser parseVoicemail(String xml) {
        VoicemailParser parser = new VoicemailParser();
        if(XmlParserHelper.parseXml(xml, parser)) {
            return parser;
        }

        return null;
    }

    VoicemailListParser parseVoicemails(String xml) {
        VoicemailListParser parser = new VoicemailListParser();
        if(XmlParserHelper.parseXml(xml, parser)) {
            return parser;
        }

        return null;
    }

    /**
     * Unlike the other helpers this one returns the parsed error rather than the parser, since no
     * other data from the call reply is used.
     */
    private GKError parseCall(String xml) {
        CallParser parser = new CallParser();
        if(XmlParserHelper.parseXml(xml, parser)) {
            return parser.getError();
        }

        return null;
    }

    /**
     * Returns the parsed calls directly instead of the parser, or null when parsing fails.
     */
    private List<PhoneCall> parseCalls(String xml) {
        CallsParser parser = new CallsParser();
        if(XmlParserHelper.parseXml(xml, parser)) {
            return parser.getCalls();
        }

        return null;
    }

    private CompleteIdParser parseCompleteID(String xml) {
        CompleteIdParser parser = new CompleteIdParser();
        if(XmlParserHelper.parseXml(xml, parser)) {
            return parser;
        }

        return null;
    }

    SimultaneousRingingParser parseSimultaneousRinging(String xml) {
        SimultaneousRingingParser parser = new SimultaneousRingingParser();
        if(XmlParserHelper.parseXml(xml, parser)) {
            return parser;
        }

        return null;
    }

    /**
     * Every request in this class is sent through this Auth instance, which also supplies the
     * current user id for userOnly huntgroup fetches and for getCompleteId.
     */
    final Auth mAuth;

    /**
     * The argument is stored without checks; a null auth would only surface as a
     * NullPointerException on the first request.
     */
    public Actions(Auth auth) {
        mAuth = auth;
    }

    /**
     * Builds a set holding one message element addressed to recipientUserId with the text in its
     * value attribute and a fixed requestid of 0; success is reported without checking the reply.
     */
    public void sendMessage(SendMessageCallback callback, String message, String recipientUserId, boolean force) {
        GateKeeperRequest r = new GateKeeperRequest();
        Element set = r.createElement("set");
        Element m = r.createElement("message");
        m.setAttribute("requestid", "0");

        m.setAttribute("recipient", recipientUserId);
        m.setAttribute("value", message);
        set.appendChild(m);
        r.addElement(set);

        mAuth.sendRequest(SEND_MESSAGE, r, R.string.sending_message, new SendMessageResultHandler(callback), force);
    }

    /**
     * Sends the c2android registration id on the calling thread and discards the returned
     * ResultBundle, so neither errors nor the reply reach the caller.
     */
    public void registerC2DMSync(String key) {
        GateKeeperRequest r = new GateKeeperRequest();
        Element set = r.createElement("set");
        Element c2dm = r.createElement("c2android");
        c2dm.setAttribute("requestid", "0");
        c2dm.setAttribute("registration_id", key);
        set.appendChild(c2dm);
        r.addElement(set);

        // Send
        mAuth.sendRequestSynchronous(r);
    }

    /**
     * Builds the same request as registerC2DMSync but sends it asynchronously; only success
     * reaches the callback.
     */
    public void registerC2DMAsync(RegisterC2DMCallback callback, String key, boolean force) {
        GateKeeperRequest r = new GateKeeperRequest();
        Element set = r.createElement("set");
        Element c2dm = r.createElement("c2android");
        c2dm.setAttribute("requestid", "0");
        c2dm.setAttribute("registration_id", key);
        set.appendChild(c2dm);
        r.addElement(set);

        Log.v("Northwind", "Sending GCM id to server");
        // Send
        mAuth.sendRequest(REGISTER_C2DM, r, R.string.registering_phone, new RegisterC2DMResultHandler(callback), force);
    }

    /**
     * Mirrors registration with a remove element that carries no registration_id; the result is
     * discarded as in registerC2DMSync.
     */
    public void deregisterC2DMSync() {
        GateKeeperRequest r = new GateKeeperRequest();
        Element remove = r.createElement("remove");
        Element c2dm = r.createElement("c2android");
        c2dm.setAttribute("requestid", "0");
        remove.appendChild(c2dm);
        r.addElement(remove);

        // Send
        mAuth.sendRequestSynchronous(r);
    }

    /**
     * Creates a subscriber element (user_status tag).
     */
    private Element createSubscribeElement(GateKeeperRequest r, StatusType type, Status status, String otherId, boolean subscribing) {
        // status and type are converted with toString, so a null for either throws
        // NullPointerException before any element is built.
        String targetStatus = status.toString();
        String strType = type.toString();

        Element us = r.createElement("user_status");
        // key subscriptions and requestid 0 are fixed, so several of these elements in one set, as
        // subscribeUnsubscribe produces, share the same request id.
        us.setAttribute("key", "subscriptions");
        us.setAttribute("requestid", Integer.toString(0));

        // subscribing is encoded as 1 or 0; otherId is sent both as user_id and as callback_data.
        us.setAttribute("subscribe", subscribing ? "1" : "0");
        us.setAttribute("type", strType);
        us.setAttribute("user_id", otherId);
        us.setAttribute("target_status", targetStatus);
        us.setAttribute("callback_data", otherId);

        return us;
    }

    /**
     * Subscribes or unsubscribes to the specified status of a calendar user.
     */
    public void subscribeToStatus(SubscribeCallback callback, StatusType type, Status status, String otherId, boolean subscribing, boolean force) {
        // Wraps the single user_status element from createSubscribeElement in a set; the progress
        // text follows the subscribing flag.
        GateKeeperRequest r = new GateKeeperRequest();
        Element set = r.createElement("set");

        Element us = createSubscribeElement(r, type, status, otherId, subscribing);

        set.appendChild(us);
        r.addElement(set);

        int message = (subscribing) ? R.string.subscribing : R.string.unsubscribing;
        mAuth.sendRequest(SUBSCRIBE_TO_STATUS, r, message, new SubscribeToStatusResultHandler(callback), force);
    }

    /**
     * Subscribes or unsubscribes to a list of phones.
     * The progress message follows the subscribing state of the last subscription.
     */
    public void subscribeToPhone(SubscribeCallback callback, List<Subscription> subscriptions, boolean force) {
        // Each subscription becomes one phone element with an increasing requestid: three
        // subscriptions give ids 0, 1 and 2.
        GateKeeperRequest r = new GateKeeperRequest();
        Element set = r.createElement("set");

        int requestId = 0;
        // subscribing is overwritten on each pass, so after the loop it holds the last entry's
        // flag; for flags true, true, false the unsubscribing text is shown. An empty list leaves
        // it false and sends an empty set.
        boolean subscribing = false;
        for(Subscription s : subscriptions) {
            subscribing = s.isSubscribing();
            String strType = null;
            // MobilePhone and OfficePhoneBroadWorks map to their own strings; OfficePhoneCUCM and
            // any other type, including non-phone types, fall through to office_cucm.
            switch(s.getType()) {
                case MobilePhone:
                    strType = "mobile";
                    break;
                case OfficePhoneBroadWorks:
                    strType = "office_broadworks";
                    break;
                case OfficePhoneCUCM:
                default:
                    strType = "office_cucm";
                    break;
            }
            Element us = r.createElement("phone");

            us.setAttribute("requestid", Integer.toString(requestId++));
            us.setAttribute("subscribe", s.isSubscribing() ? "1" : "0");
            us.setAttribute("type", strType);
            us.setAttribute("phone_number", s.getId());
            us.setAttribute("target_status", s.getTargetStatus());
            us.setAttribute("callback_data", s.getCallbackData());
            set.appendChild(us);
        }

        r.addElement(set);

        int message = (subscribing) ? R.string.subscribing : R.string.unsubscribing;
        mAuth.sendRequest(SUBSCRIBE_TO_PHONE, r, message, new SubscribeToPhoneResultHandler(callback), force);
    }

    /**
     * Unified subscriber/unsubscriber for all subscription related functions.
     * Organizes by phone and 'user status' and sends them in one request.
     */
    public void subscribeUnsubscribe(SubscribeCallback callback, List<Subscription> subscriptions, boolean force) {
        // Unlike subscribeToPhone, calendar status subscriptions are accepted too; phone entries
        // are appended first and calendar entries after them, all inside one set.
        GateKeeperRequest r = new GateKeeperRequest();
        Element set = r.createElement("set");

        // Separate into two groups, phone and calendar
        List<Subscription> phoneSubscriptions = new ArrayList<Subscription>();
        List<Subscription> calSubscriptions = new ArrayList<Subscription>();

        // MobilePhone and the two office types go to the phone list; every other type is treated
        // as a calendar status subscription.
        for(Subscription s : subscriptions) {
            switch(s.getType()) {
                case MobilePhone:
                case OfficePhoneBroadWorks:
                case OfficePhoneCUCM:
                    phoneSubscriptions.add(s);
                    break;
                default:
                    calSubscriptions.add(s);
                    break;
            }
        }

        int requestId = 0;
        String strType = null;
        // Phone entries get requestids 0, 1, 2 and so on, as in subscribeToPhone, while the
        // calendar entries all get requestid 0 from createSubscribeElement.
        for(Subscription s : phoneSubscriptions) {
            strType = null;
            switch(s.getType()) {
                case MobilePhone:
                    strType = "mobile";
                    break;
                case OfficePhoneBroadWorks:
                    strType = "office_broadworks";
                    break;
                case OfficePhoneCUCM:
                default:
                    strType = "office_cucm";
                    break;
            }
            Element us = r.createElement("phone");

            us.setAttribute("requestid", Integer.toString(requestId++));
            us.setAttribute("subscribe", s.isSubscribing() ? "1" : "0");
            us.setAttribute("type", strType);
            us.setAttribute("phone_number", s.getId());
            us.setAttribute("target_status", s.getTargetStatus());
            us.setAttribute("callback_data", s.getCallbackData());
            set.appendChild(us);
        }

        // The progress text is fixed to the subscribing message, even when every entry
        // unsubscribes.
        int message = R.string.subscribing;

        for(Subscription s : calSubscriptions) {
            // The target status string is turned back into a Status, and the subscription's own
            // type is passed as the StatusType of the user_status element.
            Status status = Status.parse(s.getTargetStatus());
            set.appendChild(createSubscribeElement(r, s.getType(), status, s.getId(), s.isSubscribing()));
        }

        r.addElement(set);
        // The reply goes to SubscribeToPhoneResultHandler, so mixed phone and calendar requests
        // report one combined GKError.
        mAuth.sendRequest(0, r, message, new SubscribeToPhoneResultHandler(callback), force);
    }

    /**
     * Requests all user and phone subscriptions, along with a registration key,
     * from the Gate Keeper server.
     */
    public void getSubscriptions(GetSubscriptionsCallback callback, boolean force) {
        // One get holds two children, phone and user_status, both keyed subscriptions with
        // requestid 0; the handler exposes the parsed reply as a SubscriptionResult.
        GateKeeperRequest r = new GateKeeperRequest();
        Element get = r.createElement("get");

        Element phone = r.createElement("phone");
        phone.setAttribute("requestid", Integer.toString(0));
        phone.setAttribute("key", "subscriptions");
        get.appendChild(phone);

        Element us = r.createElement("user_status");
        us.setAttribute("requestid", Integer.toString(0));
        us.setAttribute("key", "subscriptions");
        get.appendChild(us);

        r.addElement(get);

        mAuth.sendRequest(GET_SUBSCRIPTIONS, r, R.string.getting_subscriptions, new GetSubscriptionsResultHandler(callback), force);
    }

    /**
     * The phone element carries no requestid; phone_number is added only when the number is
     * non-null and non-empty, so null and the empty string both leave it out.
     */
    public void setPresenceAsync(SetPresenceCallback callback, String gkStatus, String phoneNumber, boolean force) {
        GateKeeperRequest r = new GateKeeperRequest();
        Element set = r.createElement("set");

        Element phone = r.createElement("phone");
        phone.setAttribute("status", gkStatus);
        if(phoneNumber != null && phoneNumber.length() > 0) {
            phone.setAttribute("phone_number", phoneNumber);
        }
        set.appendChild(phone);
        r.addElement(set);

        // Sent with sendRequestNoAbort instead of sendRequest; the handler reports success for any
        // reply without parsing it.
        mAuth.sendRequestNoAbort(SET_PRESENCE, r, R.string.contacting_server, new SetPresenceResultHandler(callback), force);
    }

    /**
     * Blocking call!
     */
    public GKError setPresenceSync(String gkStatus, String phoneNumber) {
        // Builds the same set as setPresenceAsync but sends it on the calling thread and returns
        // only the error field of the ResultBundle, discarding the reply text.
        GateKeeperRequest r = new GateKeeperRequest();
        Element set = r.createElement("set");

        Element phone = r.createElement("phone");
        phone.setAttribute("status", gkStatus);
        if(phoneNumber != null && phoneNumber.length() > 0) {
            phone.setAttribute("phone_number", phoneNumber);
        }
        set.appendChild(phone);
        r.addElement(set);

        // Blocking call!
        return mAuth.sendRequestSynchronous(r).error;
    }

    /**
     * Requests a call pull or an answer redirection.
     *
     * @param type the type of redirect request
     */
    public void requestCallRedirectAsync(RequestCallRedirectCallback callback, String otherUserId, String otherTerminalId, String otherCallId, String callerId, String type, boolean force) {
        // The call element names the other user, terminal and call by id, redirect_to carries
        // callerId, and type is passed through as given.
        GateKeeperRequest r = new GateKeeperRequest();
        Element set = r.createElement("set");

        Element call = r.createElement("call");
        call.setAttribute("redirect_to", callerId);
        call.setAttribute("requestid", "0");
        call.setAttribute("call_id", otherCallId);
        call.setAttribute("terminal_id", otherTerminalId);
        call.setAttribute("type", type);
        call.setAttribute("user_id", otherUserId);
        set.appendChild(call);
        r.addElement(set);

        mAuth.sendRequest(REQUEST_CALL_REDIRECT, r, R.string.requesting_redirect, new RequestCallRedirectResultHandler(callback), force);
    }

    /**
     * Sets whether remote call pull is available.
     */
    public void setCallPullAvailableAsync(SetCallPullAvailableCallback callback, boolean callPullAvailable, boolean force) {
        // Only the remote_redirect_calls_enabled flag is written, as 1 or 0; the handler reports
        // success for any reply.
        GateKeeperRequest r = new GateKeeperRequest();
        Element set = r.createElement("set");

        Element phone = r.createElement("phone");
        phone.setAttribute("requestid", "0");
        phone.setAttribute("remote_redirect_calls_enabled", callPullAvailable ? "1" : "0");
        set.appendChild(phone);
        r.addElement(set);

        mAuth.sendRequest(SET_CALL_PULL_AVAILABLE, r, R.string.contacting_server, new SetCallPullAvailableResultHandler(callback), force);
    }

    /**
     * Sets whether remote call answer is available.
     */
    public void setCallAnswerAvailableAsync(SetCallAnswerAvailableCallback callback, boolean callAnswerAvailable, boolean force) {
        // Builds the same phone set as setCallPullAvailableAsync but with the
        // remote_answer_calls_enabled attribute.
        GateKeeperRequest r = new GateKeeperRequest();
        Element set = r.createElement("set");

        Element phone = r.createElement("phone");
        phone.setAttribute("requestid", "0");
        phone.setAttribute("remote_answer_calls_enabled", callAnswerAvailable ? "1" : "0");
        set.appendChild(phone);
        r.addElement(set);

        mAuth.sendRequest(SET_CALL_PULL_AVAILABLE, r, R.string.contacting_server, new SetCallAnswerAvailableResultHandler(callback), force);
    }

    /**
     * Fetches the huntgroups a user is resident on.
     */
    public void getHuntgroupsAsync(GetHuntgroupsCallback callback, String otherUserId, boolean force) {
        // The user_id attribute restricts the huntgroups list to otherUserId; the overload below
        // omits it.
        GateKeeperRequest r = new GateKeeperRequest();
        Element get = r.createElement("get");

        Element huntgroups = r.createElement("huntgroups");
        huntgroups.setAttribute("requestid", "0");
        huntgroups.setAttribute("user_id", otherUserId);
        get.appendChild(huntgroups);
        r.addElement(get);

        mAuth.sendRequest(GET_HUNTGROUPS, r, R.string.huntgroups_fetching, new GetHuntgroupsResultHandler(callback), force);
    }

    /**
     * Fetches the huntgroups without a user filter.
     */
    public void getHuntgroupsAsync(GetHuntgroupsCallback callback, boolean force) {
        // Same request without user_id, answered by the same handler.
        GateKeeperRequest r = new GateKeeperRequest();
        Element get = r.createElement("get");

        Element huntgroups = r.createElement("huntgroups");
        huntgroups.setAttribute("requestid", "0");
        get.appendChild(huntgroups);
        r.addElement(get);

        mAuth.sendRequest(GET_HUNTGROUPS, r, R.string.huntgroups_fetching, new GetHuntgroupsResultHandler(callback), force);
    }

    /**
     * Fetches the huntgroup details.
     */
    public void getHuntgroupDetailsAsync(GetHuntgroupDetailsCallback callback, String huntgroupId, boolean force) {
        // The huntgroup element carries only the id and no requestid; the reply goes to
        // HuntgroupDetailsParser.
        GateKeeperRequest r = new GateKeeperRequest();
        Element get = r.createElement("get");

        Element huntgroups = r.createElement("huntgroup");
        huntgroups.setAttribute("id", huntgroupId);
        get.appendChild(huntgroups);
        r.addElement(get);

        mAuth.sendRequest(GET_HUNTGROUP, r, R.string.huntgroups_fetching, new GetHuntgroupResultHandler(callback), force);
    }

    /**
     * Sets the huntgroup state for the currently logged in user, and
     * fetches the huntgroups as in {@link #getHuntgroupsAsync(GetHuntgroupsCallback, boolean)}.
     *
     * @param userOnly get for only this user
     */
    public void setHuntgroupStateAsync(SetHuntgroupStateCallback callback, boolean loggedIn, boolean userOnly, boolean force) {
        // One request holds a set with requestid 0 and a get with requestid 1, added in that
        // order, so the reply carries the refreshed list that SetHuntgroupStateResultHandler
        // parses.
        GateKeeperRequest r = new GateKeeperRequest();

        // First: Set the logged in state for all huntgroups
        Element set = r.createElement("set");

        Element huntgroups = r.createElement("huntgroups");
        huntgroups.setAttribute("requestid", "0");
        // The logged_in flag is set on the huntgroups element without an id, so it targets all
        // groups at once.
        huntgroups.setAttribute("logged_in", loggedIn ? "1" : "0");
        set.appendChild(huntgroups);
        r.addElement(set);

        // Second: Fetch the updated huntgroups
        Element get = r.createElement("get");

        Element h = r.createElement("huntgroups");
        h.setAttribute("requestid", "1");
        // With userOnly the get is restricted to mAuth.getUid(); otherwise it matches the
        // unfiltered getHuntgroupsAsync.
        if(userOnly) {
            h.setAttribute("user_id", mAuth.getUid());
        }
        get.appendChild(h);
        r.addElement(get);

        // Send
        mAuth.sendRequest(SET_HUNTGROUP_STATE, r, R.string.huntgroups_fetching, new SetHuntgroupStateResultHandler(callback), force);
    }

    /**
     * Sets the logged in state of one huntgroup for the currently logged in user, and
     * fetches the huntgroups as in {@link #getHuntgroupsAsync(GetHuntgroupsCallback, boolean)}.
     *
     * @param huntgroupId the id of the group
     * @param loggedIn the logged in state
     * @param userOnly get for only this user
     */
    public void setHuntgroupActivityAsync(SetHuntgroupActivityCallback callback, String huntgroupId, boolean loggedIn, boolean userOnly, boolean force) {
        // Same set-then-get layout as setHuntgroupStateAsync, but the set targets a single
        // huntgroup element by id.
        GateKeeperRequest r = new GateKeeperRequest();

        // First: Set the logged in state for the huntgroup
        Element set = r.createElement("set");

        Element huntgroup = r.createElement("huntgroup");
        huntgroup.setAttribute("requestid", "0");
        huntgroup.setAttribute("logged_in", loggedIn ? "1" : "0");
        huntgroup.setAttribute("id", huntgroupId);
        set.appendChild(huntgroup);
        r.addElement(set);

        // Second: Fetch the updated huntgroups
        Element get = r.createElement("get");

        Element h = r.createElement("huntgroups");
        h.setAttribute("requestid", "1");
        if(userOnly) {
            // As in setHuntgroupStateAsync, the follow-up get is restricted to the logged-in user
            // only when userOnly is true.
            h.setAttribute("user_id", mAuth.getUid());
        }
        get.appendChild(h);
        r.addElement(get);

        // Send
        mAuth.sendRequest(SET_HUNTGROUP_ACTIVITY, r, R.string.huntgroups_fetching, new SetHuntgroupActivityResultHandler(callback), force);
    }

    /**
     * Gets the phone state (forwards and dnd data)
     */
    public void getPhoneState(GetPhoneStateCallback callback, String uid, boolean force) {
        // Two phone elements in one get: requestid 1 reads do_not_disturb and requestid 2 reads
        // forwards, both for uid, and the reply is parsed once by PhoneStateParser.
        GateKeeperRequest r = new GateKeeperRequest();

        Element get = r.createElement("get");

        Element dndState = r.createElement("phone");
        dndState.setAttribute("requestid", "1");
        dndState.setAttribute("key", "do_not_disturb");
        dndState.setAttribute("user_id", uid);
        get.appendChild(dndState);

        Element status = r.createElement("phone");
        status.setAttribute("key", "forwards");
        status.setAttribute("user_id", uid);
        status.setAttribute("requestid", "2");
        get.appendChild(status);

        r.addElement(get);

        // Send
        mAuth.sendRequest(GET_PHONE_STATE, r, R.string.fetching_data, new GetPhoneStateHandler(callback), force);
    }

    /**
     * Sets Do Not Disturb
     */
    public void setDnd(SetDndCallback callback, String uid, boolean dnd, boolean dndRingsplash, boolean force) {
        // Writes do_not_disturb with value and ringsplash as 1 or 0 under requestid 0, then reads
        // it back under requestid 1 for the same uid, so SetDndResultHandler can report the stored
        // state.
        GateKeeperRequest r = new GateKeeperRequest();

        Element set = r.createElement("set");

        Element setDnd = r.createElement("phone");
        setDnd.setAttribute("key", "do_not_disturb");
        setDnd.setAttribute("ringsplash", dndRingsplash ? "1" : "0"); // Set dndRingsplash
        setDnd.setAttribute("requestid", "0");
        setDnd.setAttribute("user_id", uid);
        setDnd.setAttribute("value", dnd ? "1" : "0"); // Do not disturb value set, dnd

        Element get = r.createElement("get");

        Element getDnd = r.createElement("phone");
        getDnd.setAttribute("requestid", "1");
        getDnd.setAttribute("key", "do_not_disturb");
        getDnd.setAttribute("user_id", uid);

        set.appendChild(setDnd);
        get.appendChild(getDnd);

        // The set is added before the get so the read-back follows the write inside the request.
        r.addElement(set);
        r.addElement(get);

        // The progress text follows the requested dnd value, not the state read back.
        int res = (dnd) ? R.string.calendar_setting_do_not_disturb : R.string.calendar_removing_do_not_disturb;
        mAuth.sendRequest(SET_DND, r, res, new SetDndResultHandler(callback), force);
    }

    /**
     * Sets a forward agent on or off
     */
    public void setForward(SetForwardCallback callback, String uid, ForwardType status, boolean active, boolean ringSplash, int rings, String phoneNumber, boolean force) {
        GateKeeperRequest r = new GateKeeperRequest();

        // The ForwardType is mapped to the server's type string; Normal and any unlisted value
        // become normal, and the initial value is replaced in every branch.
        String strType = "normal";
        switch(status) {
            case Permanent:
                strType = "permanent";
                break;
            case Calendar:
                // Calendar does not accept a ringsplash field
                strType = "calendar";
                break;
            case NoService:
                strType = "not_reached";
                break;
            case Busy:
                strType = "busy";
                break;
            case NoAnswer:
                // number_of_rings
                strType = "no_answer";
                break;

            case RemoteOffice:
                strType = "remote_office";
                break;

            case Normal:
            default:
                strType = "normal";
                break;
        }

        Element set = r.createElement("set");

        Element status_set = r.createElement("phone");
        status_set.setAttribute("key", "forward");
        status_set.setAttribute("requestid", "0");
        status_set.setAttribute("user_id", uid);
        // active is sent as 1 or 0; the target number is attached only when activating, so a
        // deactivation never sends phoneNumber and it is not read then.
        status_set.setAttribute("active", active ? "1" : "0"); // Can set to true or false
        status_set.setAttribute("type", strType);

        // If we're setting it to active, we need to set a phone number target
        if(active) {
            status_set.setAttribute("target", phoneNumber);
        }

        // Extra attributes depend on the type: NoAnswer adds number_of_rings, so rings 4 gives
        // number_of_rings 4; Normal and the default add ringsplash; the other types, Calendar
        // included, add neither, so rings and ringSplash are ignored for them.
        switch(status) {
            case Permanent:
            case Calendar:
            case NoService:
            case Busy:
            case RemoteOffice:
                break;

            case NoAnswer:
                status_set.setAttribute("number_of_rings", Integer.toString(rings));
                break;

            case Normal:
            default:
                status_set.setAttribute("ringsplash", ringSplash ? "1" : "0");
                break;
        }

        set.appendChild(status_set);
        r.addElement(set);

        // A get for forwards follows under requestid 1 so the reply holds the updated forwards
        // read by the second pass of SetForwardResultHandler.
        Element get = r.createElement("get");

        Element getDnd = r.createElement("phone");
        getDnd.setAttribute("requestid", "1");
        getDnd.setAttribute("key", "forwards");
        getDnd.setAttribute("user_id", uid);

        get.appendChild(getDnd);

        r.addElement(get);

        // The progress text follows the active flag: setting when activating, removing otherwise.
        int res = (active) ? R.string.forward_setting : R.string.forward_removing;
        mAuth.sendRequest(SET_FORWARD, r, res, new SetForwardResultHandler(callback), force);
    }

    /**
     * Calls a phone number.
     */
    public void call(CallCallback callback, String phoneNumber, boolean show) {
        // One set with a phone element keyed call carrying the number; the show flag goes in the
        // position other methods use for force.
        GateKeeperRequest r = new GateKeeperRequest();

        Element set = r.createElement("set");

        Element status_set = r.createElement("phone");
        status_set.setAttribute("key", "call");

        status_set.setAttribute("phone_number", phoneNumber);
        status_set.setAttribute("requestid", "0");

        set.appendChild(status_set);
        r.addElement(set);

        mAuth.sendRequest(CALL, r, R.string.requesting_call, new CallHandler(callback), show);
    }

    /**
     * Creates an element for get simultaneous ringing.
     */
    private void createGetParallelRingingRequest(GateKeeperRequest r, Element get, String requestId) {
        // Shared by the get and set paths so both request the simultaneous_ringing key the same
        // way; only the requestid differs.
        Element status = r.createElement("phone");
        status.setAttribute("requestid", requestId);
        status.setAttribute("key", "simultaneous_ringing");
        get.appendChild(status);
    }

    /**
     * Gets Simultaneous Ringing data.
     */
    public void getParallelRinging(GetParallelRingingCallback callback, boolean show) {
        GateKeeperRequest r = new GateKeeperRequest();

        Element get = r.createElement("get");
        createGetParallelRingingRequest(r, get, "0");
        r.addElement(get);

        mAuth.sendRequest(GET_PARALLEL_RINGING, r, R.string.fetching_data, new GetParallelRingingHandler(callback), show);
    }

    /**
     * Sets Simultaneous Ringing data.
     */
    public void setParallelRinging(SetParallelRingingCallback callback, boolean active, boolean ringIfBusy, List<SimultaneousRingingAddress> targets, boolean show) {
        // Writes active and ring_if_busy as 1 or 0 and then reads the setting back under requestid
        // 1 in the same request.
        GateKeeperRequest r = new GateKeeperRequest();

        Element set = r.createElement("set");

        Element status = r.createElement("phone");
        status.setAttribute("key", "simultaneous_ringing");
        status.setAttribute("requestid", "0");
        status.setAttribute("active", active ? "1" : "0");
        status.setAttribute("ring_if_busy", ringIfBusy ? "1" : "0");

        // Add the addresses, plus confirm_answer state
        Element addresses = null;
        // Numbers are attached only when active is true and targets is non-empty; with active
        // false, or targets null or empty, no phone_numbers element is sent.
        if(active) { // IFF active
            if(targets != null && targets.size() > 0) {
                addresses = r.createElement("phone_numbers");

                Element phoneNumber = null;
                // Each target becomes a phone_number child whose text is the address and whose
                // confirm_answer attribute is 1 or 0; two targets give two children in list order.
                for(SimultaneousRingingAddress s : targets) {
                    phoneNumber = r.createElement("phone_number");

                    phoneNumber.setAttribute("confirm_answer", s.isConfirmAnswer() ? "1" : "0");
                    phoneNumber.setTextContent(s.getPhoneAddress());

                    addresses.appendChild(phoneNumber);
                }

                status.appendChild(addresses);
            }
        }

        set.appendChild(status);

        Element get = r.createElement("get");
        createGetParallelRingingRequest(r, get, "1");

        // The set is added before the get so the read-back reflects the update.
        r.addElement(set);
        r.addElement(get);

        mAuth.sendRequest(SET_PARALLEL_RINGING, r, R.string.sending_request, new SetParallelRingingHandler(callback), show);
    }

    /**
     * Gets the hidden number state.
     */
    public void getHiddenNumberState(GetHiddenNumberStateCallback callback, boolean show) {
        // A single get of the hidden_number key under requestid 0; the handler reads the flag or
        // an embedded error from the reply.
        GateKeeperRequest r = new GateKeeperRequest();

        Element get = r.createElement("get");
        Element status = r.createElement("phone");
        status.setAttribute("requestid", "0");
        status.setAttribute("key", "hidden_number");
        get.appendChild(status);

        r.addElement(get);

        // Send
        mAuth.sendRequest(GET_HIDDEN_NUMBER_STATE, r, R.string.fetching_data, new GetHiddenNumberStateHandler(callback), show);
    }

    /**
     * Sets the hidden number state and fetches it back.
     */
    public void setHiddenNumberState(SetHiddenNumberStateCallback callback, boolean hiddenNumberState, boolean show) {
        // Set under requestid 0 then get under requestid 1; the handler reads the resulting flag
        // from the reply and reports embedded server errors on the error method.
        GateKeeperRequest r = new GateKeeperRequest();

        Element set = r.createElement("set");
        // Set behaviour
        Element phone = r.createElement("phone");
        phone.setAttribute("requestid", "0");
        phone.setAttribute("key", "hidden_number");
        phone.setAttribute("active", hiddenNumberState ? "1" : "0");
        set.appendChild(phone);

        r.addElement(set);

        // Get behaviour
        Element get = r.createElement("get");
        Element status = r.createElement("phone");
        status.setAttribute("requestid", "1");
        status.setAttribute("key", "hidden_number");
        get.appendChild(status);

        r.addElement(get);

        // Send
        mAuth.sendRequest(SET_HIDDEN_NUMBER_STATE, r, R.string.fetching_data, new SetHiddenNumberStateHandler(callback), show);
    }


    /**
     * Adds a get voicemail element; without an id all voicemails are requested.
     */
    private void addGetVoicemailRequest(GateKeeperRequest r, Element get, @Nullable String id, String requestId) {
        // A null id omits the id attribute, which getAllVoicemails and the other list requests
        // rely on to fetch every voicemail.
        Element status = r.createElement("voicemail");
        status.setAttribute("requestid", requestId);
        if(id != null) {
            status.setAttribute("id", id);
        }

        get.appendChild(status);
    }

    /**
     * Gets the voicemail for the specified voicemail Id.
     */
    public ResultBundle<VoicemailMedia> getVoicemailSync(String voicemailId) {
        // Runs on the calling thread. The returned bundle carries the media on success,
        // PARSE_ERROR with null data if the reply cannot be parsed or holds no media, and
        // otherwise the request's error with null data.
        GateKeeperRequest r = new GateKeeperRequest();

        Element get = r.createElement("get");
        addGetVoicemailRequest(r, get, voicemailId, "0");
        r.addElement(get);

        ResultBundle<String> bundle = mAuth.sendRequestSynchronous(r);

        // Only a NONE error means bundle.result holds reply text worth parsing.
        if(bundle.error == GKError.NONE) {
            VoicemailParser voicemail = parseVoicemail(bundle.result);
            if(voicemail == null) {
                return new ResultBundle<VoicemailMedia>(null, GKError.PARSE_ERROR);
            }

            if(voicemail.getVoiceMailMedia() == null) {
                return new ResultBundle<VoicemailMedia>(null, GKError.PARSE_ERROR);
            }

            return new ResultBundle<VoicemailMedia>(voicemail.getVoiceMailMedia(), GKError.NONE);
        }

        // Else fall through to a basic error
        return new ResultBundle<VoicemailMedia>(null, bundle.error);
    }

    /**
     * Gets all voicemails.
     */
    public void getAllVoicemails(GetAllVoicemailCallback callback, boolean show) {
        // A get voicemail element without an id under requestid 0; GetAllVoicemailHandler turns
        // the reply into the list or an error.
        GateKeeperRequest r = new GateKeeperRequest();

        Element get = r.createElement("get");
        addGetVoicemailRequest(r, get, null, "0");
        r.addElement(get);

        mAuth.sendRequest(GET_ALL_VOICEMAIL, r, R.string.fetching_data, new GetAllVoicemailHandler(callback), show);
    }

    /**
     * Marks all voicemail as read or unread.
     */
    public void setAllVoicemailRead(SetAllVoicemailCallback callback, boolean read, boolean show) {
        // The mark action has no id, so it addresses all voicemails; the get under requestid 1
        // returns the list after the change.
        GateKeeperRequest r = new GateKeeperRequest();

        // Set
        Element set = r.createElement("set");
        Element status = r.createElement("voicemail");
        status.setAttribute("action", read ? "mark_voicemail_read" : "mark_voicemail_unread");
        set.appendChild(status);
        r.addElement(set);

        // Get
        Element get = r.createElement("get");
        addGetVoicemailRequest(r, get, null, "1");
        r.addElement(get);

        // The request code is picked by the read flag: SET_ALL_VOICEMAIL_READ for true,
        // SET_ALL_VOICEMAIL_UNREAD for false; the starting -1 is replaced in both branches.
        int id = -1;
        if(read)  {
            id = SET_ALL_VOICEMAIL_READ;
        } else {
            id = SET_ALL_VOICEMAIL_UNREAD;
        }

        mAuth.sendRequest(id, r, R.string.contacting_server, new SetAllVoicemailHandler(callback), show);
    }

    /**
     * Marks a voicemail as read or unread.
     */
    public void setVoicemailRead(SetVoicemailCallback callback, @NonNull String voicemailId, boolean read, boolean show) {
        // Same action attribute as setAllVoicemailRead but with an id and no follow-up get, so the
        // callback only receives the setter error.
        GateKeeperRequest r = new GateKeeperRequest();

        // Set
        Element set = r.createElement("set");
        Element status = r.createElement("voicemail");
        status.setAttribute("action", read ? "mark_voicemail_read" : "mark_voicemail_unread");
        status.setAttribute("id", voicemailId);
        set.appendChild(status);

        r.addElement(set);

        // The code is chosen as in setAllVoicemailRead, using the single-voicemail constants.
        int id = -1;
        if(read)  {
            id = SET_VOICEMAIL_READ;
        } else {
            id = SET_VOICEMAIL_UNREAD;
        }

        mAuth.sendRequest(id, r, R.string.contacting_server, new SetVoicemailHandler(callback), show);
    }

    /**
     * Activates or deactivates voicemail and gets the list of voicemails.
     * @param active true to activate, false to deactivate
     */
    public void activateVoicemailGetAll(ActivateVoicemailCallback callback, boolean active, boolean show) {
        // Writes the active flag of voicemail_settings with type active, then fetches all
        // voicemails under requestid 0 so the handler can return the list from the same reply.
        GateKeeperRequest r = new GateKeeperRequest();

        // Set
        Element set = r.createElement("set");
        Element status = r.createElement("voicemail_settings");
        status.setAttribute("type", "active");
        status.setAttribute("active", active ? "1" : "0");
        set.appendChild(status);
        r.addElement(set);

        // Get
        Element get = r.createElement("get");
        addGetVoicemailRequest(r, get, null, "0");
        r.addElement(get);

        mAuth.sendRequest(ACTIVATE_VOICEMAIL, r, R.string.contacting_server, new ActivateVoicemailHandler(callback), show);
    }

    /**
     * Gets the voicemail settings for the user.
     */
    public void getVoicemailSettings(GetVoicemailSettingsCallback callback, boolean show) {
        // type all requests the full settings, which VoicemailSettingsParser turns into a
        // VoicemailSettingsBundle.
        GateKeeperRequest r = new GateKeeperRequest();

        // Get
        Element get = r.createElement("get");
        Element voicemail_settings = r.createElement("voicemail_settings");
        voicemail_settings.setAttribute("type", "all");
        get.appendChild(voicemail_settings);
        r.addElement(get);

        mAuth.sendRequest(GET_VOICEMAIL_SETTINGS, r, R.string.contacting_server, new GetVoicemailSettingsHandler(callback), show);
    }

    /**
     * Sets all the voicemail settings for the user.
     */
    public void setVoicemailSettings(SetVoicemailSettingsCallback callback, VoicemailSettingsBundle data, boolean show) {
        // Writes the bundle's values in one voicemail_settings element with type all; booleans
        // become 1 or 0, the processing type uses its toGKString form, and the string fields are
        // set as the bundle returns them.
        GateKeeperRequest r = new GateKeeperRequest();

        Element set = r.createElement("set");

        Element voicemail_settings = r.createElement("voicemail_settings");
        voicemail_settings.setAttribute("type", "all");
        voicemail_settings.setAttribute("active", data.isActive() ? "1" : "0");
        voicemail_settings.setAttribute("processing_type", data.getProcessingType().toGKString());
        voicemail_settings.setAttribute("transfer_phone_number", data.getTransferPhoneNumber());
        voicemail_settings.setAttribute("notify_email_address", data.getVoiceMessageNotifyEmailAddress());
        voicemail_settings.setAttribute("delivery_email_address", data.getVoiceMessageDeliveryEmailAddress());
        voicemail_settings.setAttribute("carbon_copy_email_address", data.getVoiceMessageCarbonCopyEmailAddress());
        voicemail_settings.setAttribute("use_phone_message_waiting_indicator", data.isUsePhoneMessageWaitingIndicator() ? "1" : "0");
        voicemail_settings.setAttribute("send_voice_message_notify_email", data.isSendVoiceMessageNotifyEmail() ? "1" : "0");
        voicemail_settings.setAttribute("send_carbon_copy_voice_message", data.isSendCarbonCopyVoiceMessage() ? "1" : "0");
        voicemail_settings.setAttribute("transfer_on_zero_to_phone_number", data.isTransferOnZeroToPhoneNumber() ? "1" : "0");
        voicemail_settings.setAttribute("always_redirect_to_voicemail", data.isAlwaysRedirectToVoicemail() ? "1" : "0");
        voicemail_settings.setAttribute("busy_redirect_to_voicemail", data.isBusyRedirectToVoicemail() ? "1" : "0");
        voicemail_settings.setAttribute("no_answer_redirect_to_voicemail", data.isNoAnswerRedirectToVoicemail() ? "1" : "0");
        voicemail_settings.setAttribute("out_of_primary_zone_redirect_to_voicemail", data.isOutOfPrimaryZoneRedirectToVoicemail() ? "1" : "0");
        set.appendChild(voicemail_settings);

        r.addElement(set);

        // Sent with sendRequestNoAbort, like setPresenceAsync; the setter error from the reply
        // reaches the callback.
        mAuth.sendRequestNoAbort(SET_VOICEMAIL_SETTINGS, r, R.string.contacting_server, new SetVoicemailSettingsHandler(callback), show);
    }

    /**
     * Sends the request to delete a voicemail from the server.
     */
    public void deleteVoicemail(RemoveVoicemailCallback callback, @NonNull String voicemailId, boolean show) {
        // The remove element names one voicemail by id with no requestid; RemoveVoicemailHandler
        // expects a remove response of type voicemail.
        GateKeeperRequest r = new GateKeeperRequest();

        // Remove
        Element remove = r.createElement("remove");
        Element status = r.createElement("voicemail");
        status.setAttribute("id", voicemailId);
        remove.appendChild(status);
        r.addElement(remove);

        mAuth.sendRequest(REMOVE_VOICEMAIL, r, R.string.contacting_server, new RemoveVoicemailHandler(callback), show);
    }

    /**
     * Sends a set call element keyed transfer with the target number; the handler reports NONE for
     * any reply.
     */
    public void transferCall(TransferCallCallback callback, String phoneNumber, boolean show) {
        GateKeeperRequest r = new GateKeeperRequest();

        Element set = r.createElement("set");

        Element call = r.createElement("call");
        call.setAttribute("requestid", "0");
        call.setAttribute("key", "transfer");

        call.setAttribute("phone_number", phoneNumber);
        set.appendChild(call);
        r.addElement(set);

        mAuth.sendRequest(SET_TRANSFER, r, R.string.transferring_call, new TransferCallHandler(callback), show);
    }

    /**
     * Reads active_calls for userId without a requestid; CallsParser turns the reply into the
     * PhoneCall list.
     */
    public void getCalls(GetCallsCallback callback, String userId, boolean show) {
        GateKeeperRequest r = new GateKeeperRequest();

        Element get = r.createElement("get");

        Element status = r.createElement("phone");
        status.setAttribute("key", "active_calls");
        status.setAttribute("user_id", userId);

        get.appendChild(status);
        r.addElement(get);
        mAuth.sendRequest(GET_CALLS, r, R.string.fetching_data, new GetCallsHandler(callback), show);
    }

    /**
     * Combines up to three lookups in one get, using the logged-in user's id rather than a
     * parameter: the contact-center call id request, that user's active calls, and, only when
     * phoneNumber is non-null, an id lookup for that number. With a null number the get holds just
     * the first two.
     */
    public void getCompleteId(GetCompleteIDCallback callback, String phoneNumber, boolean show) {
        String userId = mAuth.getUid();
        GateKeeperRequest r = new GateKeeperRequest();

        Element get = r.createElement("get");

        Element cc = r.createElement("contactcenter");
        cc.setAttribute("requestid", "cc");
        cc.setAttribute("request_type", "call_id");
        get.appendChild(cc);

        Element call = r.createElement("phone");
        call.setAttribute("requestid", "phone");
        call.setAttribute("key", "active_calls");
        call.setAttribute("user_id", userId);
        get.appendChild(call);

        if(phoneNumber != null) {
            Element id = r.createElement("id");
            id.setAttribute("requestid", "call");
            id.setAttribute("phone_number", phoneNumber);
            get.appendChild(id);
        }

        r.addElement(get);
        mAuth.sendRequest(GET_CALLS, r, R.string.fetching_data, new GetCompleteIdHandler(callback), show);
    }

    /**
     * Sends a bare set call element keyed bridge that names no call or number; the handler reports
     * NONE for any reply.
     */
    public void bridge(BridgeCallback callback, boolean show) {
        GateKeeperRequest r = new GateKeeperRequest();

        Element set = r.createElement("set");

        Element call = r.createElement("call");
        call.setAttribute("requestid", "0");
        call.setAttribute("key", "bridge");

        set.appendChild(call);
        r.addElement(set);
        mAuth.sendRequest(BRIDGE, r, R.string.sending_request, new BridgeResultHandler(callback), show);
    }
}
