/*
 * Builds XML requests for contact-center operations, sends them through the shared Auth object,
 * and turns each reply into a call on a matching callback interface. Operations covered include
 * agent state, queue and user lists, queue subscriptions, call control, callback handling, reason
 * codes, follow-me and statistics. Each public method creates a GateKeeperRequest and adds "set"
 * and/or "get" elements holding "contactcenter" children whose request_type attribute names the
 * operation. It then hands the request code, a progress label resource and a ResultHandler
 * subclass to mAuth. Reply handlers parse through package-private parse helpers that return null
 * when parsing fails, and they map that null to GKError.PARSE_ERROR. getCallIDSync returns a
 * ResultBundle directly instead of using a handler, and updateStreamSubscription goes over the
 * persistent connection with no callback at all.
 */
package com.ralvatia.zymo.contactCenter;

import android.util.Log;
import android.util.SparseArray;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.server.ResultBundle;
import com.ralvatia.zymo.calendar.xml.SetterParser;
import com.ralvatia.zymo.contactCenter.data.CCCallInfo;
import com.ralvatia.zymo.contactCenter.data.CCQueue;
import com.ralvatia.zymo.contactCenter.data.CCUser;
import com.ralvatia.zymo.contactCenter.data.LogoutSafetyReason;
import com.ralvatia.zymo.contactCenter.data.QueueReasonCodes;
import com.ralvatia.zymo.contactCenter.data.Scope;
import com.ralvatia.zymo.contactCenter.data.UserState;
import com.ralvatia.zymo.contactCenter.data.UserWorkState;
import com.ralvatia.zymo.contactCenter.xml.CallIDParser;
import com.ralvatia.zymo.contactCenter.xml.CallStatisticsParser;
import com.ralvatia.zymo.contactCenter.xml.ContactCenterQueuesParser;
import com.ralvatia.zymo.contactCenter.xml.ContactCenterStateParser;
import com.ralvatia.zymo.contactCenter.xml.ContactCenterUserParser;
import com.ralvatia.zymo.contactCenter.xml.IsLogoutSafeParser;
import com.ralvatia.zymo.contactCenter.xml.QueueStatisticsParser;
import com.ralvatia.zymo.server.ResultHandler;
import com.ralvatia.zymo.tasks.Callback;
import com.ralvatia.zymo.xml.GateKeeperRequest;
import com.ralvatia.zymo.xml.QueueReasonCodeParser;
import com.ralvatia.zymo.xml.XmlParserHelper;

import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Holds no state apart from mAuth, so every request builds its own GateKeeperRequest and handler.
 * Calls made on the same instance do not share request objects.
 */
public class Actions {
	/**
	 * Every outbound request goes through this object: sendRequest, sendRequestNoAbort,
	 * sendRequestSynchronous or requestViaPersistentConnection. getUid() from it supplies the
	 * user_id for state queries that do not take an explicit id.
	 */
	final Auth mAuth;
	
	/**
	 * Request codes, passed as the first argument of each mAuth send call. Within this class they
	 * are only handed on, never read back; the reply is routed by the handler object passed
	 * alongside.
	 */
	private static final int GET_CONTACT_CENTER_STATE = 11;
	private static final int SET_CONTACT_CENTER_STATE = 12;
	private static final int GET_CONTACT_CENTER_USERS = 13;
	private static final int GET_CONTACT_CENTER_QUEUES = 14;
	private static final int GET_CONTACT_CENTER_DATA = 15;
	private static final int SET_CONTACT_CENTER_QUEUE_SUBSCRIPTIONS = 16;
	
	private static final int DIAL = 30;
	private static final int HOLD = 31;
	private static final int RESUME = 32;
	private static final int HOLD_DIAL = 33;
	private static final int TRANSFER = 35;
	private static final int TRANSFER_TO_QUEUE = 36;
	private static final int TRANSFER_TO_AGENT = 37;
	private static final int DIAL_QUEUE = 38;
	private static final int DIAL_AGENT = 39;
	private static final int BRIDGE = 40;
	private static final int TOGGLE_CALLS = 41;
	
	private static final int GET_CALL_ID = 50;
	private static final int GET_CALL_STATISTICS = 51;
	
	private static final int INVOKE_FOLLOW_ME = 60;
	private static final int INVOKE_FOLLOW_ME_EXIT_HOST = 61;
	
	private static final int CALLBACK_ACCEPT = 70;
	private static final int CALLBACK_CALL = 71;
	private static final int CALLBACK_LISTEN = 72;
	private static final int CALLBACK_POSTPONE = 73;
	private static final int CALLBACK_RESOLVE = 74;
	private static final int CALLBACK_PING = 76;
	
	private static final int SET_CALL_REASON_CODES = 80;
	private static final int GET_QUEUE_REASON_CODES = 81;
	
	private static final int GET_QUEUE_STATISTICS = 90;
	
	private static final int GET_IS_LOGOUT_SAFE = 100;
	
	private static final int PONG = 100;
	
	/**
	 * The success method mirrors the fields of ContactCenterStateParser one to one.
	 * GetContactCenterStateResultHandler calls it only when the parser's stateError is
	 * GKError.NONE, and otherwise calls the error method.
	 */
	public interface GetContactCenterStateCallback {
		public void getContactCenterStateCallback(boolean loggedIn, UserState state, UserWorkState workState,
				boolean callOnHold, boolean callTalking, boolean loggedInForeign,
				boolean followme, String followmeNumber,
				int wrapupRemaining, int wrapupTotal, String reasoncodeRequestQueue, String reasoncodeCall, String callResultRequestQueue);
		public void getContactCenterStateError(GKError error);
	}
	
	/**
	 * Unlike the get variant, the success method also carries standby, logout and per-queue reason
	 * code lists. setContactCenterStateAsync asks for reason codes only when logging in from
	 * UserState.Offline.
	 */
	public interface SetContactCenterStateCallback {
		public void setContactCenterStateCallback(boolean loggedIn, UserState state, UserWorkState workState,
				boolean callOnHold, boolean callTalking, boolean loggedInForeign,
				List<String> standbyCodes, List<String> logoutCodes, List<QueueReasonCodes> queueCodes);
		public void setContactCenterStateError(GKError error);
	}
	
	/**
	 * The user list comes from ContactCenterUserParser.getUsers(). The error method receives
	 * transport errors and GKError.PARSE_ERROR.
	 */
	public interface GetContactCenterUsersCallback {
		public void getContactCenterUsersCallback(List<CCUser> users);
		public void getContactCenterUsersError(GKError error);
	}
	
	/**
	 * Receives the queue list together with the int-keyed user map that ContactCenterQueuesParser
	 * builds from the same reply.
	 */
	public interface GetContactCenterQueuesCallback {
		public void getContactCenterQueuesCallback(List<CCQueue> queues, SparseArray<CCUser> userMap);
		public void getContactCenterQueuesError(GKError error);
	}
	
	/**
	 * Combines three sub-replies of a single request. Of the state part, only the loggedIn flag is
	 * passed on.
	 */
	public interface GetContactCenterDataCallback {
		public void getContactCenterDataCallback(boolean loggedIn, List<CCQueue> queues, List<CCUser> users);
		public void getContactCenterDataError(GKError error);
	}
	
	/**
	 * Fed from the queue listing that setContactCenterQueuesSubscriptionsAsync appends after the
	 * subscription changes, so the caller receives the queue list rather than a per-queue success
	 * flag.
	 */
	public interface SetContactCenterQueueSubscriptionsCallback {
		public void setContactCenterQueuesSubscriptionsCallback(List<CCQueue> queues, SparseArray<CCUser> userMap);
		public void setContactCenterQueuesSubscriptionsError(GKError error);
	}
	
	/**
	 * Like the other single-method callbacks up to ToggleCallsCallback, it receives GKError.NONE
	 * whenever the handler gets a reply, without looking at the reply body. On failure it receives
	 * the error given to handleError.
	 */
	public interface HoldCallDialCallback {
		public void holdCallDialCallback(GKError error);
	}
	
	public interface DialCallback {
		public void dialCallback(GKError error);
	}
	
	public interface TransferCallback {
		public void transferCallback(GKError error);
	}
	
	public interface TransferToAgentCallback {
		public void transferToAgentCallback(GKError error);
	}
	
	public interface TransferToQueueCallback {
		public void transferToQueueCallback(GKError error);
	}
	
	public interface HoldCallback {
		public void holdCallback(GKError error);
	}
	
