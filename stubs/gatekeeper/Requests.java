/*
 * Part of the stand-in for the GateKeeper server (see GateKeeper.java): the in-memory state,
 * seeded from seed.xml, and the answers to the get/set/remove requests of Do.action.
 *
 * A request <action><get><user requestid="0" user_id="1001"/>...</get></action> gets the answer
 * <data><get><user requestid="0">...</user>...</get></data>: one element of the same name and
 * requestid per request element, filled by the handler registered as "get user". To add a
 * request, write one method and register it in the constructor; one registered as "get phone
 * do_not_disturb" answers only the requests with that key (or request_type, or type) attribute. Errors are
 * <result error_id="N"/> inside the answer element (codes as the client's ServerError); set and
 * remove answers carry <result/> when they succeed.
 */
package gatekeeper;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class Requests {
    static final String COULD_NOT_FIND_USER = "0";
    static final String FATAL_ERROR = "2";
    static final String UNKNOWN_REQUEST = "5";
    static final String NO_IMAGE_FOR_USER = "7";
    static final String NO_LOGO = "10";
    static final String NO_ACCESS_TO_CALENDAR = "10";
    static final String END_COMES_BEFORE_BEGIN = "11";

    /** Seed attributes that are not user data. */
    static final List<String> PRIVATE = Arrays.asList("login", "password", "image");
    /** User attributes that "get user" sends as phone_number elements of that type. */
    static final List<String> PHONES = Arrays.asList("home", "mobile", "office_broadworks",
            "office_cucm", "short_number", "lync_number", "pager", "fax");

    interface Handler {
        void handle(GateKeeper.Session session, Element request, Element answer) throws Exception;
    }

    /** The state: the seed document, read and changed by the handlers. */
    final Document seed;
    final Element root;
    final Map<String, Handler> handlers = new HashMap<>();

    Requests(String seedFile) throws Exception {
        seed = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(seedFile));
        root = seed.getDocumentElement();
        handlers.put("get user", this::getUser);
        handlers.put("get user_image", this::getUserImage);
        handlers.put("get users", this::getUsers);
        handlers.put("get groups", this::getGroups);
        handlers.put("get logo", this::getLogo);
        // The subscription itself is kept by the persistent connection that carried it.
        handlers.put("set persistentconnectionsubscription", (session, request, answer) -> { });
        // Chat, GCM registration (caller ids and subscriptions: the phone's handlers)
        handlers.put("get chat", this::getChat);
        handlers.put("set chat", this::setChat);
        handlers.put("set c2android", this::setC2android);
        // Forwards and DND, parallel ringing, huntgroups, subscriptions, line
        // state, caller ids
        handlers.put("get phone simultaneous_ringing", this::getSimultaneousRinging);
        handlers.put("set phone simultaneous_ringing", this::setSimultaneousRinging);
        handlers.put("get huntgroups", this::getHuntgroups);
        handlers.put("set huntgroups", this::setHuntgroups);
        handlers.put("get huntgroup", this::getHuntgroup);
        handlers.put("set huntgroup", this::setHuntgroups);
        handlers.put("get phone subscriptions", this::getSubscriptions);
        handlers.put("get user_status subscriptions", this::getSubscriptions);
        handlers.put("set user_status subscriptions", this::subscribe);
        handlers.put("set phone", this::setPhone);
        handlers.put("get id", this::getId);
        // The own status (drawer header, own page, settings)
        for (String key : new String[] {"do_not_disturb", "forwards", "hidden_number"})
            handlers.put("get phone " + key, this::getPhoneSetting);
        for (String key : new String[] {"do_not_disturb", "forward", "hidden_number"})
            handlers.put("set phone " + key, this::setPhoneSetting);
        handlers.put("get user_status activity", this::getActivity);
        handlers.put("set activity", this::setActivity);
        handlers.put("remove activity", this::removeActivity);
        // Presence, calendars, favourites, free time and meetings
        handlers.put("get user_status", this::getUserStatus);
        handlers.put("get calendar", this::getCalendar);
        handlers.put("get favorites", this::getFavorites);
        handlers.put("set favorites", this::setFavorites);
        handlers.put("remove favorites", this::removeFavorites);
        handlers.put("get available_time", this::getAvailableTime);
        handlers.put("set meeting", this::setMeeting);
        // Presence with the user, status subscriptions, absences
        handlers.put("get user", this::getUserWithPresence);
        handlers.put("set user_status", this::subscribe);
        handlers.put("set absence", this::setAbsence);
        handlers.put("remove absence", this::removeAbsence);
        // An entry's participants, the activity on the user card, entries due
        // seconds after each request
        entryParticipantsAndActivity();
        dateEntries();
        // Calls placed by the server, the user's active calls, transfer, bridge
        // and redirect (get id: with the caller ids)
        handlers.put("set phone call", this::setPhoneCall);
        handlers.put("get phone active_calls", this::getActiveCalls);
        handlers.put("set call transfer", this::setCallTransfer);
        handlers.put("set call bridge", this::setCallBridge);
        handlers.put("set call", this::setCallRedirect);
        // Voicemails, recorded into the data folder, their counts and settings
        handlers.put("get voicemail", this::getVoicemail);
        handlers.put("set voicemail", this::setVoicemail);
        handlers.put("remove voicemail", this::removeVoicemail);
        handlers.put("get voicemail_settings", this::getVoicemailSettings);
        handlers.put("set voicemail_settings", this::setVoicemailSettings);
        handlers.put("get phone voicemail", this::getVoicemailCounts);
        recordVoicemails();
        // The contact center, one handler per request_type of a contactcenter element
        handlers.put("get contactcenter state", this::getCcState);
        handlers.put("set contactcenter state", this::setCcState);
        handlers.put("get contactcenter reason_codes", this::getReasonCodes);
        handlers.put("get contactcenter is_logout_safe", this::isLogoutSafe);
        handlers.put("set contactcenter invoke_follow_me", this::invokeFollowMe);
        handlers.put("set contactcenter invoke_follow_me_exit_host", this::invokeFollowMeExitHost);
        for (String type : new String[] {"hold", "resume", "toggle_calls", "bridge"})
            handlers.put("set contactcenter " + type, this::callControl);
        handlers.put("get contactcenter call_id", this::getCallId);
        handlers.put("get contactcenter call_statistics", this::getCallStatistics);
        handlers.put("get contactcenter users", this::getCcUsers);
        handlers.put("get contactcenter queues", this::getCcQueues);
        handlers.put("set contactcenter queue", this::subscribeQueue);
        handlers.put("get contactcenter queue_statistics", this::getQueueStatistics);
        for (String type : new String[] {"dial", "hold_dial", "transfer", "transfer_to_agent", "transfer_to_queue", "dial_queue", "dial_agent"})
            handlers.put("set contactcenter " + type, this::dialTransfer);
        handlers.put("set contactcenter call_reason_codes", this::setCallReasonCodes);
        for (String type : new String[] {"accept", "call", "resolve", "postpone", "ping"})
            handlers.put("set contactcenter callback_" + type, this::callbackAction);
        handlers.put("set contactcenter pong", this::pong);
        // Each change of the agent's state or calls that succeeds streams the own status
        for (String type : new String[] {"state", "hold", "resume", "toggle_calls", "bridge", "dial", "hold_dial", "dial_agent",
                "dial_queue", "transfer", "transfer_to_agent", "transfer_to_queue"}) {
            Handler handler = handlers.get("set contactcenter " + type);
            handlers.put("set contactcenter " + type, (session, request, answer) -> {
                handler.handle(session, request, answer);
                if (children(answer, "result").isEmpty())
                    pushStatus(agent(session.user.getAttribute("user_id")));
            });
        }
    }

    /** Answers a decrypted Do.action request. */
    synchronized String answer(GateKeeper.Session session, String xml) throws Exception {
        Document out = newDocument();
        Element data = add(out, "data", null);
        for (Element verb : children(parse(xml).getDocumentElement(), null)) {
            Element answers = add(data, verb.getTagName(), null);
            for (Element request : children(verb, null)) {
                Element answer = add(answers, request.getTagName(), null);
                if (request.hasAttribute("requestid"))
                    answer.setAttribute("requestid", request.getAttribute("requestid"));
                // A handler for the request's key ("set phone call") before one for the element ("get user").
                String name = verb.getTagName() + " " + request.getTagName();
                String kind = request.hasAttribute("key") ? request.getAttribute("key")
                        : request.hasAttribute("request_type") ? request.getAttribute("request_type") : request.getAttribute("type");
                Handler handler = handlers.getOrDefault(name + " " + kind, handlers.get(name));
                try {
                    if (handler == null)
                        error(answer, UNKNOWN_REQUEST);
                    else
                        handler.handle(session, request, answer);
                } catch (Exception e) {
                    e.printStackTrace();
                    error(answer, FATAL_ERROR);
                }
                if (!verb.getTagName().equals("get") && children(answer, "result").isEmpty())
                    add(answer, "result", null);
            }
        }
        return toString(out);
    }

    /** The seed user with this login and password, or null. */
    synchronized Element login(String login, String password) {
        for (Element user : children(root, "user"))
            if (user.getAttribute("login").equals(login) && user.getAttribute("password").equals(password))
                return user;
        return null;
    }

    /** The sign-in reply: the seed's authorization element with token, uid and logo checksum. */
    synchronized String authorization(GateKeeper.Session session) throws Exception {
        Document out = newDocument();
        Element auth = (Element) out.importNode(children(root, "authorization").get(0), true);
        out.appendChild(auth);
        auth.setAttribute("token", session.token);
        auth.setAttribute("uid", session.user.getAttribute("user_id"));
        agentCapabilities(session, auth);
        if (update != null)
            auth.setAttribute("update", update);
        List<Element> logo = children(root, "logo");
        if (!logo.isEmpty())
            auth.setAttribute("logo-md5", GateKeeper.hex(GateKeeper.digest("MD5",
                    GateKeeper.base64(logo.get(0).getAttribute("data")))).toLowerCase());
        return toString(out);
    }

    // ---- Handlers, one per request ----

    /** Details of one user, each field as an element, with permissions and groups. */
    void getUser(GateKeeper.Session session, Element request, Element answer) {
        Element user = user(request.getAttribute("user_id"));
        if (user == null) {
            error(answer, COULD_NOT_FIND_USER);
            return;
        }
        NamedNodeMap attributes = user.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr a = (Attr) attributes.item(i);
            if (PHONES.contains(a.getName()))
                add(answer, "phone_number", a.getValue()).setAttribute("type", a.getName());
            else if (!PRIVATE.contains(a.getName()) && !a.getName().equals("has_image"))
                add(answer, a.getName(), a.getValue());
        }
        // The signed-in user may do everything for themselves, nothing for others.
        for (String type : new String[] {"absence", "call_control", "absence_forward"})
            add(answer, "permission", user == session.user ? "1" : "0").setAttribute("type", type);
        Element groups = add(answer, "groups", null);
        for (Element group : children(root, "group"))
            if (list(group, "members").contains(user.getAttribute("user_id")))
                add(groups, "group", group.getAttribute("id")).setAttribute("id", group.getAttribute("id"));
    }

    /** One user's picture, or whether pictures are served at all (service_available). */
    void getUserImage(GateKeeper.Session session, Element request, Element answer) {
        if (request.hasAttribute("service_available")) {
            answer.setAttribute("service_available", "1");
            return;
        }
        Element user = user(request.getAttribute("user_id"));
        answer.setAttribute("user_id", request.getAttribute("user_id"));
        if (user == null || !user.hasAttribute("image"))
            error(answer, NO_IMAGE_FOR_USER);
        else
            answer.setAttribute("data", user.getAttribute("image"));
    }

    /** A page of users (offset, limit), the members of groups, and/or the last_update marker. */
    void getUsers(GateKeeper.Session session, Element request, Element answer) {
        if (request.hasAttribute("last_update"))
            answer.setAttribute("last_update", root.getAttribute("last_update"));
        List<Element> groups = children(request, "groups");
        if (!groups.isEmpty()) {
            getMembers(groups.get(0), answer);
        } else if (request.hasAttribute("limit")) {
            List<Element> users = children(root, "user");
            int offset = Integer.parseInt(request.getAttribute("offset"));
            int end = Math.min(users.size(), offset + Integer.parseInt(request.getAttribute("limit")));
            answer.setAttribute("total_users", Integer.toString(users.size()));
            for (int i = offset; i < end; i++) {
                Element entry = add(answer, "user", null);
                NamedNodeMap attributes = users.get(i).getAttributes();
                for (int j = 0; j < attributes.getLength(); j++)
                    if (!PRIVATE.contains(attributes.item(j).getNodeName()))
                        entry.setAttribute(attributes.item(j).getNodeName(), attributes.item(j).getNodeValue());
            }
        }
    }

    /** Members of the asked groups: user ids, nested groups (group_id) and custom groups. */
    void getMembers(Element asked, Element answer) {
        Element users = add(answer, "users", null);
        for (Element ask : children(asked, null))
            for (Element group : children(root, ask.getTagName()))
                if (group.getAttribute("id").equals(ask.getTextContent())) {
                    for (String uid : list(group, "members"))
                        add(users, "user_id", uid);
                    for (String id : list(group, "groups"))
                        add(answer, "group_id", id);
                    for (String id : list(group, "custom_groups"))
                        add(answer, "custom_group", id);
                }
    }

    /** All groups and custom groups, each with its id and name. */
    void getGroups(GateKeeper.Session session, Element request, Element answer) {
        for (Element group : children(root, null))
            if (group.getTagName().equals("group") || group.getTagName().equals("custom_group"))
                add(answer, group.getTagName(), group.getAttribute("name")).setAttribute("id", group.getAttribute("id"));
    }

    /** The company logo. */
    void getLogo(GateKeeper.Session session, Element request, Element answer) {
        List<Element> logo = children(root, "logo");
        if (logo.isEmpty())
            error(answer, NO_LOGO);
        else
            answer.setAttribute("data", logo.get(0).getAttribute("data"));
    }

    // ---- chat, GCM registration, caller id, subscriptions ----

    static final String USER_NOT_LOGGED_IN = "14";
    static final String UNAUTHORIZED = "25";

    /** Pushes to connected apps; set by GateKeeper. */
    GateKeeper gateKeeper;

    /** Chat messages (request_type messages) newer than last_update, or the own chat state. */
    void getChat(GateKeeper.Session session, Element request, Element answer) {
        String uid = session.user.getAttribute("user_id");
        if (request.getAttribute("request_type").equals("state")) {
            answer.setAttribute("state", chatState(uid).getAttribute("state"));
            return;
        } else if (!request.getAttribute("request_type").equals("messages")) {
            error(answer, UNKNOWN_REQUEST);
            return;
        }
        answer.setAttribute("timestamp", now());
        Element messages = add(answer, "messages", null);
        for (Element m : children(root, "chat_message"))
            if ((m.getAttribute("to").equals(uid) || m.getAttribute("from").equals(uid))
                    && m.getAttribute("timestamp").compareTo(request.getAttribute("last_update")) > 0)
                chatMessage(messages, m, uid);
    }

    /** Chat login (with the sign-in's user and password), a new state, or a message. */
    void setChat(GateKeeper.Session session, Element request, Element answer) throws Exception {
        Element state = chatState(session.user.getAttribute("user_id"));
        switch (request.getAttribute("request_type")) {
            case "login":
                if (!request.getAttribute("user").equals(session.login)
                        || !request.getAttribute("password").equals(session.user.getAttribute("password"))) {
                    error(answer, UNAUTHORIZED);
                    return;
                }
                break;
            case "state":
                if (state.getAttribute("state").equals("offline")) {
                    error(answer, USER_NOT_LOGGED_IN);
                    return;
                }
                break;
            case "send_message":
                Element to = null;
                for (Element user : children(root, "user"))
                    if (user.getAttribute("email").equalsIgnoreCase(request.getAttribute("contact")))
                        to = user;
                if (state.getAttribute("state").equals("offline"))
                    error(answer, USER_NOT_LOGGED_IN);
                else if (to == null)
                    error(answer, COULD_NOT_FIND_USER);
                else
                    chatMessage(answer, sendChat(session.user, to, request.getAttribute("message")), session.user.getAttribute("user_id"));
                return;
            default:
                error(answer, UNKNOWN_REQUEST);
                return;
        }
        state.setAttribute("state", request.getAttribute("state"));
        state.setAttribute("text", request.getAttribute("text"));
    }

    /** Keeps a message from one user to another and pushes it on the recipient's stream-chat. */
    synchronized Element sendChat(Element from, Element to, String text) throws Exception {
        Element m = add(root, "chat_message", text);
        m.setAttribute("from", from.getAttribute("user_id"));
        m.setAttribute("to", to.getAttribute("user_id"));
        m.setAttribute("timestamp", now());
        Document push = newDocument();
        chatMessage(add(add(push, "chat", null), "messages", null), m, to.getAttribute("user_id"));
        gateKeeper.push(to, "stream-chat " + toString(push));
        return m;
    }

    /** Adds a kept message as the user uid reads it: contact is the other side's e-mail. */
    void chatMessage(Node parent, Element m, String uid) {
        Element message = add(parent, "message", m.getTextContent());
        String other = m.getAttribute("from").equals(uid) ? m.getAttribute("to") : m.getAttribute("from");
        message.setAttribute("contact", user(other).getAttribute("email"));
        message.setAttribute("sender", user(m.getAttribute("from")).getAttribute("email"));
        message.setAttribute("timestamp", m.getAttribute("timestamp"));
    }

    /** The user's chat_state element, made (offline) on first use. */
    Element chatState(String uid) {
        for (Element state : children(root, "chat_state"))
            if (state.getAttribute("user_id").equals(uid))
                return state;
        Element state = add(root, "chat_state", null);
        state.setAttribute("user_id", uid);
        state.setAttribute("state", "offline");
        return state;
    }

    /** The time now, GMT, as message timestamps. */
    static String now() {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy MM dd HH mm ss.SSS");
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        return format.format(new java.util.Date());
    }

    /** The device's push registration id, one per user. */
    void setC2android(GateKeeper.Session session, Element request, Element answer) {
        String uid = session.user.getAttribute("user_id");
        for (Element old : children(root, "c2android"))
            if (old.getAttribute("user_id").equals(uid))
                root.removeChild(old);
        Element registration = add(root, "c2android", null);
        registration.setAttribute("user_id", uid);
        registration.setAttribute("registration_id", request.getAttribute("registration_id"));
    }

    // ---- forwards and DND, parallel ringing, huntgroups, subscriptions, line state, caller ids ----

    static final String REQUEST_COULD_NOT_BE_COMPLETED = "1";
    static final String UNKNOWN_HUNTGROUP = "12";

    // ---- own status (drawer header, own page, settings) and the update offer ----

    static final String INVALID_ITEM = "16";

    /** The URL of the update the sign-in reply offers, or null. */
    volatile String update;
    /** Entry and activity times in the seed count in minutes from here: the stand-in's start. */
    final long base = System.currentTimeMillis() / 60000 * 60000;

    /** The request's user, the signed-in one when it names none. */
    static String uid(GateKeeper.Session session, Element request) {
        return request.hasAttribute("user_id") ? request.getAttribute("user_id") : session.user.getAttribute("user_id");
    }

    /** A user's phone state (seed "phone"), made with everything off when missing. */
    Element phone(String uid) {
        for (Element phone : children(root, "phone"))
            if (phone.getAttribute("user_id").equals(uid))
                return phone;
        Element phone = add(root, "phone", null);
        phone.setAttribute("user_id", uid);
        for (String key : new String[] {"do_not_disturb", "ringsplash", "hidden_number"})
            phone.setAttribute(key, "0");
        noForward(phone);
        return phone;
    }

    /** The phone of the request's user_id, or of the signed-in user. */
    Element phone(GateKeeper.Session session, Element request) {
        String uid = request.getAttribute("user_id");
        return phone(uid.isEmpty() ? session.user.getAttribute("user_id") : uid);
    }

    /** The child element with this name, made on first use. */
    static Element child(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? add(parent, name, null) : found.get(0);
    }

    static String flag(Element element, String name) {
        return "1".equals(element.getAttribute(name)) ? "1" : "0";
    }

    void getSimultaneousRinging(GateKeeper.Session session, Element request, Element answer) {
        Element ringing = child(phone(session, request), "simultaneous_ringing");
        answer.setAttribute("key", "simultaneous_ringing");
        answer.setAttribute("active", flag(ringing, "active"));
        answer.setAttribute("ring_if_busy", flag(ringing, "ring_if_busy"));
        Element numbers = add(answer, "phone_numbers", null);
        for (Element number : children(ringing, "phone_number"))
            numbers.appendChild(answer.getOwnerDocument().importNode(number, true));
    }

    /** The numbers are replaced when the request carries them; switching off keeps them. */
    void setSimultaneousRinging(GateKeeper.Session session, Element request, Element answer) {
        Element ringing = child(phone(session, request), "simultaneous_ringing");
        ringing.setAttribute("active", flag(request, "active"));
        ringing.setAttribute("ring_if_busy", flag(request, "ring_if_busy"));
        for (Element numbers : children(request, "phone_numbers")) {
            for (Element old : children(ringing, "phone_number"))
                ringing.removeChild(old);
            for (Element number : children(numbers, "phone_number"))
                ringing.appendChild(seed.importNode(number, true));
        }
    }

    Element huntgroup(String id) {
        for (Element group : children(root, "huntgroup"))
            if (group.getAttribute("id").equals(id))
                return group;
        return null;
    }

    /** id, name, number and counts; logged_in only for the members' own view. */
    static void describeHuntgroup(Element group, String uid, Element answer) {
        for (String name : new String[] {"id", "name", "phone_number"})
            answer.setAttribute(name, group.getAttribute(name));
        answer.setAttribute("total_users", Integer.toString(list(group, "members").size()));
        answer.setAttribute("active_users", Integer.toString(list(group, "logged_in").size()));
        if (list(group, "members").contains(uid))
            answer.setAttribute("logged_in", list(group, "logged_in").contains(uid) ? "1" : "0");
    }

    /** All huntgroups, or those the user_id is a member of; whether the user is in any. */
    void getHuntgroups(GateKeeper.Session session, Element request, Element answer) {
        String uid = session.user.getAttribute("user_id");
        String resident = request.getAttribute("user_id");
        boolean member = false, loggedIn = false;
        for (Element group : children(root, "huntgroup")) {
            if (list(group, "members").contains(uid)) {
                member = true;
                loggedIn |= list(group, "logged_in").contains(uid);
            }
            if (resident.isEmpty() || list(group, "members").contains(resident))
                describeHuntgroup(group, uid, add(answer, "huntgroup", null));
        }
        answer.setAttribute("logged_in", loggedIn ? "1" : "0");
        answer.setAttribute("has_huntgroups", member ? "1" : "0");
    }

    /** One huntgroup and its members, each active when logged in. */
    void getHuntgroup(GateKeeper.Session session, Element request, Element answer) {
        Element group = huntgroup(request.getAttribute("id"));
        if (group == null) {
            error(answer, UNKNOWN_HUNTGROUP);
            return;
        }
        describeHuntgroup(group, session.user.getAttribute("user_id"), answer);
        Element users = add(answer, "users", null);
        for (String uid : list(group, "members")) {
            Element user = add(users, "user", null);
            user.setAttribute("user_id", uid);
            user.setAttribute("name", user(uid) == null ? uid : user(uid).getAttribute("name"));
            user.setAttribute("active", list(group, "logged_in").contains(uid) ? "1" : "0");
        }
    }

    /** Logs the signed-in user in or out of one huntgroup (id), or of all of theirs. */
    void setHuntgroups(GateKeeper.Session session, Element request, Element answer) {
        String uid = session.user.getAttribute("user_id");
        boolean one = request.getTagName().equals("huntgroup");
        if (one && (huntgroup(request.getAttribute("id")) == null
                || !list(huntgroup(request.getAttribute("id")), "members").contains(uid))) {
            error(answer, UNKNOWN_HUNTGROUP);
            return;
        }
        for (Element group : children(root, "huntgroup"))
            if (list(group, "members").contains(uid) && (!one || group.getAttribute("id").equals(request.getAttribute("id")))) {
                List<String> in = list(group, "logged_in");
                in.remove(uid);
                if ("1".equals(request.getAttribute("logged_in")))
                    in.add(uid);
                group.setAttribute("logged_in", String.join(" ", in));
            }
    }

    /** The signed-in user's phone or user_status subscriptions, as kept by subscribe. */
    void getSubscriptions(GateKeeper.Session session, Element request, Element answer) {
        answer.setAttribute("key", "subscriptions");
        for (Element subscription : children(root, "subscription"))
            if (subscription.getAttribute("owner").equals(session.user.getAttribute("user_id"))
                    && subscription.getAttribute("kind").equals(request.getTagName())) {
                Element copy = (Element) answer.appendChild(answer.getOwnerDocument().importNode(subscription, false));
                copy.removeAttribute("owner");
                copy.removeAttribute("kind");
            }
    }

    /**
     * Subscribes (subscribe="1") or unsubscribes the signed-in user to a phone's state
     * (phone_number) or a user's status (user_id), with type, target_status and callback_data.
     */
    void subscribe(GateKeeper.Session session, Element request, Element answer) {
        String owner = session.user.getAttribute("user_id");
        boolean phone = request.getTagName().equals("phone");
        String idName = phone ? "phone_number" : "id";
        String id = request.getAttribute(phone ? "phone_number" : "user_id");
        for (Element old : children(root, "subscription"))
            if (old.getAttribute("owner").equals(owner) && old.getAttribute("kind").equals(request.getTagName())
                    && old.getAttribute("type").equals(request.getAttribute("type")) && old.getAttribute(idName).equals(id)
                    && old.getAttribute("status").equals(request.getAttribute("target_status")))
                root.removeChild(old);
        if ("1".equals(request.getAttribute("subscribe"))) {
            Element subscription = add(root, "subscription", null);
            subscription.setAttribute("owner", owner);
            subscription.setAttribute("kind", request.getTagName());
            subscription.setAttribute("type", request.getAttribute("type"));
            subscription.setAttribute(idName, id);
            subscription.setAttribute("status", request.getAttribute("target_status"));
            subscription.setAttribute("callback_data", request.getAttribute("callback_data"));
        }
    }

    /** A phone subscription, or the signed-in user's line state (status: idle, busy, alerting). */
    void setPhone(GateKeeper.Session session, Element request, Element answer) {
        if (request.hasAttribute("subscribe"))
            subscribe(session, request, answer);
        else if (LINE_STATES.contains(request.getAttribute("status")))
            phone(session.user.getAttribute("user_id")).setAttribute("status", request.getAttribute("status"));
        else
            error(answer, request.hasAttribute("status") ? REQUEST_COULD_NOT_BE_COMPLETED : UNKNOWN_REQUEST);
    }

    static final List<String> LINE_STATES = Arrays.asList("idle", "busy", "alerting");

    /**
     * Caller id of a number (as sent, spaces taken out by the client): a colleague's or a seed
     * caller's name, company, title, city and info as key=value lines.
     */
    void getId(GateKeeper.Session session, Element request, Element answer) {
        String number = request.getAttribute("phone_number");
        Element party = party(number);
        if (party == null) {
            error(answer, COULD_NOT_FIND_USER);
            return;
        }
        StringBuilder id = new StringBuilder("number=" + number);
        for (String key : new String[] {"name", "company", "title", "city", "info"})
            if (party.hasAttribute(key))
                id.append("\n").append(key).append("=").append(party.getAttribute(key));
        answer.setAttribute("id", id.toString());
    }

    static void noForward(Element phone) {
        Element forward = add(phone, "forward", null);
        forward.setAttribute("phone", "office_broadworks");
        forward.setAttribute("type", "none");
    }

    /** DND, hidden number or forwards of a user, under the request's key. */
    void getPhoneSetting(GateKeeper.Session session, Element request, Element answer) {
        Element phone = phone(uid(session, request));
        String key = request.getAttribute("key");
        answer.setAttribute("key", key);
        if (key.equals("forwards")) {
            for (Element forward : children(phone, "forward"))
                answer.appendChild(answer.getOwnerDocument().importNode(forward, false));
        } else {
            answer.setAttribute("value", phone.getAttribute(key));
            if (key.equals("do_not_disturb"))
                answer.setAttribute("ringsplash", phone.getAttribute("ringsplash"));
        }
    }

    /** Sets DND or the hidden number, or sets or ends one forward (type none when none is left). */
    void setPhoneSetting(GateKeeper.Session session, Element request, Element answer) {
        Element phone = phone(uid(session, request));
        switch (request.getAttribute("key")) {
            case "do_not_disturb":
                phone.setAttribute("do_not_disturb", request.getAttribute("value"));
                phone.setAttribute("ringsplash", request.getAttribute("ringsplash"));
                break;
            case "hidden_number":
                phone.setAttribute("hidden_number", request.getAttribute("active"));
                break;
            default:
                for (Element forward : children(phone, "forward"))
                    if (forward.getAttribute("type").matches("none|" + request.getAttribute("type")))
                        phone.removeChild(forward);
                if (request.getAttribute("active").equals("1")) {
                    Element forward = add(phone, "forward", null);
                    forward.setAttribute("phone", "office_broadworks");
                    for (String a : new String[] {"type", "target", "ringsplash", "number_of_rings"})
                        if (request.hasAttribute(a))
                            forward.setAttribute(a, request.getAttribute(a));
                }
                if (children(phone, "forward").isEmpty())
                    noForward(phone);
        }
    }

    /** A time in minutes from base, as the server writes times (UTC). */
    String time(String minutes) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy MM dd HH mm ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(base + Long.parseLong(minutes) * 60000));
    }

    /** The activity template of the sign-in reply's config with this id, or null. */
    Element activityTemplate(String id) {
        NodeList templates = seed.getElementsByTagName("activity_templates");
        for (Element template : children(templates.item(0), "template"))
            if (template.getAttribute("template_id").equals(id))
                return template;
        return null;
    }

    /** A user's activity, as its template's status with the activity inside. */
    void getActivity(GateKeeper.Session session, Element request, Element answer) {
        answer.setAttribute("user_id", request.getAttribute("user_id"));
        for (Element activity : children(root, "activity"))
            if (activity.getAttribute("user_id").equals(request.getAttribute("user_id"))) {
                Element template = activityTemplate(activity.getAttribute("template_id"));
                answer.setAttribute("activity", template.getAttribute("status"));
                Element status = add(answer, "status", null);
                status.setAttribute("type", "activity");
                for (String a : new String[] {"template_id", "display_name", "icon"})
                    status.setAttribute(a, template.getAttribute(a));
                status.setAttribute("forward", activity.getAttribute("forward"));
                status.setAttribute("start_time", time(activity.getAttribute("start")));
                if (!activity.getAttribute("minutes").equals("0"))
                    status.setAttribute("end_time", time(Long.parseLong(activity.getAttribute("start"))
                            + Long.parseLong(activity.getAttribute("minutes")) + ""));
            }
    }

    /** Starts an activity from a template now, for duration_minutes (0: no end). */
    void setActivity(GateKeeper.Session session, Element request, Element answer) {
        if (activityTemplate(request.getAttribute("template_id")) == null) {
            error(answer, INVALID_ITEM);
            return;
        }
        removeActivity(session, request, answer);
        Element activity = add(root, "activity", null);
        activity.setAttribute("user_id", request.getAttribute("user_id"));
        activity.setAttribute("template_id", request.getAttribute("template_id"));
        activity.setAttribute("forward", request.getAttribute("forward"));
        activity.setAttribute("start", Long.toString((System.currentTimeMillis() - base) / 60000));
        activity.setAttribute("minutes", request.getAttribute("duration_minutes"));
    }

    void removeActivity(GateKeeper.Session session, Element request, Element answer) {
        for (Element activity : children(root, "activity"))
            if (activity.getAttribute("user_id").equals(request.getAttribute("user_id")))
                root.removeChild(activity);
    }

    // ---- presence, calendars, favourites, free time and meetings ----

    /** The server's date format; calendar dates are in GMT, available_time and meeting dates in their timezone. */
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy MM dd HH mm ss");
    int meetings;

    /**
     * Dates the seed's entries: day (from today), start and end (local clock) become from and to in
     * GMT; so do start and minutes counted from the stand-in's start (base).
     */
    void dateEntries() {
        for (Element entry : children(root, "entry"))
            if (entry.hasAttribute("day")) {
                LocalDate day = LocalDate.now().plusDays(Long.parseLong(entry.getAttribute("day")));
                for (String[] time : new String[][] {{"start", "from"}, {"end", "to"}})
                    entry.setAttribute(time[1], gmt(day.atTime(LocalTime.parse(entry.getAttribute(time[0])))
                            .atZone(ZoneId.systemDefault()).toInstant()));
            } else if (entry.hasAttribute("minutes")) {
                Instant start = Instant.ofEpochMilli(base + Long.parseLong(entry.getAttribute("start")) * 60000);
                entry.setAttribute("from", gmt(start));
                entry.setAttribute("to", gmt(start.plusSeconds(60 * Long.parseLong(entry.getAttribute("minutes")))));
            }
    }

    static String gmt(Instant instant) {
        return DATE.format(instant.atOffset(ZoneOffset.UTC));
    }

    static Instant instant(String gmt) {
        return LocalDateTime.parse(gmt, DATE).toInstant(ZoneOffset.UTC);
    }

    /** The element of this name with this user_id, or null. */
    Element byUser(String name, String uid) {
        for (Element e : children(root, name))
            if (e.getAttribute("user_id").equals(uid))
                return e;
        return null;
    }

    /** A user's presence from the seed's status element: unified when no type is asked, else the asked type. */
    void getUserStatus(GateKeeper.Session session, Element request, Element answer) {
        String uid = request.getAttribute("user_id");
        if (user(uid) == null) {
            error(answer, COULD_NOT_FIND_USER);
            return;
        }
        answer.setAttribute("user_id", uid);
        String type = request.hasAttribute("type") ? request.getAttribute("type") : "unified";
        Element status = byUser("status", uid);
        if (status == null)
            status = seed.createElement("status");
        if (status.hasAttribute(type))
            answer.setAttribute(type, status.getAttribute(type));
        else if (type.equals("unified"))
            answer.setAttribute(type, "offline");
        if (status.hasAttribute("text"))
            answer.setAttribute("text", status.getAttribute("text"));
    }

    /** A user's entries overlapping from-to, or the one entry asked for by id. Private calendars are denied to others. */
    void getCalendar(GateKeeper.Session session, Element request, Element answer) {
        String uid = request.getAttribute("user_id");
        if (!request.hasAttribute("entry") && user(uid) == null) {
            error(answer, COULD_NOT_FIND_USER);
            return;
        }
        if (!request.hasAttribute("entry") && byUser("private_calendar", uid) != null && user(uid) != session.user) {
            error(answer, NO_ACCESS_TO_CALENDAR);
            return;
        }
        for (Element entry : children(root, "entry")) {
            if (request.hasAttribute("entry")) {
                if (entry.getAttribute("id").equals(request.getAttribute("entry")))
                    addEntry(answer, entry, list(entry, "users").get(0));
            } else if (list(entry, "users").contains(uid)
                    && entry.getAttribute("from").compareTo(request.getAttribute("to")) < 0
                    && entry.getAttribute("to").compareTo(request.getAttribute("from")) > 0) {
                addEntry(answer, entry, uid);
            }
        }
    }

    static void addEntry(Element answer, Element entry, String uid) {
        Element e = add(answer, "entry", null);
        for (String flag : new String[] {"is_absence", "is_vacation", "is_all_day_event"})
            e.setAttribute(flag, "0");
        // An entry books the time (busy) unless it says otherwise.
        e.setAttribute("is_book_free_time", "1");
        e.setAttribute("location", "");
        NamedNodeMap attributes = entry.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
            if (!Arrays.asList("users", "day", "start", "end").contains(attributes.item(i).getNodeName()))
                e.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        e.setAttribute("user_id", uid);
    }

    /** The user's element of this name (favorites, voicemail_settings), made when missing. */
    Element ofUser(String name, String uid) {
        Element e = byUser(name, uid);
        if (e == null) {
            e = add(root, name, null);
            e.setAttribute("user_id", uid);
        }
        return e;
    }

    /** The signed-in user's favourites element, made when missing. */
    Element favorites(GateKeeper.Session session) {
        return ofUser("favorites", session.user.getAttribute("user_id"));
    }

    void getFavorites(GateKeeper.Session session, Element request, Element answer) {
        for (String uid : list(favorites(session), "members"))
            add(answer, "user_id", uid);
    }

    void setFavorites(GateKeeper.Session session, Element request, Element answer) {
        List<String> members = list(favorites(session), "members");
        String uid = request.getAttribute("user_id");
        if (user(uid) == null)
            error(answer, COULD_NOT_FIND_USER);
        else if (!members.contains(uid))
            favorites(session).setAttribute("members", String.join(" ", members) + " " + uid);
    }

    void removeFavorites(GateKeeper.Session session, Element request, Element answer) {
        List<String> members = list(favorites(session), "members");
        members.remove(request.getAttribute("user_id"));
        favorites(session).setAttribute("members", String.join(" ", members));
    }

    /**
     * The times in the period when all the users are free for at least the duration: each day (weekends only
     * when asked) within the working hours, or all day, less the excluded interval, less the users' busy entries.
     */
    void getAvailableTime(GateKeeper.Session session, Element request, Element answer) {
        ZoneId zone = ZoneId.of(request.getAttribute("timezone"));
        LocalDate first = LocalDate.parse(request.getAttribute("from_date"), DATE);
        LocalDate last = LocalDate.parse(request.getAttribute("to_date"), DATE);
        boolean allDay = request.getAttribute("search_all_day").equals("1");
        int[] minutes = new int[4];
        String[] names = {"from_minutes_in_day", "to_minutes_in_day", "exclude_from_minutes_in_day", "exclude_to_minutes_in_day"};
        for (int i = 0; i < 4; i++)
            minutes[i] = Integer.parseInt(request.getAttribute(names[i]));
        if (allDay) {
            minutes[0] = 0;
            minutes[1] = 24 * 60;
        }
        long duration = Long.parseLong(request.getAttribute("duration_minutes")) * 60;
        if (last.isBefore(first) || minutes[1] <= minutes[0]) {
            error(answer, END_COMES_BEFORE_BEGIN);
            return;
        }
        List<String> uids = new ArrayList<>();
        for (Element users : children(request, "users"))
            for (Element user : children(users, "user"))
                uids.add(user.getTextContent());
        List<Instant[]> busy = new ArrayList<>();
        for (Element entry : children(root, "entry"))
            if (!entry.getAttribute("is_book_free_time").equals("0")
                    && !java.util.Collections.disjoint(list(entry, "users"), uids))
                busy.add(new Instant[] {instant(entry.getAttribute("from")), instant(entry.getAttribute("to"))});
        busy.sort((a, b) -> a[0].compareTo(b[0]));
        Element intervals = add(answer, "intervals", null);
        for (LocalDate day = first; !day.isAfter(last); day = day.plusDays(1)) {
            if (request.getAttribute("include_weekends").equals("0") && day.getDayOfWeek().getValue() > 5)
                continue;
            List<int[]> windows = new ArrayList<>();
            if (!allDay && request.getAttribute("exclude_interval").equals("1")) {
                windows.add(new int[] {minutes[0], Math.min(minutes[1], minutes[2])});
                windows.add(new int[] {Math.max(minutes[0], minutes[3]), minutes[1]});
            } else {
                windows.add(new int[] {minutes[0], minutes[1]});
            }
            for (int[] window : windows) {
                Instant start = day.atStartOfDay(zone).plusMinutes(window[0]).toInstant();
                Instant end = day.atStartOfDay(zone).plusMinutes(window[1]).toInstant();
                for (Instant[] b : busy) {
                    if (b[0].isAfter(start))
                        addInterval(intervals, start, b[0].isBefore(end) ? b[0] : end, duration);
                    if (b[1].isAfter(start))
                        start = b[1];
                }
                addInterval(intervals, start, end, duration);
            }
        }
    }

    static void addInterval(Element intervals, Instant from, Instant to, long seconds) {
        if (to.getEpochSecond() - from.getEpochSecond() >= seconds) {
            Element interval = add(intervals, "interval", null);
            interval.setAttribute("from", gmt(from));
            interval.setAttribute("to", gmt(to));
        }
    }

    /** Stores a meeting as an entry of the organizer and the attendees, all named by e-mail. */
    void setMeeting(GateKeeper.Session session, Element request, Element answer) {
        ZoneId zone = ZoneId.of(request.getAttribute("timezone"));
        Instant from = LocalDateTime.parse(request.getAttribute("from"), DATE).atZone(zone).toInstant();
        Instant to = LocalDateTime.parse(request.getAttribute("to"), DATE).atZone(zone).toInstant();
        if (!to.isAfter(from)) {
            error(answer, END_COMES_BEFORE_BEGIN);
            return;
        }
        List<String> emails = new ArrayList<>();
        emails.add(request.getAttribute("organizer"));
        for (Element attendees : children(request, "attendees"))
            for (Element attendee : children(attendees, "attendee"))
                emails.add(attendee.getTextContent());
        List<String> uids = new ArrayList<>();
        for (String email : emails) {
            Element user = null;
            for (Element u : children(root, "user"))
                if (u.getAttribute("email").equalsIgnoreCase(email))
                    user = u;
            if (user == null) {
                error(answer, COULD_NOT_FIND_USER);
                return;
            }
            if (!uids.contains(user.getAttribute("user_id")))
                uids.add(user.getAttribute("user_id"));
        }
        Element entry = add(root, "entry", null);
        entry.setAttribute("id", "meeting" + ++meetings);
        entry.setAttribute("users", String.join(" ", uids));
        entry.setAttribute("from", gmt(from));
        entry.setAttribute("to", gmt(to));
        for (String name : new String[] {"subject", "location", "description"})
            entry.setAttribute(name, request.getAttribute(name));
    }

    /** The subjects of a user's entries as the stand-in holds them now. */
    synchronized List<String> subjects(String uid) {
        List<String> subjects = new ArrayList<>();
        for (Element entry : children(root, "entry"))
            if (list(entry, "users").contains(uid))
                subjects.add(entry.getAttribute("subject"));
        return subjects;
    }

    // ---- presence for "get user", absences (the calendar, phone state, forwards,
    // subscriptions and favourites have their own sections) ----

    int absences;

    /** The root's elements of this name that belong to the user. */
    List<Element> of(String name, String uid) {
        List<Element> list = new ArrayList<>();
        for (Element e : children(root, name))
            if (e.getAttribute("user_id").equals(uid))
                list.add(e);
        return list;
    }

    /** Copies an element into the answer without its owner. */
    static void copy(Element from, Element answer) {
        Element e = (Element) answer.appendChild(answer.getOwnerDocument().importNode(from, true));
        e.removeAttribute("user_id");
    }

    /** "get user" with the user's presence: status elements and permissions granted to every colleague. */
    void getUserWithPresence(GateKeeper.Session session, Element request, Element answer) {
        getUser(session, request, answer);
        for (Element presence : of("presence", request.getAttribute("user_id")))
            for (Element child : children(presence, null))
                copy(child, answer);
    }

    /** A new absence: a calendar entry of the user that books the time, with the categories sent. */
    void setAbsence(GateKeeper.Session session, Element request, Element answer) throws Exception {
        if (user(request.getAttribute("user_id")) == null) {
            error(answer, COULD_NOT_FIND_USER);
            return;
        }
        if (request.getAttribute("from").compareTo(request.getAttribute("to")) >= 0) {
            error(answer, "11");
            return;
        }
        Element entry = add(root, "entry", null);
        entry.setAttribute("id", "absence" + ++absences);
        for (String name : new String[] {"user_id", "subject", "from", "to"})
            entry.setAttribute(name, request.getAttribute(name));
        entry.setAttribute("users", request.getAttribute("user_id"));
        entry.setAttribute("is_absence", "1");
        entry.setAttribute("is_book_free_time", "1");
        for (Element categories : children(request, "categories")) {
            entry.appendChild(seed.importNode(categories, true));
            for (Element category : children(categories, "category"))
                if (!category.getTextContent().startsWith("absence_forward:") && !entry.hasAttribute("category"))
                    entry.setAttribute("category", categoryName(category.getTextContent()));
        }
    }

    /** A category as the entries carry it, its name from the sign-in's categories (else as sent). */
    String categoryName(String id) throws Exception {
        NodeList known = (NodeList) javax.xml.xpath.XPathFactory.newInstance().newXPath()
                .evaluate("/*/authorization/config/categories/category", seed, javax.xml.xpath.XPathConstants.NODESET);
        for (int i = 0; i < known.getLength(); i++)
            if (known.item(i).getTextContent().equals(id))
                return ((Element) known.item(i)).getAttribute("description");
        return id;
    }

    /** Removes an absence by id. */
    void removeAbsence(GateKeeper.Session session, Element request, Element answer) {
        for (Element entry : children(root, "entry"))
            if (entry.getAttribute("id").equals(request.getAttribute("id")) && entry.getAttribute("is_absence").equals("1")) {
                root.removeChild(entry);
                return;
            }
        error(answer, "16");
    }

    // ---- calls ----

    int calls;

    /**
     * A call of a user (seed "call": id, user_id, the other party's phone_number, direction,
     * state alerting, talking or on_hold), kept until it is transferred, bridged or redirected.
     */
    Element addCall(String uid, String number, String direction) {
        Element call = add(root, "call", null);
        call.setAttribute("id", "call" + ++calls);
        call.setAttribute("user_id", uid);
        call.setAttribute("phone_number", number);
        call.setAttribute("direction", direction);
        call.setAttribute("state", "alerting");
        return call;
    }

    /** The colleague with this number, or null. */
    Element userByNumber(String number) {
        for (Element user : children(root, "user"))
            for (String type : PHONES)
                if (!number.isEmpty() && number.equals(user.getAttribute(type)))
                    return user;
        return null;
    }

    /** The seed caller with this number, else the colleague with it, or null. */
    Element party(String number) {
        for (Element caller : children(root, "caller"))
            if (caller.getAttribute("number").equals(number))
                return caller;
        return userByNumber(number);
    }

    /** The server calls the number from the user's phone: an outgoing call, alerting. */
    void setPhoneCall(GateKeeper.Session session, Element request, Element answer) {
        if (request.getAttribute("phone_number").isEmpty())
            error(answer, REQUEST_COULD_NOT_BE_COMPLETED);
        else
            addCall(uid(session, request), request.getAttribute("phone_number"), "outgoing");
    }

    /** A user's calls, the other party named (name, title, user_id) when a colleague or a seed caller. */
    void getActiveCalls(GateKeeper.Session session, Element request, Element answer) {
        answer.setAttribute("key", "active_calls");
        Element list = add(answer, "calls", null);
        for (Element call : of("call", uid(session, request))) {
            Element c = add(list, "call", null);
            for (String a : new String[] {"id", "phone_number", "direction", "state"})
                c.setAttribute(a, call.getAttribute(a));
            Element party = party(call.getAttribute("phone_number"));
            if (party != null)
                for (String a : new String[] {"user_id", "name", "title"})
                    if (party.hasAttribute(a))
                        c.setAttribute(a, party.getAttribute(a));
        }
    }

    /**
     * Hands the user's talking call (else one not on hold) on to the number: to that colleague,
     * alerting, or out of the company (the call leaves the stand-in).
     */
    void setCallTransfer(GateKeeper.Session session, Element request, Element answer) {
        List<Element> own = of("call", session.user.getAttribute("user_id"));
        own.sort(java.util.Comparator.comparing((Element call) -> !call.getAttribute("state").equals("talking")));
        for (Element call : own)
            if (!call.getAttribute("state").equals("on_hold")) {
                Element to = userByNumber(request.getAttribute("phone_number"));
                if (to == null) {
                    root.removeChild(call);
                } else {
                    call.setAttribute("user_id", to.getAttribute("user_id"));
                    call.setAttribute("direction", "incoming");
                    call.setAttribute("state", "alerting");
                }
                return;
            }
        error(answer, REQUEST_COULD_NOT_BE_COMPLETED);
    }

    /** Joins the user's two calls to each other: the user leaves both. */
    void setCallBridge(GateKeeper.Session session, Element request, Element answer) {
        List<Element> own = of("call", session.user.getAttribute("user_id"));
        if (own.size() != 2) {
            error(answer, REQUEST_COULD_NOT_BE_COMPLETED);
            return;
        }
        for (Element call : own)
            root.removeChild(call);
    }

    /**
     * Redirects another user's alerting call (user_id, call_id) to redirect_to, the asker's
     * number; success is <result message="ok"/>.
     */
    void setCallRedirect(GateKeeper.Session session, Element request, Element answer) {
        for (Element call : of("call", request.getAttribute("user_id")))
            if (call.getAttribute("id").equals(request.getAttribute("call_id")) && call.getAttribute("state").equals("alerting")) {
                Element to = userByNumber(request.getAttribute("redirect_to"));
                call.setAttribute("user_id", (to == null ? session.user : to).getAttribute("user_id"));
                add(answer, "result", null).setAttribute("message", "ok");
                return;
            }
        error(answer, REQUEST_COULD_NOT_BE_COMPLETED);
    }

    // ---- voicemails and their settings ----

    static final String VOICEMAIL_DEACTIVATED = "24";
    /** The settings a user's voicemail_settings holds, as the client reads and sends them. */
    static final List<String> VOICEMAIL_SETTINGS = Arrays.asList("active", "processing_type", "transfer_phone_number",
            "notify_email_address", "delivery_email_address", "carbon_copy_email_address",
            "use_phone_message_waiting_indicator", "send_voice_message_notify_email", "send_carbon_copy_voice_message",
            "transfer_on_zero_to_phone_number", "always_redirect_to_voicemail", "busy_redirect_to_voicemail",
            "no_answer_redirect_to_voicemail", "out_of_primary_zone_redirect_to_voicemail");

    /** Where the voicemails' recordings are kept, one file each (the voicemail's file attribute). */
    final File dataFolder = java.nio.file.Files.createTempDirectory("gatekeeper").toFile();

    /** Records each seed voicemail into the data folder: duration_seconds of a 440 Hz tone as 8 kHz 8-bit WAV. */
    void recordVoicemails() throws Exception {
        dataFolder.deleteOnExit();
        for (Element voicemail : children(root, "voicemail")) {
            int samples = 8000 * Integer.parseInt(voicemail.getAttribute("duration_seconds"));
            java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                    .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                    .put("data".getBytes()).putInt(samples);
            for (int i = 0; i < samples; i++)
                wav.put((byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / 8000)));
            File file = new File(dataFolder, voicemail.getAttribute("id") + ".wav");
            java.nio.file.Files.write(file.toPath(), wav.array());
            file.deleteOnExit();
            voicemail.setAttribute("file", file.getPath());
        }
    }

    /** The user's voicemail with this id, or null. */
    Element voicemail(String uid, String id) {
        for (Element voicemail : of("voicemail", uid))
            if (voicemail.getAttribute("id").equals(id))
                return voicemail;
        return null;
    }

    /** A voicemail's attributes as the client reads them; timestamp from start, in minutes from base. */
    void describeVoicemail(Element voicemail, Element answer) {
        for (String name : new String[] {"id", "duration_seconds", "caller_name", "caller_address", "read", "urgent"})
            if (voicemail.hasAttribute(name))
                answer.setAttribute(name, voicemail.getAttribute(name));
        answer.setAttribute("timestamp", time(voicemail.getAttribute("start")));
    }

    /** The user's voicemails as a voicemail_list, or one (id) with its recording; error 24 while voicemail is off. */
    void getVoicemail(GateKeeper.Session session, Element request, Element answer) throws Exception {
        String uid = session.user.getAttribute("user_id");
        if (!ofUser("voicemail_settings", uid).getAttribute("active").equals("1")) {
            error(answer, VOICEMAIL_DEACTIVATED);
        } else if (!request.hasAttribute("id")) {
            Element list = add(answer, "voicemail_list", null);
            for (Element voicemail : of("voicemail", uid))
                describeVoicemail(voicemail, add(list, "voicemail", null));
        } else if (voicemail(uid, request.getAttribute("id")) == null) {
            error(answer, INVALID_ITEM);
        } else {
            Element voicemail = voicemail(uid, request.getAttribute("id"));
            Element media = add(answer, "voicemail", null);
            describeVoicemail(voicemail, media);
            media.setAttribute("media_type", "WAV");
            media.setAttribute("data", java.util.Base64.getEncoder().encodeToString(
                    java.nio.file.Files.readAllBytes(new File(voicemail.getAttribute("file")).toPath())));
        }
    }

    /** Marks one of the user's voicemails (id) read or unread (action). */
    void setVoicemail(GateKeeper.Session session, Element request, Element answer) {
        Element voicemail = voicemail(session.user.getAttribute("user_id"), request.getAttribute("id"));
        if (!request.getAttribute("action").matches("mark_voicemail_(un)?read"))
            error(answer, UNKNOWN_REQUEST);
        else if (voicemail == null)
            error(answer, INVALID_ITEM);
        else
            voicemail.setAttribute("read", request.getAttribute("action").equals("mark_voicemail_read") ? "1" : "0");
    }

    /** Deletes a voicemail and its recording. */
    void removeVoicemail(GateKeeper.Session session, Element request, Element answer) {
        Element voicemail = voicemail(session.user.getAttribute("user_id"), request.getAttribute("id"));
        if (voicemail == null) {
            error(answer, INVALID_ITEM);
            return;
        }
        new File(voicemail.getAttribute("file")).delete();
        root.removeChild(voicemail);
    }

    /** Every voicemail setting of the signed-in user (empty or off when never set). */
    void getVoicemailSettings(GateKeeper.Session session, Element request, Element answer) {
        Element settings = ofUser("voicemail_settings", session.user.getAttribute("user_id"));
        for (String name : VOICEMAIL_SETTINGS)
            answer.setAttribute(name, settings.getAttribute(name));
    }

    /** Keeps the settings the request carries: all of them (type all) or only active (type active). */
    void setVoicemailSettings(GateKeeper.Session session, Element request, Element answer) {
        Element settings = ofUser("voicemail_settings", session.user.getAttribute("user_id"));
        for (String name : VOICEMAIL_SETTINGS)
            if (request.hasAttribute(name))
                settings.setAttribute(name, request.getAttribute(name));
    }

    /** "get phone voicemail": how many of the user's voicemails are new or old, urgent or not. */
    void getVoicemailCounts(GateKeeper.Session session, Element request, Element answer) {
        int[] counts = new int[4];
        for (Element voicemail : of("voicemail", uid(session, request)))
            counts[(voicemail.getAttribute("read").equals("1") ? 2 : 0) + (voicemail.getAttribute("urgent").equals("1") ? 1 : 0)]++;
        answer.setAttribute("key", "voicemail");
        String[] names = {"new_messages", "new_urgent_messages", "old_messages", "old_urgent_messages"};
        for (int i = 0; i < names.length; i++)
            answer.setAttribute(names[i], Integer.toString(counts[i]));
    }

    // ---- the contact center ----

    static final String NO_QUEUES = "15";
    static final String NO_CALLBACK = "18";
    static final String UNKNOWN_QUEUE = "19";
    static final String NUMBER_REQUIRED = "20";
    static final String NO_ACTIVE_CALLS = "22";

    Element contactCenter() {
        return children(root, "contactcenter").get(0);
    }

    /** The seed agent of this user, or null: not an agent. */
    Element agent(String uid) {
        for (Element agent : children(contactCenter(), "agent"))
            if (agent.getAttribute("user_id").equals(uid))
                return agent;
        return null;
    }

    Element queue(String id) {
        for (Element queue : children(contactCenter(), "queue"))
            if (queue.getAttribute("id").equals(id))
                return queue;
        return null;
    }

    /** The calls of an agent (user id) or, for null, those waiting in the queues. */
    List<Element> calls(String agent, String state) {
        List<Element> calls = new ArrayList<>();
        for (Element call : children(contactCenter(), "call"))
            if (call.getAttribute("agent").equals(agent == null ? "" : agent) && (state == null || call.getAttribute("state").equals(state)))
                calls.add(call);
        return calls;
    }

    static boolean loggedIn(Element agent) {
        return !agent.getAttribute("state").equals("offline");
    }

    /** Idle, or busy while the agent has a call (a wrap-up or unavailable state stays). */
    void settle(Element agent) {
        if (!loggedIn(agent))
            return;
        if (!calls(agent.getAttribute("user_id"), null).isEmpty())
            agent.setAttribute("state", "busy");
        else if (agent.getAttribute("state").equals("busy"))
            agent.setAttribute("state", "idle");
    }

    /** Sign-in: the agents get the contact center capabilities of their seed agent. */
    void agentCapabilities(GateKeeper.Session session, Element authorization) {
        Element agent = agent(session.user.getAttribute("user_id"));
        if (agent != null)
            for (String capability : list(agent, "capabilities"))
                authorization.insertBefore(add(authorization, "capability", capability), authorization.getFirstChild());
    }

    /** The agent's state with its calls, follow-me, wrap-up and pending reason code or callback result. */
    void getCcState(GateKeeper.Session session, Element request, Element answer) {
        Element agent = agent(uid(session, request));
        if (agent == null)
            error(answer, NO_QUEUES);
        else
            describe(agent, answer);
    }

    void describe(Element agent, Element answer) {
        String uid = agent.getAttribute("user_id");
        if (agent.getAttribute("state").equals("wrapup") && Long.parseLong(agent.getAttribute("wrapup_until")) <= System.currentTimeMillis()) {
            agent.setAttribute("state", "idle");
            settle(agent);
        }
        answer.setAttribute("logged_in", loggedIn(agent) ? "1" : "0");
        answer.setAttribute("state", agent.getAttribute("state"));
        answer.setAttribute("work_state", agent.getAttribute("work_state"));
        answer.setAttribute("call_talking", calls(uid, "talking").isEmpty() ? "0" : "1");
        answer.setAttribute("call_on_hold", calls(uid, "on_hold").isEmpty() ? "0" : "1");
        for (String name : new String[] {"logged_in_foreign", "follow_me", "request_reason_codes", "call_reason_codes", "request_result"})
            if (agent.hasAttribute(name))
                answer.setAttribute(name, agent.getAttribute(name));
        if (agent.getAttribute("state").equals("wrapup")) {
            long left = Long.parseLong(agent.getAttribute("wrapup_until")) - System.currentTimeMillis();
            answer.setAttribute("wrapup_total", agent.getAttribute("wrapup"));
            answer.setAttribute("wrapup_remaining", Long.toString(Math.max(0, (left + 999) / 1000)));
        }
    }

    /**
     * Tells the agent's apps of a change the server made: "contactcenter state:..." and the own
     * status on stream-contactcenter.
     */
    void pushState(Element agent) throws Exception {
        pushStatus(agent);
        gateKeeper.push(user(agent.getAttribute("user_id")), "contactcenter state:" + agent.getAttribute("state"));
    }

    /** The agent's own status, as the server streams it on stream-contactcenter. */
    void pushStatus(Element agent) throws Exception {
        Document push = newDocument();
        describe(agent, add(add(push, "contactcenter", null), "status", null));
        gateKeeper.push(user(agent.getAttribute("user_id")), "stream-contactcenter " + toString(push));
    }

    /**
     * Logs the agent in (work state active, standby or inactive, kept as the client's enum names,
     * the reason and number as sent, queues to leave) or out (logged_in="0", the reason as sent).
     */
    void setCcState(GateKeeper.Session session, Element request, Element answer) {
        Element agent = agent(session.user.getAttribute("user_id"));
        if (agent == null) {
            error(answer, NO_QUEUES);
            return;
        }
        agent.removeAttribute("logged_in_foreign");
        if (request.getAttribute("logged_in").equals("0")) {
            agent.setAttribute("state", "offline");
            agent.setAttribute("work_state", "Unknown");
            agent.setAttribute("reason", request.getAttribute("reason"));
            agent.removeAttribute("follow_me");
            gateKeeper.push(session.user, "contactcenter logged_out");
            return;
        }
        String work = request.getAttribute("work_state");
        agent.setAttribute("work_state", work.substring(0, 1).toUpperCase() + work.substring(1));
        if (!loggedIn(agent) || agent.getAttribute("state").equals("wrapup"))
            agent.setAttribute("state", "idle");
        settle(agent);
        for (String name : new String[] {"reason", "phone_number"})
            if (request.hasAttribute(name))
                agent.setAttribute(name, request.getAttribute(name));
        List<String> queues = list(agent, "queues");
        for (Element unsubscribe : children(request, "unsubscribe"))
            for (Element queue : children(unsubscribe, "queue"))
                queues.remove(queue.getTextContent());
        agent.setAttribute("queues", String.join(" ", queues));
    }

    /** Standby and logout codes, and each queue's codes for its calls (one queue when asked). */
    void getReasonCodes(GateKeeper.Session session, Element request, Element answer) {
        Element cc = contactCenter();
        for (String name : new String[] {"reason_codes_standby", "reason_codes_logout"})
            if (!request.hasAttribute("queue"))
                for (Element codes : children(cc, name))
                    answer.appendChild(answer.getOwnerDocument().importNode(codes, true));
        Element queues = request.hasAttribute("queue") ? answer : add(answer, "queues", null);
        for (Element queue : children(cc, "queue"))
            if (!children(queue, "code").isEmpty() && (!request.hasAttribute("queue") || request.getAttribute("queue").equals(queue.getAttribute("id")))) {
                Element q = add(queues, "queue", null);
                q.setAttribute("name", queue.getAttribute("id"));
                q.setAttribute("reason_codes_force", queue.getAttribute("reason_codes_force"));
                q.setAttribute("reason_codes_multiple", queue.getAttribute("reason_codes_multiple"));
                for (Element code : children(queue, "code"))
                    add(q, "code", code.getTextContent());
            }
        if (request.hasAttribute("queue") && children(answer, "queue").isEmpty())
            error(answer, UNKNOWN_QUEUE);
    }

    /** The reasons not to log out now: calls talking or on hold, queues left without an agent. */
    void isLogoutSafe(GateKeeper.Session session, Element request, Element answer) {
        String uid = session.user.getAttribute("user_id");
        answer.setAttribute("owner", "1");
        if (!calls(uid, "talking").isEmpty())
            add(answer, "reason", "active_calls");
        if (!calls(uid, "on_hold").isEmpty())
            add(answer, "reason", "call_on_hold");
        for (String id : list(agent(uid), "queues")) {
            boolean other = false;
            for (Element agent : children(contactCenter(), "agent"))
                other |= agent != agent(uid) && loggedIn(agent) && list(agent, "queues").contains(id);
            if (!other && calls(null, null).stream().anyMatch(call -> call.getAttribute("queue").equals(id))) {
                add(answer, "reason", "will_abandon_queues");
                break;
            }
        }
    }

    /** Follow me: the agent's calls go to the number (error 20 without one); exit host ends it. */
    void invokeFollowMe(GateKeeper.Session session, Element request, Element answer) {
        Element agent = agent(session.user.getAttribute("user_id"));
        if (!request.hasAttribute("phone_number") || request.getAttribute("phone_number").isEmpty()) {
            error(answer, NUMBER_REQUIRED);
            return;
        }
        agent.setAttribute("follow_me", request.getAttribute("phone_number"));
        agent.removeAttribute("logged_in_foreign");
        if (!loggedIn(agent))
            agent.setAttribute("state", "idle");
    }

    /** Exit host ends follow me, and with it the agent's login there: the app is told (follow_me:inactive). */
    void invokeFollowMeExitHost(GateKeeper.Session session, Element request, Element answer) {
        Element agent = agent(session.user.getAttribute("user_id"));
        agent.removeAttribute("follow_me");
        agent.setAttribute("state", "offline");
        agent.setAttribute("work_state", "Unknown");
        gateKeeper.push(session.user, "contactcenter follow_me:inactive");
    }

    /** Hold, resume, toggle and bridge on the agent's calls; error 22 when there is none to act on. */
    void callControl(GateKeeper.Session session, Element request, Element answer) {
        String uid = session.user.getAttribute("user_id");
        List<Element> talking = calls(uid, "talking"), held = calls(uid, "on_hold");
        String type = request.getAttribute("request_type");
        List<Element> needed = type.equals("hold") ? talking : type.equals("resume") ? held : talking.isEmpty() ? talking : held;
        if (needed.isEmpty()) {
            error(answer, NO_ACTIVE_CALLS);
            return;
        }
        if (type.equals("bridge")) {
            contactCenter().removeChild(talking.get(0));
            contactCenter().removeChild(held.get(0));
        } else {
            for (Element call : talking)
                call.setAttribute("state", type.equals("resume") ? "talking" : "on_hold");
            for (Element call : held)
                if (!type.equals("hold"))
                    call.setAttribute("state", "talking");
        }
        settle(agent(uid));
    }

    /** The caller's details of the agent's calls, from the colleagues and seed callers. */
    void getCallId(GateKeeper.Session session, Element request, Element answer) {
        for (Element call : calls(session.user.getAttribute("user_id"), null)) {
            Element c = add(answer, "call", null);
            for (String name : new String[] {"id", "phone_number", "queue", "state"})
                c.setAttribute(name, call.getAttribute(name));
            Element queue = queue(call.getAttribute("queue"));
            if (queue != null) {
                c.setAttribute("queue", queue.getAttribute("name"));
                c.setAttribute("queue_color", queue.getAttribute("color"));
            }
            long started = started(call);
            c.setAttribute("call_time", gmt(Instant.ofEpochMilli(started)));
            c.setAttribute("call_duration", Long.toString((System.currentTimeMillis() - started) / 1000));
            c.setAttribute("wait_time", call.getAttribute("waited"));
            Element party = party(call.getAttribute("phone_number"));
            if (party != null)
                for (String name : new String[] {"name", "company", "title", "city", "user_id"})
                    if (party.hasAttribute(name))
                        c.setAttribute(name, party.getAttribute(name));
        }
    }

    void getCallStatistics(GateKeeper.Session session, Element request, Element answer) {
        Element agent = agent(uid(session, request));
        answer.setAttribute("calls_today", agent.getAttribute("calls_today"));
        answer.setAttribute("average_duration", agent.getAttribute("average_duration"));
    }

    /** Whether an agent is in the scope that the asking agent sees ("all", "logged_in", "same_queues" ...). */
    boolean inScope(Element asking, Element agent, String scope) {
        boolean shared = false;
        for (String queue : list(agent, "queues"))
            shared |= list(asking, "queues").contains(queue);
        return (scope.equals("all") || !scope.contains("same") || shared) && (!scope.contains("logged_in") || loggedIn(agent));
    }

    void addAgent(Element parent, Element agent) {
        Element user = add(parent, "user", null);
        user.setAttribute("user_id", agent.getAttribute("user_id"));
        user.setAttribute("name", user(agent.getAttribute("user_id")).getAttribute("name"));
        user.setAttribute("user", agent.getAttribute("user_id"));
        user.setAttribute("device_type", agent.hasAttribute("device_type") ? agent.getAttribute("device_type") : "desktop");
        user.setAttribute("state", agent.getAttribute("state"));
        user.setAttribute("work_state", agent.getAttribute("work_state"));
    }

    /** The agents in the request's scope. */
    void getCcUsers(GateKeeper.Session session, Element request, Element answer) {
        Element asking = agent(session.user.getAttribute("user_id")), users = add(answer, "users", null);
        for (Element agent : children(contactCenter(), "agent"))
            if (inScope(asking, agent, request.getAttribute("scope")))
                addAgent(users, agent);
    }

    /**
     * The queues in the scope (all; my_queues: the agent is a member; my_current_queues: and
     * subscribed), each with its subscribers, the members' states and the calls waiting, then the agents.
     */
    void getCcQueues(GateKeeper.Session session, Element request, Element answer) {
        Element asking = agent(session.user.getAttribute("user_id")), queues = add(answer, "queues", null);
        String uid = asking.getAttribute("user_id"), scope = request.getAttribute("scope");
        for (Element queue : children(contactCenter(), "queue")) {
            boolean isMember = list(queue, "members").contains(uid), subscribed = list(asking, "queues").contains(queue.getAttribute("id"));
            if (!scope.equals("all") && !isMember || scope.equals("my_current_queues") && !subscribed)
                continue;
            Element q = add(queues, "queue", null);
            for (String name : new String[] {"id", "name", "color"})
                q.setAttribute(name, queue.getAttribute(name));
            q.setAttribute("subscribed", subscribed ? "1" : "0");
            Element subscriptions = add(q, "subscriptions", null), users = add(q, "users", null);
            for (String member : list(queue, "members"))
                if (list(agent(member), "queues").contains(queue.getAttribute("id"))) {
                    Element subscription = add(subscriptions, "subscription", null);
                    subscription.setAttribute("type", "primary");
                    subscription.setAttribute("user_id", member);
                    Element user = add(users, "user", user(member).getAttribute("name"));
                    user.setAttribute("user_id", member);
                    user.setAttribute("state", agent(member).getAttribute("state"));
                    user.setAttribute("work_state", agent(member).getAttribute("work_state"));
                }
            for (Element call : calls(null, null))
                if (call.getAttribute("queue").equals(queue.getAttribute("id")))
                    add(q, "call", null).setAttribute("call_time", gmt(Instant.ofEpochMilli(started(call))));
        }
        Element users = add(answer, "users", null);
        for (Element agent : children(contactCenter(), "agent"))
            addAgent(users, agent);
    }

    /** Subscribes the agent to a queue it is a member of (subscribe="1") or unsubscribes it. */
    void subscribeQueue(GateKeeper.Session session, Element request, Element answer) {
        Element agent = agent(session.user.getAttribute("user_id")), queue = queue(request.getAttribute("id"));
        if (queue == null || !list(queue, "members").contains(agent.getAttribute("user_id"))) {
            error(answer, UNKNOWN_QUEUE);
            return;
        }
        List<String> queues = list(agent, "queues");
        queues.remove(request.getAttribute("id"));
        if (request.getAttribute("subscribe").equals("1"))
            queues.add(request.getAttribute("id"));
        agent.setAttribute("queues", String.join(" ", queues));
    }

    /** Waiting calls and agents of a queue, with the day's and month's totals (the seed's, else counted). */
    void getQueueStatistics(GateKeeper.Session session, Element request, Element answer) {
        Element queue = queue(request.getAttribute("queue"));
        if (queue == null) {
            error(answer, UNKNOWN_QUEUE);
            return;
        }
        long now = System.currentTimeMillis(), longest = 0;
        int waiting = 0;
        for (Element call : calls(null, null))
            if (call.getAttribute("queue").equals(queue.getAttribute("id"))) {
                waiting++;
                longest = Math.max(longest, (now - started(call)) / 1000);
            }
        answer.setAttribute("calls", Integer.toString(waiting));
        answer.setAttribute("longest_wait_secs", Long.toString(longest));
        answer.setAttribute("service_goal_secs", queue.getAttribute("service_goal"));
        Map<String, Element> groups = new HashMap<>();
        int idle = 0;
        for (String group : new String[] {"active_users", "standby_users", "inactive_users"})
            groups.put(group, add(answer, group, null));
        for (String member : list(queue, "members")) {
            Element agent = agent(member);
            if (!loggedIn(agent) || !list(agent, "queues").contains(queue.getAttribute("id")))
                continue;
            String work = agent.getAttribute("work_state");
            String group = work.equals("Standby") ? "standby_users" : work.startsWith("Inactive") ? "inactive_users" : "active_users";
            idle += group.equals("active_users") && agent.getAttribute("state").equals("idle") ? 1 : 0;
            add(groups.get(group), "user", user(member).getAttribute("name"));
        }
        answer.setAttribute("agents_idle", Integer.toString(idle));
        for (String group : new String[] {"active", "standby", "inactive"})
            answer.setAttribute("agents_" + group, Integer.toString(children(groups.get(group + "_users"), "user").size()));
        answer.setAttribute("standby_active", children(groups.get("standby_users"), "user").isEmpty() ? "0" : "1");
        // Totals that the seed does not give come from the queue's calls (all of today):
        // their waits, and the share within the service goal
        int total = 0, met = 0;
        long waited = 0;
        for (Element call : children(contactCenter(), "call"))
            if (call.getAttribute("queue").equals(queue.getAttribute("id"))) {
                long wait = call.getAttribute("agent").isEmpty() ? (now - started(call)) / 1000 : Long.parseLong(call.getAttribute("waited"));
                total++;
                waited += wait;
                met += wait <= Long.parseLong(queue.getAttribute("service_goal")) ? 1 : 0;
            }
        for (String name : new String[] {"calls_today", "calls_same_month"}) {
            if (!children(queue, name).isEmpty()) {
                answer.appendChild(answer.getOwnerDocument().importNode(children(queue, name).get(0), false));
                continue;
            }
            Element totals = add(answer, name, null);
            totals.setAttribute("total", Integer.toString(total));
            totals.setAttribute("average_wait_secs", Long.toString(total == 0 ? 0 : waited / total));
            totals.setAttribute("service_goal_met_percent", Integer.toString(total == 0 ? 100 : 100 * met / total));
        }
    }

    /**
     * Dials a number, a queue or an agent (a new talking call of the agent; holds the talking one
     * for hold_dial), or transfers the talking call to a number, an agent (now theirs) or a queue
     * (waiting there).
     */
    void dialTransfer(GateKeeper.Session session, Element request, Element answer) {
        String uid = session.user.getAttribute("user_id"), type = request.getAttribute("request_type");
        Element target = request.hasAttribute("user_id") ? agent(request.getAttribute("user_id")) : null;
        if (request.hasAttribute("queue") && queue(request.getAttribute("queue")) == null || request.hasAttribute("user_id") && target == null) {
            error(answer, type.endsWith("queue") ? UNKNOWN_QUEUE : COULD_NOT_FIND_USER);
            return;
        }
        List<Element> talking = calls(uid, "talking");
        if (type.startsWith("transfer")) {
            if (talking.isEmpty()) {
                error(answer, NO_ACTIVE_CALLS);
                return;
            }
            Element call = talking.get(0);
            call.setAttribute("agent", target != null ? target.getAttribute("user_id") : "");
            if (request.hasAttribute("queue"))
                call.setAttribute("queue", request.getAttribute("queue"));
            if (request.hasAttribute("phone_number")) {
                call.setAttribute("transferred_to", request.getAttribute("phone_number"));
                contactCenter().removeChild(call);
            }
            if (target != null)
                settle(target);
        } else {
            for (Element call : talking)
                call.setAttribute("state", "on_hold");
            String number = target != null ? user(target.getAttribute("user_id")).getAttribute("office_broadworks")
                    : request.hasAttribute("queue") ? request.getAttribute("queue") : request.getAttribute("phone_number");
            Element call = newCall(uid, number, request.hasAttribute("queue") ? request.getAttribute("queue") : "");
            call.setAttribute("dialed", "1");
        }
        settle(agent(uid));
    }

    /** When a call started: epoch ms, 0 for the stand-in's start. */
    long started(Element call) {
        long started = Long.parseLong(call.getAttribute("started"));
        return started == 0 ? base : started;
    }

    Element newCall(String agent, String number, String queue) {
        Element call = add(contactCenter(), "call", null);
        call.setAttribute("id", "cc" + ++calls);
        call.setAttribute("agent", agent);
        call.setAttribute("phone_number", number);
        call.setAttribute("queue", queue);
        call.setAttribute("state", agent.isEmpty() ? "waiting" : "talking");
        call.setAttribute("waited", "0");
        call.setAttribute("started", Long.toString(System.currentTimeMillis()));
        return call;
    }

    /** The codes for the call asked about are kept on the agent (space-separated), and the request ends. */
    void setCallReasonCodes(GateKeeper.Session session, Element request, Element answer) {
        Element agent = agent(session.user.getAttribute("user_id"));
        List<String> codes = new ArrayList<>();
        for (Element code : children(request, "code"))
            codes.add(code.getTextContent());
        agent.setAttribute("call_codes", String.join(",", codes));
        agent.removeAttribute("request_reason_codes");
        agent.removeAttribute("call_reason_codes");
    }

    /** The callback on offer to the agent or taken by them (neither postponed nor resolved), or null. */
    Element callback(String uid) {
        for (Element callback : children(contactCenter(), "callback"))
            if (callback.getAttribute("agent").equals(uid) && !callback.getAttribute("state").matches("postponed|resolved"))
                return callback;
        return null;
    }

    /**
     * accept: the agent takes the offered callback; call: calls its caller; postpone (result,
     * seconds) and resolve (result, reason codes) end the attempt; ping: the agent is still there.
     */
    void callbackAction(GateKeeper.Session session, Element request, Element answer) {
        String uid = session.user.getAttribute("user_id"), type = request.getAttribute("request_type").substring(9);
        Element callback = callback(uid), agent = agent(uid);
        if (callback == null) {
            error(answer, NO_CALLBACK);
            return;
        }
        if (type.equals("ping")) {
            callback.setAttribute("pings", Integer.toString(Integer.parseInt("0" + callback.getAttribute("pings")) + 1));
            return;
        }
        callback.setAttribute("state", type.equals("call") ? "calling" : type.equals("accept") ? "accepted" : type + "d");
        if (type.equals("call")) {
            newCall(uid, callback.getAttribute("caller"), callback.getAttribute("queue"));
            agent.setAttribute("request_result", callback.getAttribute("queue"));
        }
        if (request.hasAttribute("result")) {
            callback.setAttribute("result", request.getAttribute("result"));
            callback.setAttribute("postpone_seconds", request.getAttribute("postpone_seconds"));
            agent.removeAttribute("request_result");
            List<String> codes = new ArrayList<>();
            for (Element code : children(request, "code"))
                codes.add(code.getTextContent());
            for (Element codeList : children(request, "reason_codes"))
                for (Element code : children(codeList, "code"))
                    codes.add(code.getTextContent());
            callback.setAttribute("codes", String.join(",", codes));
        }
        settle(agent);
    }

    Element agentOf(String login) {
        for (Element user : children(root, "user"))
            if (user.getAttribute("login").equals(login))
                return agent(user.getAttribute("user_id"));
        return null;
    }

    /** A queue call reaches the agent, who talks to the caller now. */
    synchronized void ccCall(String login, String number, String queue) throws Exception {
        Element agent = agentOf(login);
        newCall(agent.getAttribute("user_id"), number, queue);
        settle(agent);
        pushState(agent);
    }

    /**
     * The agent's talking call ends: wrap-up for the agent's wrapup seconds, and the result of a
     * callback asked, else the codes for the call when its queue has any.
     */
    synchronized void ccHangUp(String login) throws Exception {
        Element agent = agentOf(login), call = calls(agent.getAttribute("user_id"), "talking").get(0);
        contactCenter().removeChild(call);
        agent.setAttribute("state", "wrapup");
        agent.setAttribute("wrapup_until", Long.toString(System.currentTimeMillis() + 1000 * Long.parseLong(agent.getAttribute("wrapup"))));
        pushState(agent);
        Element queue = queue(call.getAttribute("queue"));
        if (agent.hasAttribute("request_result"))
            gateKeeper.push(user(agent.getAttribute("user_id")), "contactcenter callback:request_result:" + agent.getAttribute("request_result"));
        else if (queue != null && !children(queue, "code").isEmpty()) {
            agent.setAttribute("request_reason_codes", queue.getAttribute("id"));
            agent.setAttribute("call_reason_codes", call.getAttribute("id"));
            gateKeeper.push(user(agent.getAttribute("user_id")), "contactcenter request_reason_codes:" + queue.getAttribute("id") + ":" + call.getAttribute("id"));
        }
    }

    /** A callback of the queue to the caller is offered to the agent (message: the caller left one). */
    synchronized void ccCallback(String login, String queue, String caller, boolean message) throws Exception {
        Element agent = agentOf(login), callback = add(contactCenter(), "callback", null);
        callback.setAttribute("agent", agent.getAttribute("user_id"));
        callback.setAttribute("queue", queue);
        callback.setAttribute("caller", caller);
        callback.setAttribute("state", "offered");
        gateKeeper.push(user(agent.getAttribute("user_id")), "contactcenter callback:offer:" + (message ? "1" : "0") + ":"
                + queue + ":" + queue(queue).getAttribute("name") + ":" + caller);
    }

    /** The answer to a contactcenter ping push, counted on the agent. */
    void pong(GateKeeper.Session session, Element request, Element answer) {
        Element agent = agent(session.user.getAttribute("user_id"));
        agent.setAttribute("pongs", Integer.toString(Integer.parseInt("0" + agent.getAttribute("pongs")) + 1));
    }

    // ---- entry participants, the activity in get user, entries due soon ----

    /**
     * Wraps three requests: get users with an entry lists its users (the owner first, then the
     * participants; other get users as before); get user carries the user's activity as a status
     * element (as get user_status activity describes it); get calendar first dates the entries
     * with in_seconds to start that many seconds after the request (a meeting always just ahead;
     * their start and minutes date them as the others until then).
     */
    void entryParticipantsAndActivity() {
        Handler users = handlers.get("get users");
        handlers.put("get users", (session, request, answer) -> {
            if (!request.hasAttribute("entry")) {
                users.handle(session, request, answer);
                return;
            }
            Element list = add(answer, "users", null);
            for (Element entry : children(root, "entry"))
                if (entry.getAttribute("id").equals(request.getAttribute("entry")))
                    for (String uid : list(entry, "users"))
                        add(list, "user_id", uid);
        });
        Handler user = handlers.get("get user");
        handlers.put("get user", (session, request, answer) -> {
            user.handle(session, request, answer);
            Element activity = answer.getOwnerDocument().createElement("user_status");
            getActivity(session, request, activity);
            for (Element status : children(activity, "status")) {
                status.setTextContent(activity.getAttribute("activity"));
                answer.appendChild(status);
            }
        });
        Handler calendar = handlers.get("get calendar");
        handlers.put("get calendar", (session, request, answer) -> {
            for (Element entry : children(root, "entry"))
                if (entry.hasAttribute("in_seconds")) {
                    Instant start = Instant.now().plusSeconds(Long.parseLong(entry.getAttribute("in_seconds")));
                    entry.setAttribute("from", gmt(start));
                    entry.setAttribute("to", gmt(start.plusSeconds(60 * Long.parseLong(entry.getAttribute("minutes")))));
                }
            calendar.handle(session, request, answer);
        });
    }

    // ---- Helpers ----

    Element user(String uid) {
        for (Element user : children(root, "user"))
            if (user.getAttribute("user_id").equals(uid))
                return user;
        return null;
    }

    /** A space-separated attribute as a list. */
    static List<String> list(Element element, String name) {
        List<String> list = new ArrayList<>();
        for (String s : element.getAttribute(name).split(" "))
            if (!s.isEmpty())
                list.add(s);
        return list;
    }

    static void error(Element answer, String code) {
        add(answer, "result", null).setAttribute("error_id", code);
    }

    /** The child elements with this name (any name for null). */
    static List<Element> children(Node parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (name == null || n.getNodeName().equals(name)))
                list.add((Element) n);
        return list;
    }

    /** Appends a new element, with text if not null. */
    static Element add(Node parent, String name, String text) {
        Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        Element e = doc.createElement(name);
        if (text != null)
            e.setTextContent(text);
        parent.appendChild(e);
        return e;
    }

    static Document newDocument() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    static String toString(Document doc) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(w));
        return w.toString();
    }
}
