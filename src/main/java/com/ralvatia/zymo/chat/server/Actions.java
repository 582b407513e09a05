/*
 * Builds chat requests as XML documents and sends them through the shared Auth object, either
 * asynchronously with a callback or synchronously with a returned error. Each request wraps one or
 * more chat elements inside a get or set element, and each chat element carries a requestid and a
 * request_type. Asynchronous replies go to a private ResultHandler subclass. That subclass parses
 * the XML with a matching SAX parser and passes either the parsed result or a GKError to the
 * caller's callback; XML that does not parse is reported as PARSE_ERROR. The synchronous methods
 * do the same parsing inline.
 */
package com.ralvatia.zymo.chat.server;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.server.ResultBundle;
import com.ralvatia.zymo.calendar.xml.SetterParser;
import com.ralvatia.zymo.chat.data.ChatMessage;
import com.ralvatia.zymo.chat.data.ChatState;
import com.ralvatia.zymo.chat.xml.GetMessagesParser;
import com.ralvatia.zymo.chat.xml.GetStateParser;
import com.ralvatia.zymo.chat.xml.SetMessageParser;
import com.ralvatia.zymo.server.ResultHandler;
import com.ralvatia.zymo.xml.GateKeeperRequest;
import com.ralvatia.zymo.xml.XmlParserHelper;

import java.util.List;

import org.w3c.dom.Element;

public class Actions {
	/**
	 * Session used to send every request; it is set once in the constructor.
	 */
	private Auth mAuth;
	
	public interface GetStateCallback {
		void getStateCallback(ChatState state);
		void getStateError(GKError e);
	}
	
	/**
	 * Two overloads: the GKError form reports failures, and the ChatMessage form delivers the
	 * message as the server returned it.
	 */
	public interface SendMessageCallback {
		void sendMessageCallback(GKError e);
		void sendMessageCallback(ChatMessage message);
	}
	
	public interface AddContactCallback {
		void addContactCallback(GKError e);
	}
	
	public interface GetMessagesCallback {
		void getMessagesCallback(ChatState mState, List<ChatMessage> messages, String timestamp);
		void getMessagesError(GKError e);
	}
	
	public interface RegisterC2DMCallback {
		void c2dmRegistered();
	}
	
	public interface LoginCallback {
		void loginCallback(GKError error);
	}
	
	public interface SetStateCallback {
		void setStateCallback(GKError error);
	}
	
	public Actions(Auth auth) {
		this.mAuth = auth;
	}
	
	/**
	 * Asks for the current presence state; showAlert is passed straight to Auth.sendRequest
	 * together with the loading message.
	 */
	public void getState(GetStateCallback callback, boolean showAlert) {
		GateKeeperRequest request = new GateKeeperRequest();
		Element get = request.createElement("get");
		
		Element getState = request.createElement("chat");
		getState.setAttribute("requestid", "0");
		getState.setAttribute("request_type", "state");
		
		get.appendChild(getState);
		request.addElement(get);
		
		this.mAuth.sendRequest(0, request, 
				R.string.loading_new_messages, 
				new GetStateResultHandler(callback), showAlert);
	}
	
	/**
	 * Returns, in this order, the transport error if the request failed, PARSE_ERROR if the reply
	 * does not parse, or else the error that SetterParser reads from the chat reply. The state is
	 * sent as a raw string, whereas login takes a ChatState and sends its toString().
	 */
	public GKError setStateSync(String state, String text) {
		GateKeeperRequest request = new GateKeeperRequest();
		Element set = request.createElement("set");
		
		Element setState = request.createElement("chat");
		setState.setAttribute("requestid", "0");
		setState.setAttribute("request_type", "state");
		setState.setAttribute("state", state);
		setState.setAttribute("text", text);
		
		set.appendChild(setState);
		request.addElement(set);
		
		ResultBundle response = this.mAuth.sendRequestSynchronous(request);
		
		if(response.error != GKError.NONE) {
			return response.error;
		}
		
		SetterParser parser = new SetterParser("chat");
		if(!XmlParserHelper.parseXml((String) response.result, parser)) {
			return GKError.PARSE_ERROR;
		}
		
		return parser.getError();
	}
	
