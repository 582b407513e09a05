/*
 * Part of the stand-in for the GateKeeper server (see GateKeeper.java): the in-memory state,
 * seeded from seed.xml, and the answers to the get/set/remove requests of Do.action.
 *
 * A request <action><get><user requestid="0" user_id="1001"/>...</get></action> gets the answer
 * <data><get><user requestid="0">...</user>...</get></data>: one element of the same name and
 * requestid per request element, filled by the handler registered as "get user". To add a
 * request, write one method and register it in the constructor. Errors are
 * <result error_id="N"/> inside the answer element (codes as the client's ServerError); set and
 * remove answers carry <result/> when they succeed.
 */
package gatekeeper;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.xml.sax.InputSource;

class Requests {
    static final String COULD_NOT_FIND_USER = "0";
    static final String FATAL_ERROR = "2";
    static final String UNKNOWN_REQUEST = "5";
    static final String NO_IMAGE_FOR_USER = "7";
    static final String NO_LOGO = "10";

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
        // issue 11: chat, GCM registration, caller id, subscriptions (the last two only where no
        // fuller handler of another issue is registered)
        handlers.put("get chat", this::getChat);
        handlers.put("set chat", this::setChat);
        handlers.put("set c2android", this::setC2android);
        handlers.putIfAbsent("get id", this::getId);
        handlers.putIfAbsent("set phone", this::setSubscription);
        handlers.putIfAbsent("set user_status", this::setSubscription);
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
                Handler handler = handlers.get(verb.getTagName() + " " + request.getTagName());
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

    // ---- issue 11: chat, GCM registration, caller id, subscriptions ----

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

    /** Caller id of a number: a seed user's or an outside caller_id's, as key=value lines. */
    void getId(GateKeeper.Session session, Element request, Element answer) {
        String number = request.getAttribute("phone_number");
        for (Element known : children(root, null)) {
            if (!(known.getTagName().equals("user") || known.getTagName().equals("caller_id")))
                continue;
            NamedNodeMap attributes = known.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++)
                if ((PHONES.contains(attributes.item(i).getNodeName()) || attributes.item(i).getNodeName().equals("phone_number"))
                        && attributes.item(i).getNodeValue().equals(number)) {
                    answer.setAttribute("id", "name=" + known.getAttribute("name") + "\nnumber=" + number
                            + "\ncompany=" + known.getAttribute("company") + "\ntitle=" + known.getAttribute("title")
                            + "\ncity=" + known.getAttribute("city"));
                    return;
                }
        }
        error(answer, COULD_NOT_FIND_USER);
    }

    /**
     * Phone (phone_number, target_status) and status (user_id, target_status) subscriptions:
     * subscribe="1" keeps one, "0" drops it. Other set phone/user_status requests are refused.
     */
    void setSubscription(GateKeeper.Session session, Element request, Element answer) {
        if (!request.hasAttribute("subscribe") || !request.hasAttribute("target_status")) {
            error(answer, UNKNOWN_REQUEST);
            return;
        }
        String target = request.hasAttribute("phone_number") ? request.getAttribute("phone_number") : request.getAttribute("user_id");
        for (Element old : children(root, "subscription"))
            if (old.getAttribute("user_id").equals(session.user.getAttribute("user_id")) && old.getAttribute("kind").equals(request.getTagName())
                    && old.getAttribute("type").equals(request.getAttribute("type")) && old.getAttribute("target").equals(target)
                    && old.getAttribute("target_status").equals(request.getAttribute("target_status")))
                root.removeChild(old);
        if (request.getAttribute("subscribe").equals("1")) {
            Element subscription = add(root, "subscription", null);
            subscription.setAttribute("user_id", session.user.getAttribute("user_id"));
            subscription.setAttribute("kind", request.getTagName());
            subscription.setAttribute("type", request.getAttribute("type"));
            subscription.setAttribute("target", target);
            subscription.setAttribute("target_status", request.getAttribute("target_status"));
        }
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