	public interface ResumeCallback {
		public void resumeCallback(GKError error);
	}
	
	public interface BridgeCallback {
		public void bridgeCallback(GKError error);
	}
	
	public interface ToggleCallsCallback {
		public void toggleCallsCallback(GKError error);
	}
	
	/**
	 * Success and failure are overloads told apart by argument type. A list means the reply
	 * parsed; a GKError means a transport or parse failure.
	 */
	public interface GetCallIDCallback {
		public void getCallIDCallback(List<CCCallInfo> callInfos);
		public void getCallIDCallback(GKError error);
	}
	
	/**
	 * The two ints come from CallStatisticsParser.getCallsToday() and getAverageDuration(). A
	 * parse failure arrives through the GKError overload as PARSE_ERROR.
	 */
	public interface GetCallStatisticsCallback {
		public void getCallStatisticsCallback(int callsToday, int averageDuration);
		public void getCallStatisticsCallback(GKError error);
	}

	/**
	 * Unlike the plain success callbacks, the follow-me callbacks receive the error that
	 * SetterParser reads from the reply. A reply that parses but reports an error therefore still
	 * reaches this method with that error.
	 */
	public interface InvokeFollowMeCallback {
		public void invokeFollowMeCallback(GKError error);
	}
	
	public interface InvokeFollowMeExitHostCallback {
		public void invokeFollowMeExitHostCallback(GKError error);
	}
	
	/**
	 * The callback-handling interfaces up to CallbackPingCallback follow the plain pattern: NONE
	 * on any reply, the handler's error otherwise.
	 */
	public interface CallbackAcceptCallback {
		public void callbackAcceptCallback(GKError error);
	}
	
	public interface CallbackCallCallback {
		public void callbackCallCallback(GKError error);
	}
	
	public interface CallbackListenCallback {
		public void callbackListenCallback(GKError error);
	}
	
	public interface CallbackPostponeCallback {
		public void callbackPostponeCallback(GKError error);
	}
	
	public interface CallbackResolveCallback {
		public void callbackResolveCallback(GKError error);
	}
	
	public interface CallbackPingCallback {
		public void callbackPingCallback(GKError error);
	}
	
	public interface SetCallReasonCodesCallback {
		public void setCallReasonCodeCallback(GKError error);
	}
	
	/**
	 * The success overload passes the queue, its code list and the force and multiple flags
	 * exactly as QueueReasonCodeParser reports them.
	 */
	public interface GetQueueReasonCodesCallback {
		public void getQueueReasonCodesCallback(String queue, List<String> codes, boolean force, boolean multiple);
		public void getQueueReasonCodesCallback(GKError error);
	}
	
	/**
	 * The success method takes the seventeen values read from QueueStatisticsParser in a fixed
	 * order. The error method is used both for parse failures and for an error the parser itself
	 * found in the reply.
	 */
	public interface GetQueueStatisticsCallback {
		public void getQueueDetailsCallback(int calls, int longestWaitSecs,  int serviceGoalSecs,
				int idleAgents, int activeAgents, int standbyAgents, boolean standbyActive, int inactiveAgents,
				int totalCallsToday, int averageWaitToday, int serviceGoalMetTodayPerc,
				int totalCallsMonth, int averageWaitMonth, int serviceGoalMetMonthPerc,
				List<String> activeUsers, List<String> inactiveUsers, List<String> standbyUsers);
		public void getQueueDetailsError(GKError error);
	}
	
	public interface DialQueueCallback {
		public void dialQueueCallback(GKError error);
	}
	
	public interface DialAgentCallback {
		public void dialAgentCallback(GKError error);
	}
	
	/**
	 * The success overload carries the list of reasons that make logging out unsafe plus an
	 * ownership flag, both from IsLogoutSafeParser. Parse failure arrives as PARSE_ERROR through
	 * the other overload.
	 */
	public interface GetIsLogoutSafeCallback {
		public void getIsLogoutSafeCallback(GKError error);
		public void getIsLogoutSafeCallback(List<LogoutSafetyReason> unsafeReasons, boolean isOwner);
	}

	
	public Actions(Auth auth) {
		mAuth = auth;
	}
	
	/**
	 * Appends one state query to an existing "get" element rather than to the request. This lets
	 * getContactCenterStateAsync, setContactCenterStateAsync and getContactCenterData combine it
	 * with other queries. The fixed requestid "state" keeps it apart from the numeric ids used by
	 * the other sub-requests.
	 */
	private void addGetContactCenterStateRequest(GateKeeperRequest req, Element getElement, String id) {
		Element ccElement = req.createElement("contactcenter");
		ccElement.setAttribute("requestid", "state");
		ccElement.setAttribute("request_type", "state");
		ccElement.setAttribute("user_id", id);
		getElement.appendChild(ccElement);
	}
	
	/**
	 * The pin argument is written into the user_id attribute of the state query. This differs from
	 * the other state queries in this class, which use mAuth.getUid().
	 */
	public void getContactCenterStateAsync(GetContactCenterStateCallback callback, String pin, boolean blocking) {
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element getElement = req.createElement("get");
		addGetContactCenterStateRequest(req, getElement, pin);
		req.addElement(getElement);
		
		// The handler rejects replies whose parsed stateError is not NONE, so a reply can succeed
		// on the transport and still end in getContactCenterStateError.
		GetContactCenterStateResultHandler resultHandler = new GetContactCenterStateResultHandler(callback);		
		mAuth.sendRequest(GET_CONTACT_CENTER_STATE, req, R.string.contact_center_getting_state, resultHandler, blocking);
	}
	
	/**
	 * Sends a "set" carrying the wanted state, followed by a "get" of the own state. The reply is
	 * read as a state reply. When active is false only logged_in="0" and the reason are sent, and
	 * wantedState, phoneNumber and unsubscribeQueues are ignored. currentState only picks the progress
	 * label and decides whether the login extras are added.
	 */
	public void setContactCenterStateAsync(SetContactCenterStateCallback callback, boolean active, UserWorkState wantedState,
			Collection<String> unsubscribeQueues, UserState currentState, String reason, String phoneNumber,
			boolean blocking) {
		Log.v("Northwind", "Set cc state async");
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element setElement = req.createElement("set");
		Element ccElement = req.createElement("contactcenter");
		// The set part uses requestid "0", while the appended get part uses "state" from
		// addGetContactCenterStateRequest.
		ccElement.setAttribute("requestid", "0");
		ccElement.setAttribute("request_type", "state");
		// Always written, so a logout request still carries logged_in="0", and the optional reason
		// attribute follows for both directions.
		ccElement.setAttribute("logged_in", active ? "1" : "0");
		if (reason != null)
			ccElement.setAttribute("reason", reason);
		
		// The work state, phone number and unsubscribe list are only meaningful for a login or
		// state change. They are skipped for a logout, so a null wantedState is fine only when
		// active is false.
		if (active) {
			String stateStr = "active";
			// Switching on a null enum throws NullPointerException, so wantedState must be
			// non-null whenever active is true.
			switch (wantedState) {
			// Standby maps to "standby", and Inactive and InactiveQC both map to "inactive". Any
			// other value falls through to the default "active". For example, wantedState
			// InactiveQC produces work_state="inactive".
			case Standby: stateStr = "standby"; break;
			case Inactive:
			case InactiveQC: stateStr = "inactive"; break;
			default: break;
			}
			ccElement.setAttribute("work_state", stateStr);
			
			// A null or empty number adds no attribute. Otherwise spaces are removed, for example
			// "012 345 67" becomes "01234567".
			if ((phoneNumber != null) && (phoneNumber.length() > 0))
				ccElement.setAttribute("phone_number", phoneNumber.replace(" ", ""));
			
			// The unsubscribe element is only added for a non-empty collection. Each queue id
			// becomes the text of its own "queue" child, in the collection's iteration order.
			if (unsubscribeQueues != null && unsubscribeQueues.size() > 0) {
				Element unsubscribeElement = req.createElement("unsubscribe");
				for (String queueId : unsubscribeQueues) {
					Element queueElement = req.createElement("queue");
					queueElement.setTextContent(queueId);
					unsubscribeElement.appendChild(queueElement);
				}
				ccElement.appendChild(unsubscribeElement);
			}
		}
		
		setElement.appendChild(ccElement);
		req.addElement(setElement);
		
		// Appended after the set element, so the request asks for the change before the state
		// query. The reply is then parsed as a state reply by SetContactCenterStateResultHandler.
		Element getElement = req.createElement("get");
		addGetContactCenterStateRequest(req, getElement, mAuth.getUid());
		req.addElement(getElement);
		
		// The label follows the transition: logging out when active is false, logging in when the
		// current state is Offline, and setting state otherwise.
		int labelId = 0;
		if (!active)
			labelId = R.string.logging_out;
		else if (currentState == UserState.Offline) {
			labelId = R.string.logging_in;
			
			// Only a login from Offline declares the reasoncodes and callbacks client features.
			// These go into the set's contactcenter element, which is already attached, because
			// appending to a DOM node changes the tree it belongs to.
			Element clientFeatures = req.createElement("client_features");
			Element feature = req.createElement("client_feature");
			feature.setTextContent("reasoncodes");
			Element feature2 = req.createElement("client_feature");
			feature2.setTextContent("callbacks");
			clientFeatures.appendChild(feature);
			clientFeatures.appendChild(feature2);
			ccElement.appendChild(clientFeatures);
			
			// The extra reason_codes query is added to the same get element as the state query.
			// This is how a login reply can carry the code lists passed to
			// setContactCenterStateCallback.
			Element reasonCodesElement = req.createElement("contactcenter");
			reasonCodesElement.setAttribute("requestid", "reason_codes");
			reasonCodesElement.setAttribute("request_type", "reason_codes");
			getElement.appendChild(reasonCodesElement);
		}
		else
			labelId = R.string.contact_center_setting_state; 
		
		SetContactCenterStateResultHandler resultHandler = new SetContactCenterStateResultHandler(callback);
		mAuth.sendRequest(SET_CONTACT_CENTER_STATE, req, labelId, resultHandler, blocking);
	}
	