	/**
	 * Sends two chat elements in one get: requestid 0 asks for messages and requestid 1 asks for
	 * state, so a single reply carries both and GetMessagesResultHandler can return them together.
	 * A null timestamp leaves out last_update; otherwise the given value is sent as last_update.
	 */
	public void getMessages(GetMessagesCallback callback, String timestamp, boolean showAlert) {
		GateKeeperRequest request = new GateKeeperRequest();
		Element get = request.createElement("get");
		
		Element getMessages = request.createElement("chat");
		getMessages.setAttribute("requestid", "0");
		getMessages.setAttribute("request_type", "messages");
		if(timestamp != null) {
			getMessages.setAttribute("last_update", timestamp);
		}

		Element getState = request.createElement("chat");
		getState.setAttribute("requestid", "1");
		getState.setAttribute("request_type", "state");
		
		get.appendChild(getMessages);
		get.appendChild(getState);
		request.addElement(get);
		
		this.mAuth.sendRequest(0, request, 
				R.string.loading_new_messages, 
				new GetMessagesResultHandler(callback), showAlert);
	}
	
	/**
	 * The reply is read with SetterParser, so the callback receives only an error code.
	 */
	public void addContact(AddContactCallback callback, String contact, boolean showAlert) {
		GateKeeperRequest request = new GateKeeperRequest();
		Element get = request.createElement("get");
		
		Element addContact = request.createElement("chat");
		addContact.setAttribute("requestid", "0");
		addContact.setAttribute("request_type", "add_contact");
		addContact.setAttribute("contact", contact);
		
		get.appendChild(addContact);
		request.addElement(get);
		
		this.mAuth.sendRequest(0, request, 
				R.string.loading_new_messages, 
				new AddContactResultHandler(callback), showAlert);
	}
	
	/**
	 * SetMessageParser reads the reply; on success the callback receives the server's copy of the
	 * message, with its contact, sender and timestamp.
	 */
	public void sendMessage(SendMessageCallback callback, String message, String contact, boolean showAlert) {
		GateKeeperRequest request = new GateKeeperRequest();
		Element set = request.createElement("set");
		
		Element setMessage = request.createElement("chat");
		setMessage.setAttribute("requestid", "0");
		setMessage.setAttribute("request_type", "send_message");
		setMessage.setAttribute("contact", contact);
		setMessage.setAttribute("message", message);
		
		set.appendChild(setMessage);
		request.addElement(set);
		
		this.mAuth.sendRequest(0, request, 
				R.string.loading_new_messages, 
				new SendMessageResultHandler(callback), showAlert);
	}
	
	/**
	 * When clientkey is non-null it is sent as client_key and the password is left out of the
	 * request; when clientkey is null the password is sent instead.
	 */
	public void login(LoginCallback callback, ChatState state, String statetext, String username, String
			password, String clientkey, boolean showAlert) {
		GateKeeperRequest request = new GateKeeperRequest();
		
		Element set = request.createElement("set");
		Element setState = request.createElement("chat");
		
		setState.setAttribute("requestid", "0");
		setState.setAttribute("request_type", "login");
		setState.setAttribute("state", state.toString());
		setState.setAttribute("text", statetext);
		setState.setAttribute("user", username);
		
		if(clientkey == null)
			setState.setAttribute("password", password);
		else
			setState.setAttribute("client_key", clientkey);
		
		set.appendChild(setState);
		request.addElement(set);
		
		LoginResultHandler handler = new LoginResultHandler(callback);
		this.mAuth.sendRequest(0, request, R.string.logging_in, handler, showAlert);
	}
	
