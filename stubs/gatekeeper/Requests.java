/*
 * Part of the stand-in for the GateKeeper server (see GateKeeper.java): the in-memory state,
 * seeded from seed.xml, and the answers to the get/set/remove requests of Do.action.
 *
 * A request <action><get><user requestid="0" user_id="1001"/>...</get></action> gets the answer
 * <data><get><user requestid="0">...</user>...</get></data>: one element of the same name and
 * requestid per request element, filled by the handler registered as "get user". To add a
 * request, write one method and register it in the constructor; one registered as "get phone
 * do_not_disturb" answers only the requests with that key (or type) attribute. Errors are
 * <result error_id="N"/> inside the answer element (codes as the client's ServerError); set and
 * remove answers carry <result/> when they succeed.
 */
package gatekeeper;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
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
        // issue 6: the own status (drawer header, own page, settings)
        for (String key : new String[] {"do_not_disturb", "forwards", "voicemail", "hidden_number"})
            handlers.put("get phone " + key, this::getPhone);
        for (String key : new String[] {"do_not_disturb", "forward", "hidden_number"})
            handlers.put("set phone " + key, this::setPhone);
        handlers.put("get user_status activity", this::getActivity);
        handlers.put("set activity", this::setActivity);
        handlers.put("remove activity", this::removeActivity);
        handlers.put("get calendar", this::getCalendar);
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
                String name = verb.getTagName() + " " + request.getTagName();
                String kind = request.hasAttribute("key") ? request.getAttribute("key") : request.getAttribute("type");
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

    // ---- issue 6: own status (drawer header, own page, settings) and the update offer ----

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
        for (String key : new String[] {"do_not_disturb", "ringsplash", "hidden_number", "new_messages",
                "new_urgent_messages", "old_messages", "old_urgent_messages"})
            phone.setAttribute(key, "0");
        noForward(phone);
        return phone;
    }

    static void noForward(Element phone) {
        Element forward = add(phone, "forward", null);
        forward.setAttribute("phone", "office_broadworks");
        forward.setAttribute("type", "none");
    }

    /** DND, hidden number, voicemail counts or forwards of a user, under the request's key. */
    void getPhone(GateKeeper.Session session, Element request, Element answer) {
        Element phone = phone(uid(session, request));
        String key = request.getAttribute("key");
        answer.setAttribute("key", key);
        if (key.equals("forwards")) {
            for (Element forward : children(phone, "forward"))
                answer.appendChild(answer.getOwnerDocument().importNode(forward, false));
        } else if (key.equals("voicemail")) {
            for (String count : new String[] {"new_messages", "new_urgent_messages", "old_messages", "old_urgent_messages"})
                answer.setAttribute(count, phone.getAttribute(count));
        } else {
            answer.setAttribute("value", phone.getAttribute(key));
            if (key.equals("do_not_disturb"))
                answer.setAttribute("ringsplash", phone.getAttribute("ringsplash"));
        }
    }

    /** Sets DND or the hidden number, or sets or ends one forward (type none when none is left). */
    void setPhone(GateKeeper.Session session, Element request, Element answer) {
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

    /** A user's entries that overlap from..to, with their times from base. */
    void getCalendar(GateKeeper.Session session, Element request, Element answer) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy MM dd HH mm ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long from = format.parse(request.getAttribute("from")).getTime();
        long to = format.parse(request.getAttribute("to")).getTime();
        for (Element entry : children(root, "entry")) {
            long start = base + Long.parseLong(entry.getAttribute("start")) * 60000;
            long end = start + Long.parseLong(entry.getAttribute("minutes")) * 60000;
            if (!entry.getAttribute("user_id").equals(request.getAttribute("user_id")) || start >= to || end <= from)
                continue;
            Element e = (Element) answer.appendChild(answer.getOwnerDocument().importNode(entry, false));
            e.removeAttribute("start");
            e.removeAttribute("minutes");
            e.setAttribute("from", format.format(new Date(start)));
            e.setAttribute("to", format.format(new Date(end)));
            for (String flag : new String[] {"is_absence", "is_book_free_time", "is_vacation", "is_all_day_event"})
                if (!e.hasAttribute(flag))
                    e.setAttribute(flag, "0");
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