	/**
	 * Appends a queue listing to an existing get element. The caller chooses the requestid so that
	 * several sub-requests in one request stay distinct. The scope is written through its
	 * toString().
	 */
	private void addGetQueuesRequest(GateKeeperRequest req, Element getElement, Scope scope, String reqId) {
		Element ccElement = req.createElement("contactcenter");
		ccElement.setAttribute("requestid", reqId);
		ccElement.setAttribute("request_type", "queues");
		ccElement.setAttribute("scope", scope.toString());
		getElement.appendChild(ccElement);
	}
	
	/**
	 * A queue listing on its own, using requestid "0".
	 */
	public void getContactCenterQueues(GetContactCenterQueuesCallback callback, Scope scope, boolean blocking) {
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element getElement = req.createElement("get");
		addGetQueuesRequest(req, getElement, scope, "0");
		req.addElement(getElement);
		
		GetContactCenterQueuesResultHandler resultHandler = new GetContactCenterQueuesResultHandler(callback);		
		mAuth.sendRequest(GET_CONTACT_CENTER_QUEUES, req, R.string.contact_center_getting_queues, resultHandler, blocking);
	}
	
	/**
	 * Same shape as addGetQueuesRequest but with request_type "users". getContactCenterData uses
	 * both with different ids in one get element.
	 */
	private void addGetUsersRequest(GateKeeperRequest req, Element getElement, Scope scope, String reqId) {
		Element ccElement = req.createElement("contactcenter");
		ccElement.setAttribute("requestid", reqId);
		ccElement.setAttribute("request_type", "users");
		ccElement.setAttribute("scope", scope.toString());
		getElement.appendChild(ccElement);
	}
	
	/**
	 * Shows the same progress label resource as the queue listing.
	 */
	public void getContactCenterUsers(GetContactCenterUsersCallback callback, Scope scope, boolean blocking) {
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element getElement = req.createElement("get");
		addGetUsersRequest(req, getElement, scope, "0");
		req.addElement(getElement);
		
		GetContactCenterUsersResultHandler resultHandler = new GetContactCenterUsersResultHandler(callback);		
		mAuth.sendRequest(GET_CONTACT_CENTER_USERS, req, R.string.contact_center_getting_queues, resultHandler, blocking);
	}
	
	

	/**
	 * Sends users (requestid "0"), queues ("1") and the own state ("state") in a single get
	 * element. The reply is then parsed three times by GetContactCenterDataResultHandler, one
	 * parser per part.
	 */
	public void getContactCenterData(GetContactCenterDataCallback callback, Scope queueScope, Scope userScope, boolean blocking) {
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element getElement = req.createElement("get");
		addGetUsersRequest(req, getElement, userScope, "0");
		addGetQueuesRequest(req, getElement, queueScope, "1");
		addGetContactCenterStateRequest(req, getElement, mAuth.getUid());
		req.addElement(getElement);
		
		GetContactCenterDataResultHandler resultHandler = new GetContactCenterDataResultHandler(callback);		
		mAuth.sendRequest(GET_CONTACT_CENTER_DATA, req, R.string.contact_center_getting_state, resultHandler, blocking);
	}
	
	/**
	 * Both lists must be non-null because they are iterated directly; an empty list contributes
	 * nothing. Each queue id gets its own contactcenter element with subscribe "1" or "0".
	 */
	public void setContactCenterQueuesSubscriptionsAsync(SetContactCenterQueueSubscriptionsCallback callback,
			List<String> queueSubscriptions, List<String> queueUnsubscriptions, boolean blocking) {
		Log.v("Northwind", "Set queue subscriptions async");
		GateKeeperRequest req = new GateKeeperRequest();
		
		// One counter runs across both loops, so requestids are consecutive from 0. For example,
		// one subscription and one unsubscription get "0" and "1".
		int reqId = 0;
		Element setNode = req.createElement("set");
		
		for (String queue : queueSubscriptions) {
			Element queueNode = req.createElement("contactcenter");
			queueNode.setAttribute("request_type", "queue");
			queueNode.setAttribute("id", queue);
			queueNode.setAttribute("requestid", Integer.toString(reqId++));
			queueNode.setAttribute("subscribe", "1");
			setNode.appendChild(queueNode);
		}
		
		for (String queue : queueUnsubscriptions) {
			Element queueNode = req.createElement("contactcenter");
			queueNode.setAttribute("request_type", "queue");
			queueNode.setAttribute("id", queue);
			queueNode.setAttribute("requestid", Integer.toString(reqId++));
			queueNode.setAttribute("subscribe", "0");
			setNode.appendChild(queueNode);
		}
		
		Element getNode = req.createElement("get");
		// Appends a MyQueues listing so the reply carries the queue list that the result handler
		// passes to the callback.
		addGetQueuesRequest(req, getNode, Scope.MyQueues, "2");
		
		// The set is added before the get, so the changes come ahead of the listing in the
		// request.
		req.addElement(setNode);
		req.addElement(getNode);
		
		SetContactCenterQueueSubscriptionsResultHandler resultHandler = new SetContactCenterQueueSubscriptionsResultHandler(callback);
		mAuth.sendRequest(SET_CONTACT_CENTER_QUEUE_SUBSCRIPTIONS, req, R.string.contact_center_setting_subscriptions, resultHandler, blocking);
	}
	
	/**
	 * Implements Callback directly instead of extending ResultHandler, because neither the reply
	 * nor an error leads to any action.
	 */
	private class PongCallback implements Callback {

		@Override
		public void handleResult(int reqId, GKError error, String xml) {
			// The pong reply needs no handling
		}
		
	}
	
	/**
	 * Fire-and-forget: a non-blocking set with request_type "pong", an empty label string and a
	 * callback that ignores whatever comes back.
	 */
	public void pong() {
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element setElement = req.createElement("set");
		
		Element ccElement = req.createElement("contactcenter");
		ccElement.setAttribute("request_type", "pong");
		ccElement.setAttribute("requestid", "0");
		setElement.appendChild(ccElement);
		
		req.addElement(setElement);
		
		mAuth.sendRequest(PONG, req, "", new PongCallback(), false);
	}
	
	
	/**
	 * handleResult never reads the xml, so any reply that reaches it counts as success with
	 * GKError.NONE.
	 */
	private class HoldCallDialResultHandler extends ResultHandler<HoldCallDialCallback> {
		protected HoldCallDialResultHandler(HoldCallDialCallback callback) { super(callback); }
		protected void handleError(GKError error) { callback.holdCallDialCallback(error);	}
		protected void handleResult(String xml) { callback.holdCallDialCallback(GKError.NONE); }
	}
	