	/**
	 * Same request as login, but the result is returned instead of passed to a callback: the
	 * transport error first, then PARSE_ERROR, then the error that SetterParser found.
	 */
	public GKError loginSync(ChatState state, String statetext, String username, String password, String clientkey) {
		GateKeeperRequest request = new GateKeeperRequest();
		
		Element set = request.createElement("set");
		Element setState = request.createElement("chat");
		
		setState.setAttribute("requestid", "0");
		setState.setAttribute("request_type", "login");
		setState.setAttribute("state", state.toString());
		setState.setAttribute("text", statetext);
		setState.setAttribute("user", username);
		
		if(clientkey == null)
			setState.setAttribute("password", password);
		else
			setState.setAttribute("client_key", clientkey);
		
		set.appendChild(setState);
		request.addElement(set);
		
		ResultBundle response = this.mAuth.sendRequestSynchronous(request);
		
		if(response.error != GKError.NONE) {
			return response.error;
		}
		
		SetterParser parser = new SetterParser("chat");
		if(!XmlParserHelper.parseXml((String) response.result, parser)) {
			return GKError.PARSE_ERROR;
		}

		return parser.getError();
	}
	
	/**
	 * Both transport errors and the error parsed from the reply reach the same loginCallback
	 * method, so the callback handles success and failure in one place.
	 */
	private class LoginResultHandler extends ResultHandler<LoginCallback> {
		protected LoginResultHandler(LoginCallback callback) {
			super(callback);
		}

		@Override
		protected void handleError(GKError e) {
			callback.loginCallback(e);
		}

		@Override
		protected void handleResult(String result) {
			SetterParser parser = new SetterParser("chat");
			if(!XmlParserHelper.parseXml(result, parser)) {
				handleError(GKError.PARSE_ERROR);
				return;
			}

			callback.loginCallback(parser.getError());
		}
	}
	
	private class SendMessageResultHandler extends ResultHandler<SendMessageCallback> {
		protected SendMessageResultHandler(SendMessageCallback callback) {
			super(callback);
		}
		
		@Override
		protected void handleResult(String result) {
			SetMessageParser parser = new SetMessageParser();
			if(!XmlParserHelper.parseXml(result, parser)) {
				handleError(GKError.PARSE_ERROR);
				return;
			}
			// A server error taken from the reply's result element is routed through handleError,
			// so the callback receives the same GKError overload it gets for transport failures.
			if(parser.getError() == GKError.NONE) {
				callback.sendMessageCallback(parser.getMessage());
			}
			else {
				handleError(parser.getError());
			}
		}

		@Override
		protected void handleError(GKError e) {
			callback.sendMessageCallback(e);
		}
	}
	
	private class AddContactResultHandler extends ResultHandler<AddContactCallback> {
		protected AddContactResultHandler(AddContactCallback callback) {
			super(callback);
		}
		
		@Override
		protected void handleResult(String result) {
			SetterParser parser = new SetterParser("chat");
			if(!XmlParserHelper.parseXml(result, parser)) {
				handleError(GKError.PARSE_ERROR);
				return;
			}

			callback.addContactCallback(parser.getError());
		}

		@Override
		protected void handleError(GKError e) {
			callback.addContactCallback(e);
		}
	}
	
	private class GetMessagesResultHandler extends ResultHandler<GetMessagesCallback> {
		protected GetMessagesResultHandler(GetMessagesCallback callback) {
			super(callback);
		}
		
		@Override
		protected void handleError(GKError e) {
			callback.getMessagesError(e);
		}

		@Override
		protected void handleResult(String result) {
			GetMessagesParser parser = new GetMessagesParser();
			// Even on success, the state and timestamp passed on can be null, because
			// GetMessagesParser sets them only when the reply's chat elements carry those
			// attributes.
			if(XmlParserHelper.parseXml(result, parser)) {
				callback.getMessagesCallback(parser.getState(), parser.getMessages(), parser.getTimestamp());
			} else {
				handleError(GKError.PARSE_ERROR);
			}
		}
	}
	
	private class GetStateResultHandler extends ResultHandler<GetStateCallback> {
		protected GetStateResultHandler(GetStateCallback callback) {
			super(callback);
		}
		
		@Override
		protected void handleError(GKError e) {
			callback.getStateError(e);
		}

		@Override
		protected void handleResult(String result) {
			GetStateParser parser = new GetStateParser();
			if(XmlParserHelper.parseXml(result, parser)) {
				callback.getStateCallback(parser.getState());
			} else {
				handleError(GKError.PARSE_ERROR);
			}
		}
	}
}