	/**
	 * phoneNumber must be non-null, since replace is called on it, and its spaces are removed.
	 * name is set as given.
	 */
	public void holdCallDial(HoldCallDialCallback callback, String phoneNumber, String name, boolean blocking) {
		Log.v("Northwind", "Hold call dial");
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element setNode = req.createElement("set");
		Element holdNode = req.createElement("contactcenter");
		holdNode.setAttribute("requestid", "0");
		holdNode.setAttribute("request_type", "hold_dial");
		holdNode.setAttribute("phone_number", phoneNumber.replace(" ", ""));
		holdNode.setAttribute("name", name);
		
		setNode.appendChild(holdNode);
		req.addElement(setNode);
		
		HoldCallDialResultHandler resultHandler = new HoldCallDialResultHandler(callback);
		mAuth.sendRequest(HOLD_DIAL, req, R.string.requesting_call, resultHandler, blocking);
	}
	
	
	private class DialResultHandler extends ResultHandler<DialCallback> {
		protected DialResultHandler(DialCallback callback) { super(callback); }
		protected void handleError(GKError error) { callback.dialCallback(error); }
		protected void handleResult(String xml) { callback.dialCallback(GKError.NONE); }
	}
	
	/**
	 * Same XML shape as holdCallDial except request_type "dial" and request code DIAL. Both use
	 * the requesting_call label.
	 */
	public void dial(DialCallback callback, String phoneNumber, String name, boolean blocking) {
		Log.v("Northwind", "Dial");
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element setNode = req.createElement("set");
		Element holdNode = req.createElement("contactcenter");
		holdNode.setAttribute("requestid", "0");
		holdNode.setAttribute("request_type", "dial");
		holdNode.setAttribute("phone_number", phoneNumber.replace(" ", ""));
		holdNode.setAttribute("name", name);
		
		setNode.appendChild(holdNode);
		req.addElement(setNode);
		
		DialResultHandler resultHandler = new DialResultHandler(callback);
		mAuth.sendRequest(DIAL, req, R.string.requesting_call, resultHandler, blocking);
	}
	
	private class TransferResultHandler extends ResultHandler<TransferCallback> {
		protected TransferResultHandler(TransferCallback callback) { super(callback); }
		protected void handleError(GKError error) { callback.transferCallback(error); }
		protected void handleResult(String xml) { callback.transferCallback(GKError.NONE); }
	}
	
	/**
	 * Spaces in phoneNumber are removed before sending, for example "0 800 1" becomes "08001". A
	 * null phoneNumber throws, both from the log concatenation's caller and from replace.
	 */
	public void transferCall(TransferCallback callback, String phoneNumber, boolean blocking) {
		Log.v("Northwind", "Transfer call, " + phoneNumber);
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element setNode = req.createElement("set");
		Element transferElement = req.createElement("contactcenter");
		transferElement.setAttribute("requestid", "0");
		transferElement.setAttribute("request_type", "transfer");
		transferElement.setAttribute("phone_number", phoneNumber.replace(" ", ""));
		
		setNode.appendChild(transferElement);
		req.addElement(setNode);
		
		TransferResultHandler resultHandler = new TransferResultHandler(callback);		
		mAuth.sendRequest(TRANSFER, req, R.string.transferring_call, resultHandler, blocking);
	}
	
	private class TransferToAgentResultHandler extends ResultHandler<TransferToAgentCallback> {
		protected TransferToAgentResultHandler(TransferToAgentCallback callback) { super(callback); }
		protected void handleError(GKError error) { callback.transferToAgentCallback(error); }
		protected void handleResult(String xml) { callback.transferToAgentCallback(GKError.NONE); }
	}
	
	/**
	 * The agent is sent as a decimal user_id, for example 42 becomes "42".
	 */
	public void transferCallToAgent(TransferToAgentCallback callback, int agentId, boolean blocking) {
		Log.v("Northwind", "Transfer call to agent, " + agentId);
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element setNode = req.createElement("set");
		Element transferElement = req.createElement("contactcenter");
		transferElement.setAttribute("requestid", "0");
		transferElement.setAttribute("request_type", "transfer_to_agent");
		transferElement.setAttribute("user_id", Integer.toString(agentId));
		
		setNode.appendChild(transferElement);
		req.addElement(setNode);
		
		TransferToAgentResultHandler resultHandler = new TransferToAgentResultHandler(callback);		
		mAuth.sendRequest(TRANSFER_TO_AGENT, req, R.string.transferring_call, resultHandler, blocking);
	}
	
	private class TransferToQueueResultHandler extends ResultHandler<TransferToQueueCallback> {
		protected TransferToQueueResultHandler(TransferToQueueCallback callback) { super(callback); }
		protected void handleError(GKError error) { callback.transferToQueueCallback(error); }
		protected void handleResult(String xml) { callback.transferToQueueCallback(GKError.NONE); }
	}
	
	/**
	 * The queue id is copied into the queue attribute unchanged.
	 */
	public void transferCallToQueue(TransferToQueueCallback callback, String queueId, boolean blocking) {
		Log.v("Northwind", "Transfer call to queue, " + queueId);
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element setNode = req.createElement("set");
		Element transferElement = req.createElement("contactcenter");
		transferElement.setAttribute("requestid", "0");
		transferElement.setAttribute("request_type", "transfer_to_queue");
		transferElement.setAttribute("queue", queueId);
		
		setNode.appendChild(transferElement);
		req.addElement(setNode);
		
		TransferToQueueResultHandler resultHandler = new TransferToQueueResultHandler(callback);		
		mAuth.sendRequest(TRANSFER_TO_QUEUE, req, R.string.transferring_call, resultHandler, blocking);
	}
	
	private class HoldResultHandler extends ResultHandler<HoldCallback> {
		protected HoldResultHandler(HoldCallback callback) { super(callback); }
		protected void handleError(GKError error) { callback.holdCallback(error); }
		protected void handleResult(String xml) { callback.holdCallback(GKError.NONE); }
	}
	
	/**
	 * This is the only call here sent through sendRequestNoAbort; resume, bridge and the others
	 * use sendRequest.
	 */
	public void hold(HoldCallback callback, boolean blocking) {
		Log.v("Northwind", "Hold call");
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element setNode = req.createElement("set");
		Element holdNode = req.createElement("contactcenter");
		holdNode.setAttribute("requestid", "0");
		holdNode.setAttribute("request_type", "hold");
		setNode.appendChild(holdNode);
		req.addElement(setNode);
		
		HoldResultHandler resultHandler = new HoldResultHandler(callback);
		mAuth.sendRequestNoAbort(HOLD, req, R.string.sending_request, resultHandler, blocking);
	}
	
	private class ResumeResultHandler extends ResultHandler<ResumeCallback> {
		protected ResumeResultHandler(ResumeCallback callback) { super(callback); }
		protected void handleError(GKError error) { callback.resumeCallback(error); }
		protected void handleResult(String xml) { callback.resumeCallback(GKError.NONE); }
	}
	
	/**
	 * Mirrors hold apart from request_type "resume" and the send method.
	 */
	public void resume(ResumeCallback callback, boolean blocking) {
		Log.v("Northwind", "Resume call");
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element setNode = req.createElement("set");
		Element holdNode = req.createElement("contactcenter");
		holdNode.setAttribute("requestid", "0");
		holdNode.setAttribute("request_type", "resume");
		setNode.appendChild(holdNode);
		req.addElement(setNode);
		
		ResumeResultHandler resultHandler = new ResumeResultHandler(callback);
		mAuth.sendRequest(RESUME, req, R.string.sending_request, resultHandler, blocking);
	}
	
	private class BridgeResultHandler extends ResultHandler<BridgeCallback> {
		protected BridgeResultHandler(BridgeCallback callback) { super(callback); }
		protected void handleError(GKError error) { callback.bridgeCallback(error); }
		protected void handleResult(String xml) { callback.bridgeCallback(GKError.NONE); }
	}
	
	/**
	 * Carries no parameters beyond request_type "bridge"; which calls are joined is left to the
	 * server.
	 */
	public void bridge(BridgeCallback callback, boolean blocking) {
		Log.v("Northwind", "Bridge call");
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element setNode = req.createElement("set");
		Element bridgeNode = req.createElement("contactcenter");
		bridgeNode.setAttribute("requestid", "0");
		bridgeNode.setAttribute("request_type", "bridge");
		setNode.appendChild(bridgeNode);
		req.addElement(setNode);
		
		BridgeResultHandler resultHandler = new BridgeResultHandler(callback);
		mAuth.sendRequest(BRIDGE, req, R.string.sending_request, resultHandler, blocking);
	}
	
	private class ToggleCallsResultHandler extends ResultHandler<ToggleCallsCallback> {
		protected ToggleCallsResultHandler(ToggleCallsCallback callback) { super(callback); }
		protected void handleError(GKError error) { callback.toggleCallsCallback(error); }
		protected void handleResult(String xml) { callback.toggleCallsCallback(GKError.NONE); }
	}
	
	/**
	 * Like bridge, a bare set element with only requestid and request_type.
	 */
	public void toggleCalls(ToggleCallsCallback callback, boolean blocking) {
		Log.v("Northwind", "Toggle calls");
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element setNode = req.createElement("set");
		Element toggleNode = req.createElement("contactcenter");
		toggleNode.setAttribute("requestid", "0");
		toggleNode.setAttribute("request_type", "toggle_calls");
		setNode.appendChild(toggleNode);
		req.addElement(setNode);
		
		ToggleCallsResultHandler resultHandler = new ToggleCallsResultHandler(callback);
		mAuth.sendRequest(TOGGLE_CALLS, req, R.string.sending_request, resultHandler, blocking);
	}
	
	/**
	 * Blocking counterpart of getCallID. It builds the same call_id query and returns only after
	 * mAuth.sendRequestSynchronous hands back the reply bundle.
	 */
	public ResultBundle<List<CCCallInfo>> getCallIDSync() {
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element getNode = req.createElement("get");
		Element callIDNode = req.createElement("contactcenter");
		callIDNode.setAttribute("requestid", "0");
		callIDNode.setAttribute("request_type", "call_id");
		getNode.appendChild(callIDNode);
		req.addElement(getNode);
				
		ResultBundle<String> bundle = mAuth.sendRequestSynchronous(req);
		
		// A transport error passes through unchanged with null data, so callers must check error
		// before using result.
		if (bundle.error != GKError.NONE)
			return new ResultBundle<List<CCCallInfo>>(null, bundle.error);
		
		CallIDParser parser = parseGetCallID(bundle.result);
		
		// A reply that fails to parse becomes PARSE_ERROR with null data. Only a parsed reply
		// yields data together with NONE.
		if (parser == null)
			return new ResultBundle<List<CCCallInfo>>(null, GKError.PARSE_ERROR);
		else
			return new ResultBundle<List<CCCallInfo>>(parser.getData(), GKError.NONE);
	}
	
	/**
	 * Parses with the same parseGetCallID helper as the synchronous path, so both report a
	 * malformed reply as PARSE_ERROR.
	 */
	private class GetCallIDHandler extends ResultHandler<GetCallIDCallback> {
		protected GetCallIDHandler(GetCallIDCallback callback) { super(callback); }
		protected void handleError(GKError error) { callback.getCallIDCallback(error); }
		
		protected void handleResult(String xml) {
			CallIDParser parser = parseGetCallID(xml);
			
			if (parser == null)
				handleError(GKError.PARSE_ERROR);
			else
				callback.getCallIDCallback(parser.getData());
		}
	}
	
	/**
	 * Same request body as getCallIDSync, but the reply is delivered through GetCallIDCallback.
	 */
	public void getCallID(GetCallIDCallback callback, boolean blocking) {
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element getNode = req.createElement("get");
		Element callIDNode = req.createElement("contactcenter");
		callIDNode.setAttribute("requestid", "0");
		callIDNode.setAttribute("request_type", "call_id");
		getNode.appendChild(callIDNode);
		req.addElement(getNode);
		
		GetCallIDHandler resultHandler = new GetCallIDHandler(callback);		
		mAuth.sendRequest(GET_CALL_ID, req, R.string.looking_up, resultHandler, blocking);
	}
	
	/**
	 * A reply that fails to parse goes through handleError as PARSE_ERROR. Otherwise the two
	 * counters are passed on as ints.
	 */
	private class GetCallStatisticsHandler extends ResultHandler<GetCallStatisticsCallback> {
		protected GetCallStatisticsHandler(GetCallStatisticsCallback callback) { super(callback); }
		protected void handleError(GKError error) { callback.getCallStatisticsCallback(error); }
		
		protected void handleResult(String xml) {
			CallStatisticsParser parser = parseGetCallStatistics(xml);
			
			if (parser == null)
				handleError(GKError.PARSE_ERROR);
			else {
				callback.getCallStatisticsCallback(parser.getCallsToday(), parser.getAverageDuration());
			}
		}
	}
	
	/**
	 * agentId is copied into user_id as given.
	 */
	public void getCallStatistics(GetCallStatisticsCallback callback, String agentId, boolean blocking) {
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element getNode = req.createElement("get");
		Element callStatsNode = req.createElement("contactcenter");
		callStatsNode.setAttribute("requestid", "0");
		callStatsNode.setAttribute("request_type", "call_statistics");
		callStatsNode.setAttribute("user_id", agentId);
		getNode.appendChild(callStatsNode);
		req.addElement(getNode);
		
		GetCallStatisticsHandler resultHandler = new GetCallStatisticsHandler(callback);		
		mAuth.sendRequest(GET_CALL_STATISTICS, req, R.string.looking_up, resultHandler, blocking);
	}
	
	/**
	 * Builds, but does not send, a subscription for the contact-center stream. The two scopes
	 * become option texts of the form "queue_scope=" and "agent_scope=" followed by each scope's
	 * toString().
	 */
	private GateKeeperRequest createStreamSubscription(Scope queueScope, Scope userScope) {
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element setNode = req.createElement("set");
		Element subNode = req.createElement("persistentconnectionsubscription");
		subNode.setAttribute("requestid", "0");
		subNode.setAttribute("type", "stream-contactcenter");
		
		Element optionsNode = req.createElement("options");
		Element option1 = req.createElement("option");
		option1.setTextContent("queue_scope=" + queueScope.toString());
		Element option2 = req.createElement("option");
		option2.setTextContent("agent_scope=" + userScope.toString());
		
		optionsNode.appendChild(option1);
		optionsNode.appendChild(option2);
		
		subNode.appendChild(optionsNode);
		
		setNode.appendChild(subNode);
		req.addElement(setNode);
		
		return req;
	}
	
	/**
	 * Sent through the persistent connection with no label, request code or handler, so no reply
	 * reaches any callback from here.
	 */
	public void updateStreamSubscription(Scope queueScope, Scope userScope) {
		GateKeeperRequest req = createStreamSubscription(queueScope, userScope);
		mAuth.requestViaPersistentConnection(req);
	}
	
	/**
	 * Parses the reply with a SetterParser for "contactcenter" and forwards its error, which can
	 * be NONE or an error reported inside the reply. Only unparsable XML becomes PARSE_ERROR.
	 */
	private class InvokeFollowMeHandler extends ResultHandler<InvokeFollowMeCallback> {
		protected InvokeFollowMeHandler(InvokeFollowMeCallback callback) { super(callback); }
		protected void handleError(GKError error) { callback.invokeFollowMeCallback(error); }
		
		protected void handleResult(String xml) {
			SetterParser parser = new SetterParser("contactcenter");
			if (XmlParserHelper.parseXml(xml, parser))
				callback.invokeFollowMeCallback(parser.getError());
			else
				handleError(GKError.PARSE_ERROR);
		}
	}
	
	/**
	 * The pin argument is sent as phone_number with spaces removed, and is omitted entirely when
	 * null. No requestid attribute is set on this element.
	 */
	public void invokeFollowMe(InvokeFollowMeCallback callback, String pin, boolean blocking) {
		Log.v("Northwind", "Invoke follow me");
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element setNode = req.createElement("set");
		Element followMeNode = req.createElement("contactcenter");
		followMeNode.setAttribute("request_type", "invoke_follow_me");
		if (pin != null)
			followMeNode.setAttribute("phone_number", pin.replace(" ", ""));
		setNode.appendChild(followMeNode);
		req.addElement(setNode);
		
		InvokeFollowMeHandler resultHandler = new InvokeFollowMeHandler(callback);		
		mAuth.sendRequest(INVOKE_FOLLOW_ME, req, R.string.contact_center_setting_remote_client_in_follow_me_mode, resultHandler, blocking);
	}
	
	/**
	 * Same reply handling as InvokeFollowMeHandler, reporting to the exit-host callback.
	 */
	private class InvokeFollowMeExitHostHandler extends ResultHandler<InvokeFollowMeExitHostCallback> {
		protected InvokeFollowMeExitHostHandler(InvokeFollowMeExitHostCallback callback) { super(callback); }
		protected void handleError(GKError error) { callback.invokeFollowMeExitHostCallback(error); }
		
		protected void handleResult(String xml) {
			SetterParser parser = new SetterParser("contactcenter");
			if (XmlParserHelper.parseXml(xml, parser))
				callback.invokeFollowMeExitHostCallback(parser.getError());
			else
				handleError(GKError.PARSE_ERROR);
		}
	}
	
	/**
	 * A bare set with request_type "invoke_follow_me_exit_host" and no requestid.
	 */
	public void invokeFollowMeExitHost(InvokeFollowMeExitHostCallback callback, boolean blocking) {
		Log.v("Northwind", "Invoke follow me exit host");
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element setNode = req.createElement("set");
		Element followMeNode = req.createElement("contactcenter");
		followMeNode.setAttribute("request_type", "invoke_follow_me_exit_host");
		setNode.appendChild(followMeNode);
		req.addElement(setNode);
		
		InvokeFollowMeExitHostHandler resultHandler = new InvokeFollowMeExitHostHandler(callback);		
		mAuth.sendRequest(INVOKE_FOLLOW_ME_EXIT_HOST, req, R.string.contact_center_requesting_host_exit, resultHandler, blocking);
	}
	
	/**
	 * Reports GKError.NONE for any reply without parsing it, unlike the follow-me handlers.
	 */
	private class CallbackAcceptHandler extends ResultHandler<CallbackAcceptCallback> {
		protected CallbackAcceptHandler(CallbackAcceptCallback callback) { super(callback); }
		protected void handleError(GKError error) { callback.callbackAcceptCallback(error); }
		
		protected void handleResult(String xml) {	
			callback.callbackAcceptCallback(GKError.NONE);
		}
	}
	
	/**
	 * The callback_* requests carry no requestid attribute, unlike the call-control requests
	 * above.
	 */
	public void callbackAccept(CallbackAcceptCallback callback, boolean blocking) {
		Log.v("Northwind", "Callback accept");
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element setNode = req.createElement("set");
		Element acceptNode = req.createElement("contactcenter");
		acceptNode.setAttribute("request_type", "callback_accept");
		setNode.appendChild(acceptNode);
		req.addElement(setNode);
		
		CallbackAcceptHandler resultHandler = new CallbackAcceptHandler(callback);		
		mAuth.sendRequest(CALLBACK_ACCEPT, req, R.string.contact_center_callback_accepting, resultHandler, blocking);
	}
	
	private class CallbackCallHandler extends ResultHandler<CallbackCallCallback> {
		protected CallbackCallHandler(CallbackCallCallback callback) { super(callback); }
		protected void handleError(GKError error) { callback.callbackCallCallback(error); }
		
		protected void handleResult(String xml) {	
			callback.callbackCallCallback(GKError.NONE);
		}
	}
	
	/**
	 * Uses the same accepting label resource as callbackAccept.
	 */
	public void callbackCall(CallbackCallCallback callback, boolean blocking) {
		Log.v("Northwind", "Callback call");
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element setNode = req.createElement("set");
		Element callNode = req.createElement("contactcenter");
		callNode.setAttribute("request_type", "callback_call");
		setNode.appendChild(callNode);
		req.addElement(setNode);
		
		CallbackCallHandler resultHandler = new CallbackCallHandler(callback);		
		mAuth.sendRequest(CALLBACK_CALL, req, R.string.contact_center_callback_accepting, resultHandler, blocking);
	}
	
	private class CallbackListenHandler extends ResultHandler<CallbackListenCallback> {
		protected CallbackListenHandler(CallbackListenCallback callback) { super(callback); }
		protected void handleError(GKError error) { callback.callbackListenCallback(error); }
		
		protected void handleResult(String xml) {	
			callback.callbackListenCallback(GKError.NONE);
		}
	}
	
	public void callbackListen(CallbackListenCallback callback, boolean blocking) {
		Log.v("Northwind", "Callback listen");
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element setNode = req.createElement("set");
		Element listenNode = req.createElement("contactcenter");
		listenNode.setAttribute("request_type", "callback_listen");
		setNode.appendChild(listenNode);
		req.addElement(setNode);
		
		CallbackListenHandler resultHandler = new CallbackListenHandler(callback);		
		mAuth.sendRequest(CALLBACK_LISTEN, req, R.string.contact_center_callback_listening, resultHandler, blocking);
	}
	
	private class CallbackPostponeHandler extends ResultHandler<CallbackPostponeCallback> {
		protected CallbackPostponeHandler(CallbackPostponeCallback callback) { super(callback); }
		protected void handleError(GKError error) { callback.callbackPostponeCallback(error); }
		
		protected void handleResult(String xml) {	
			callback.callbackPostponeCallback(GKError.NONE);
		}
	}
	
	/**
	 * result must be non-null because toString() is called on it. postponeSeconds is sent as
	 * decimal text, for example 300 becomes "300".
	 */
	public void callbackPostpone(CallbackPostponeCallback callback, CallbackResult result,
			int postponeSeconds, boolean blocking) {
		Log.v("Northwind", "Callback postpone");
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element setNode = req.createElement("set");
		Element postponeNode = req.createElement("contactcenter");
		postponeNode.setAttribute("request_type", "callback_postpone");
		postponeNode.setAttribute("result", result.toString());
		postponeNode.setAttribute("postpone_seconds", Integer.toString(postponeSeconds));
		setNode.appendChild(postponeNode);
		req.addElement(setNode);
		
		CallbackPostponeHandler resultHandler = new CallbackPostponeHandler(callback);		
		mAuth.sendRequest(CALLBACK_POSTPONE, req, R.string.contact_center_callback_postponing, resultHandler, blocking);
	}
	
	private class CallbackResolveHandler extends ResultHandler<CallbackResolveCallback> {
		protected CallbackResolveHandler(CallbackResolveCallback callback) { super(callback); }
		protected void handleError(GKError error) { callback.callbackResolveCallback(error); }
		
		protected void handleResult(String xml) {	
			callback.callbackResolveCallback(GKError.NONE);
		}
	}
	
	/**
	 * result must be non-null. The reason_codes wrapper is added only for a non-empty array, with
	 * one "code" child per entry in array order, so a null and an empty array give identical XML.
	 */
	public void callbackResolve(CallbackResolveCallback callback, CallbackResult result,
			String[] reasonCodes, boolean blocking) {
		Log.v("Northwind", "Callback resolve");
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element setNode = req.createElement("set");
		Element resolveNode = req.createElement("contactcenter");
		resolveNode.setAttribute("request_type", "callback_resolve");
		resolveNode.setAttribute("result", result.toString());
		
		if (reasonCodes != null && reasonCodes.length > 0) {
			Element reasonCodesNode = req.createElement("reason_codes");
			for (String code : reasonCodes) {
				Element codeNode = req.createElement("code");
				codeNode.setTextContent(code);
				reasonCodesNode.appendChild(codeNode);
			}
			resolveNode.appendChild(reasonCodesNode);
		}
		
		setNode.appendChild(resolveNode);
		req.addElement(setNode);
		
		CallbackResolveHandler resultHandler = new CallbackResolveHandler(callback);		
		mAuth.sendRequest(CALLBACK_RESOLVE, req, R.string.contact_center_callback_resolving, resultHandler, blocking);
	}
	
	private class CallbackPingHandler extends ResultHandler<CallbackPingCallback> {
		protected CallbackPingHandler(CallbackPingCallback callback) { super(callback); }
		protected void handleError(GKError error) { callback.callbackPingCallback(error); }
		
		protected void handleResult(String xml) {	
			callback.callbackPingCallback(GKError.NONE);
		}
	}
	
	/**
	 * Sent without a log line, unlike the other callback_* requests, and shown with the
	 * contacting_server label.
	 */
	public void callbackPing(CallbackPingCallback callback, boolean blocking) {
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element setNode = req.createElement("set");
		Element pingNode = req.createElement("contactcenter");
		pingNode.setAttribute("request_type", "callback_ping");
		setNode.appendChild(pingNode);
		req.addElement(setNode);
		
		CallbackPingHandler resultHandler = new CallbackPingHandler(callback);		
		mAuth.sendRequest(CALLBACK_PING, req, R.string.contacting_server, resultHandler, blocking);
	}
	
	private class SetCallReasonCodesHandler extends ResultHandler<SetCallReasonCodesCallback> {
		protected SetCallReasonCodesHandler(SetCallReasonCodesCallback callback) { super(callback); }
		protected void handleError(GKError error) { callback.setCallReasonCodeCallback(error); }
		
		protected void handleResult(String xml) {	
			callback.setCallReasonCodeCallback(GKError.NONE);
		}
	}
	
	/**
	 * Codes go directly under the contactcenter element without a wrapper. A null array still
	 * sends the element with no code children, which differs from callbackResolve's handling of
	 * reason codes.
	 */
	public void setCallReasonCodes(SetCallReasonCodesCallback callback, String[] codes, boolean blocking) {
		Log.v("Northwind", "Set call reason codes");
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element setNode = req.createElement("set");
		Element reasonCodesNode = req.createElement("contactcenter");
		reasonCodesNode.setAttribute("request_type", "call_reason_codes");
		
		if (codes != null) {
			for (String code : codes) {
				Element codeNode = req.createElement("code");
				codeNode.setTextContent(code);
				reasonCodesNode.appendChild(codeNode);
			}
		}
		
		setNode.appendChild(reasonCodesNode);
		req.addElement(setNode);
		
		SetCallReasonCodesHandler resultHandler = new SetCallReasonCodesHandler(callback);		
		mAuth.sendRequest(SET_CALL_REASON_CODES, req, R.string.contacting_server, resultHandler, blocking);
	}
	
	/**
	 * Unlike the other handlers, this class name has no Handler suffix. It still extends
	 * ResultHandler and maps unparsable XML to PARSE_ERROR.
	 */
	private class GetQueueReasonCodes extends ResultHandler<GetQueueReasonCodesCallback> {
		protected GetQueueReasonCodes(GetQueueReasonCodesCallback callback) { super(callback); }
		protected void handleError(GKError error) {	callback.getQueueReasonCodesCallback(error); }
		
		protected void handleResult(String xml) {
			QueueReasonCodeParser parser = new QueueReasonCodeParser();
			
			if (XmlParserHelper.parseXml(xml, parser))
				callback.getQueueReasonCodesCallback(parser.getQueue(), parser.getReasonCodes(), parser.isForce(), parser.isMultiple());
			else
				handleError(GKError.PARSE_ERROR);
		}
	}
	
	/**
	 * Asks for the reason codes of one queue; the queue string is copied into the attribute as
	 * given.
	 */
	public void getQueueReasonCodes(GetQueueReasonCodesCallback callback, String queue, boolean blocking) {
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element getNode = req.createElement("get");
		Element reasonCodesNode = req.createElement("contactcenter");
		reasonCodesNode.setAttribute("request_type", "reason_codes");
		reasonCodesNode.setAttribute("queue", queue);
		getNode.appendChild(reasonCodesNode);
		req.addElement(getNode);
		
		GetQueueReasonCodes resultHandler = new GetQueueReasonCodes(callback);		
		mAuth.sendRequest(GET_QUEUE_REASON_CODES, req, R.string.fetching_data, resultHandler, blocking);
	}
	
	/**
	 * Two failure paths lead to the error method. A null parser means PARSE_ERROR, while a parsed
	 * reply whose getError() is not NONE forwards that error. Only a parsed, error-free reply
	 * fills the seventeen callback arguments.
	 */
	private class GetQueueStatisticsHandler extends ResultHandler<GetQueueStatisticsCallback> {
		protected GetQueueStatisticsHandler(GetQueueStatisticsCallback callback) { super(callback); }
		protected void handleError(GKError error) {	callback.getQueueDetailsError(error); }
		
		protected void handleResult(String xml) {
			QueueStatisticsParser parser = parseQueueStatistics(xml);
			
			if (parser == null || parser.getError() != GKError.NONE)
				handleError(parser == null ? GKError.PARSE_ERROR : parser.getError());
			else
				callback.getQueueDetailsCallback(parser.getCalls(), parser.getLongestWaitSecs(), parser.getServiceGoalSecs(),
						parser.getIdleAgents(), parser.getActiveAgents(), parser.getStandbyAgents(), parser.isStandbyActive(),
						parser.getInactiveAgents(), parser.getTotalCallsToday(), parser.getAverageWaitToday(), parser.getServiceGoalMetTodayPerc(),
						parser.getTotalCallsMonth(), parser.getAverageWaitMonth(), parser.getServiceGoalMetMonthPerc(),
						parser.getActiveUsers(), parser.getInactiveUsers(), parser.getStandbyUsers());
		}
	}
	
	/**
	 * Uses the same queue attribute form as getQueueReasonCodes, with request_type
	 * "queue_statistics".
	 */
	public void getQueueStatistics(GetQueueStatisticsCallback callback, String queue, boolean blocking) {
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element getNode = req.createElement("get");
		Element statsNode = req.createElement("contactcenter");
		statsNode.setAttribute("request_type", "queue_statistics");
		statsNode.setAttribute("queue", queue);
		getNode.appendChild(statsNode);
		req.addElement(getNode);
		
		GetQueueStatisticsHandler resultHandler = new GetQueueStatisticsHandler(callback);		
		mAuth.sendRequest(GET_QUEUE_STATISTICS, req, R.string.contact_center_queue_details_fetching, resultHandler, blocking);
	}
	
	private class DialQueueResultHandler extends ResultHandler<DialQueueCallback> {
		protected DialQueueResultHandler(DialQueueCallback callback) { super(callback); }
		protected void handleError(GKError error) { callback.dialQueueCallback(error); }
		protected void handleResult(String xml) { callback.dialQueueCallback(GKError.NONE); }
	}
	
	/**
	 * The queue id is sent as given. Like dialAgent, it sets no requestid attribute.
	 */
	public void dialQueue(DialQueueCallback callback, String queue, boolean blocking) {
		Log.v("Northwind", "Dial queue");
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element setNode = req.createElement("set");
		Element dialNode = req.createElement("contactcenter");
		dialNode.setAttribute("request_type", "dial_queue");
		dialNode.setAttribute("queue", queue);
		
		setNode.appendChild(dialNode);
		req.addElement(setNode);
		
		DialQueueResultHandler resultHandler = new DialQueueResultHandler(callback);
		mAuth.sendRequest(DIAL_QUEUE, req, R.string.requesting_call, resultHandler, blocking);
	}
	
	private class DialAgentResultHandler extends ResultHandler<DialAgentCallback> {
		protected DialAgentResultHandler(DialAgentCallback callback) { super(callback); }
		protected void handleError(GKError error) { callback.dialAgentCallback(error); }
		protected void handleResult(String xml) { callback.dialAgentCallback(GKError.NONE); }
	}
	
	/**
	 * The agent id is written as decimal text in user_id, for example 7 becomes "7".
	 */
	public void dialAgent(DialAgentCallback callback, int agentId, boolean blocking) {
		Log.v("Northwind", "Dial agent");
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element setNode = req.createElement("set");
		Element dialNode = req.createElement("contactcenter");
		dialNode.setAttribute("request_type", "dial_agent");
		dialNode.setAttribute("user_id", Integer.toString(agentId));
		
		setNode.appendChild(dialNode);
		req.addElement(setNode);
		
		DialAgentResultHandler resultHandler = new DialAgentResultHandler(callback);
		mAuth.sendRequest(DIAL_AGENT, req, R.string.requesting_call, resultHandler, blocking);
	}
	
	/**
	 * Public, unlike the other handlers. A parse failure calls the callback directly rather than
	 * through handleError, which leads to the same overload with PARSE_ERROR.
	 */
	public class GetIsLogoutSafeHandler extends ResultHandler<GetIsLogoutSafeCallback> {
		protected GetIsLogoutSafeHandler(GetIsLogoutSafeCallback callback) { super(callback); }
		protected void handleError(GKError error) {	callback.getIsLogoutSafeCallback(error); }
		
		protected void handleResult(String xml) {
			IsLogoutSafeParser parser = parseIsLogoutSafe(xml);

			if (parser == null)
				callback.getIsLogoutSafeCallback(GKError.PARSE_ERROR);
			else
				callback.getIsLogoutSafeCallback(parser.getUnsafeReasons(), parser.isOwner());
		}
	}
	
	/**
	 * Shows the logging_out label even though it only queries whether logging out is safe.
	 */
	public void getIsLogoutSafe(GetIsLogoutSafeCallback callback, boolean blocking) {
		GateKeeperRequest req = new GateKeeperRequest();
		
		Element getNode = req.createElement("get");
		Element logoutNode = req.createElement("contactcenter");
		logoutNode.setAttribute("request_type", "is_logout_safe");
		getNode.appendChild(logoutNode);
		req.addElement(getNode);
		
		GetIsLogoutSafeHandler resultHandler = new GetIsLogoutSafeHandler(callback);		
		mAuth.sendRequest(GET_IS_LOGOUT_SAFE, req, R.string.logging_out, resultHandler, blocking);
	}
	
	/**
	 * Each parse helper creates a fresh parser per call, so no parse state carries over between
	 * replies. Each returns the parser when XmlParserHelper.parseXml reports success and null
	 * otherwise, and handlers treat that null as PARSE_ERROR.
	 */
	IsLogoutSafeParser parseIsLogoutSafe(String xml) {
		IsLogoutSafeParser parser = new IsLogoutSafeParser();
		if (XmlParserHelper.parseXml(xml, parser))
			return parser;
		else
			return null;
	}
	
	CallStatisticsParser parseGetCallStatistics(String xml) {
		CallStatisticsParser parser = new CallStatisticsParser();
		if (XmlParserHelper.parseXml(xml, parser))
			return parser;
		else
			return null;
	}
	
	CallIDParser parseGetCallID(String xml) {
		CallIDParser parser = new CallIDParser();
		if (XmlParserHelper.parseXml(xml, parser))
			return parser;
		else
			return null;
	}
	
	/**
	 * Used by the get-state, set-state and combined-data handlers, which read different fields of
	 * the same parser type.
	 */
	ContactCenterStateParser parseGetContactCenterState(String xml) {
		ContactCenterStateParser parser = new ContactCenterStateParser();
		if (XmlParserHelper.parseXml(xml, parser))
			return parser;
		else
			return null;
	}
	
	/**
	 * Shared by the queue listing, the combined data request and the subscription update reply.
	 */
	ContactCenterQueuesParser parseGetContactCenterQueues(String xml) {
		ContactCenterQueuesParser parser = new ContactCenterQueuesParser();
		if (XmlParserHelper.parseXml(xml, parser))
			return parser;
		else
			return null;
	}
	
	ContactCenterUserParser parseGetContactCenterUsers(String xml) {
		ContactCenterUserParser parser = new ContactCenterUserParser();
		if (XmlParserHelper.parseXml(xml, parser))
			return parser;
		else
			return null;
	}
	
	/**
	 * A non-null result can still carry an error; GetQueueStatisticsHandler checks getError()
	 * separately.
	 */
	QueueStatisticsParser parseQueueStatistics(String xml) {
		QueueStatisticsParser parser = new QueueStatisticsParser();
		if (XmlParserHelper.parseXml(xml, parser))
			return parser;
		else
			return null;
	}
	
	/**
	 * Checks parser.stateError before reading any state fields, so a reply that parses but reports
	 * a state error goes to getContactCenterStateError.
	 */
	private class GetContactCenterStateResultHandler extends ResultHandler<GetContactCenterStateCallback> {
		protected GetContactCenterStateResultHandler(GetContactCenterStateCallback callback) { super(callback); }
		protected void handleError(GKError error) {	callback.getContactCenterStateError(error); }
		
		protected void handleResult(String xml) {
			ContactCenterStateParser parser = parseGetContactCenterState(xml);
			
			if (parser == null) {
				handleError(GKError.PARSE_ERROR);
			}
			else {
				if (parser.stateError != GKError.NONE)
					handleError(parser.stateError);
				else
					callback.getContactCenterStateCallback(parser.loggedIn, parser.state, parser.workState,
							parser.callOnHold, parser.callTalking, parser.loggedInForeign,
							parser.followme, parser.followmeNumber,
							parser.wrapupRemaining, parser.wrapupTotal, parser.reasoncodeRequestQueue, parser.reasoncodeCall,
							parser.callbackResultRequestQueue);
			}
		}
	}
	
	/**
	 * Unlike the get-state handler, it does not check stateError. Any parsed reply is passed on,
	 * including the reason code lists, which a request that did not ask for them cannot fill from
	 * its own query.
	 */
	private class SetContactCenterStateResultHandler extends ResultHandler<SetContactCenterStateCallback> {
		protected SetContactCenterStateResultHandler(SetContactCenterStateCallback callback) { super(callback); }
		protected void handleError(GKError error) {	callback.setContactCenterStateError(error); }
		
		protected void handleResult(String xml) {
			ContactCenterStateParser parser = parseGetContactCenterState(xml);
			
			if (parser == null)
				handleError(GKError.PARSE_ERROR);
			else
				callback.setContactCenterStateCallback(parser.loggedIn, parser.state, parser.workState,
						parser.callOnHold, parser.callTalking, parser.loggedInForeign,
						parser.standbyReasonCodes, parser.logoutReasonCodes, parser.queueCallReasonCodes);
		}
	}
	
	private class GetContactCenterUsersResultHandler extends ResultHandler<GetContactCenterUsersCallback> {
		protected GetContactCenterUsersResultHandler(GetContactCenterUsersCallback callback) { super(callback); }
		protected void handleError(GKError error) {	callback.getContactCenterUsersError(error); }
		
		/**
		 * Only a parse failure leads to the error method; the user list is passed on as the parser
		 * returns it.
		 */
		protected void handleResult(String xml) {
			ContactCenterUserParser parser = parseGetContactCenterUsers(xml);
			
			if (parser == null) {
				handleError(GKError.PARSE_ERROR);
			}
			else {
				callback.getContactCenterUsersCallback(parser.getUsers());
			}
		}
	}
	
	private class GetContactCenterQueuesResultHandler extends ResultHandler<GetContactCenterQueuesCallback> {
		protected GetContactCenterQueuesResultHandler(GetContactCenterQueuesCallback callback) { super(callback); }
		protected void handleError(GKError error) {	callback.getContactCenterQueuesError(error); }
		
		/**
		 * Passes both the queue list and the user map from the same parser, so the two always
		 * describe the same reply.
		 */
		protected void handleResult(String xml) {
			ContactCenterQueuesParser parser = parseGetContactCenterQueues(xml);
			
			if (parser == null) {
				handleError(GKError.PARSE_ERROR);
			}
			else {
				callback.getContactCenterQueuesCallback(parser.getQueues(), parser.getUserMap());
			}
		}
	}
	
	private class GetContactCenterDataResultHandler extends ResultHandler<GetContactCenterDataCallback> {
		protected GetContactCenterDataResultHandler(GetContactCenterDataCallback callback) { super(callback); }
		protected void handleError(GKError error) {	callback.getContactCenterDataError(error); }
		
		/**
		 * The same reply string is parsed three times, once for each sub-request of
		 * getContactCenterData. If any of the three parsers fails, the whole result is reported as
		 * PARSE_ERROR, and no partial data is delivered.
		 */
		protected void handleResult(String xml) {
			ContactCenterUserParser usersParser = parseGetContactCenterUsers(xml);
			ContactCenterStateParser stateParser = parseGetContactCenterState(xml);
			ContactCenterQueuesParser queuesParser = parseGetContactCenterQueues(xml);
			
			if (usersParser == null || stateParser == null || queuesParser == null) {
				handleError(GKError.PARSE_ERROR);
			}
			else {
				callback.getContactCenterDataCallback(stateParser.loggedIn, queuesParser.getQueues(), usersParser.getUsers());
			}
		}
	}
	
	private class SetContactCenterQueueSubscriptionsResultHandler extends ResultHandler<SetContactCenterQueueSubscriptionsCallback> {
		protected SetContactCenterQueueSubscriptionsResultHandler(SetContactCenterQueueSubscriptionsCallback callback) { super(callback); }
		protected void handleError(GKError error) {	callback.setContactCenterQueuesSubscriptionsError(error); }
		
		@Override
		protected void handleResult(String xml) {
			// Both a failed parse and a parsed reply with a null queue list end in PARSE_ERROR.
			// parser.getUserMap() is reached only after queues is non-null, which also guarantees
			// parser is non-null there.
			ContactCenterQueuesParser parser = parseGetContactCenterQueues(xml);
			List<CCQueue> queues = parser == null ? null : parser.getQueues();
			if (queues == null) {
				handleError(GKError.PARSE_ERROR);
			}
			else {
				callback.setContactCenterQueuesSubscriptionsCallback(queues, parser.getUserMap());
			}
		}
	}

}
