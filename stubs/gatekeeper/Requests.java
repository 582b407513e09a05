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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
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
        // issue 8 (B6-B10)
        handlers.put("get user", this::getUserWithPresence);
        handlers.put("get calendar", this::getCalendar);
        handlers.put("get phone", this::byKey);
        handlers.put("set phone", this::byKey);
        handlers.put("get phone do_not_disturb", this::getDnd);
        handlers.put("get phone forwards", this::getForwards);
        handlers.put("set phone forward", this::setForward);
        handlers.put("set phone subscriptions", this::setPhoneSubscription);
        handlers.put("set user_status", this::setStatusSubscription);
        handlers.put("set favorites", this::setFavorite);
        handlers.put("remove favorites", this::setFavorite);
        handlers.put("set absence", this::setAbsence);
        handlers.put("remove absence", this::removeAbsence);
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

    // ---- issue 8 (B6-B10): presence, calendar, phone state, forwards, subscriptions, favourites, absences ----
    // State in the seed's root, one element per item with the user_id it belongs to: presence (status and
    // permission children; private_calendar="1"), entry, do_not_disturb, forward, favorites, subscription.

    /** The server's date format; the client sends and reads times in GMT. */
    static SimpleDateFormat gmtFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy MM dd HH mm ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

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

    /**
     * Calendar entries: one by id (entry), or a user's entries overlapping from..to. Seed entries give
     * either from/to (GMT) or day (days from today) with start/end ("HH:mm", local). A private calendar is
     * shown to nobody else (error 10, which the client reads as denied).
     */
    void getCalendar(GateKeeper.Session session, Element request, Element answer) throws Exception {
        String uid = request.getAttribute("user_id");
        for (Element presence : of("presence", uid))
            if (presence.getAttribute("private_calendar").equals("1") && !uid.equals(session.user.getAttribute("user_id"))) {
                error(answer, "10");
                return;
            }
        SimpleDateFormat format = gmtFormat();
        for (Element entry : children(root, "entry")) {
            Date[] span = span(entry);
            boolean wanted = request.hasAttribute("entry") ? entry.getAttribute("id").equals(request.getAttribute("entry"))
                    : entry.getAttribute("user_id").equals(uid) && span[0].before(format.parse(request.getAttribute("to")))
                    && span[1].after(format.parse(request.getAttribute("from")));
            if (!wanted)
                continue;
            Element out = add(answer, "entry", null);
            for (String flag : new String[] {"is_absence", "is_book_free_time", "is_vacation", "is_all_day_event"})
                out.setAttribute(flag, "0");
            NamedNodeMap attributes = entry.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++)
                if (!Arrays.asList("day", "start", "end").contains(attributes.item(i).getNodeName()))
                    out.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
            out.setAttribute("from", format.format(span[0]));
            out.setAttribute("to", format.format(span[1]));
        }
    }

    /** An entry's start and end. */
    static Date[] span(Element entry) throws Exception {
        SimpleDateFormat format = gmtFormat();
        if (entry.hasAttribute("from"))
            return new Date[] {format.parse(entry.getAttribute("from")), format.parse(entry.getAttribute("to"))};
        // Relative entries are in this machine's time, where the app runs too.
        format = new SimpleDateFormat("yyyy MM dd HH:mm");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, Integer.parseInt(entry.getAttribute("day")));
        String date = new SimpleDateFormat("yyyy MM dd").format(day.getTime());
        return new Date[] {format.parse(date + " " + entry.getAttribute("start")), format.parse(date + " " + entry.getAttribute("end"))};
    }

    /** Phone requests are told apart by their key, e.g. "get phone forwards"; a subscription has none. */
    void byKey(GateKeeper.Session session, Element request, Element answer) throws Exception {
        String key = request.hasAttribute("key") ? request.getAttribute("key") : request.hasAttribute("subscribe") ? "subscriptions" : "";
        Handler handler = handlers.get(((Element) request.getParentNode()).getTagName() + " " + request.getTagName() + " " + key);
        if (handler == null)
            error(answer, UNKNOWN_REQUEST);
        else
            handler.handle(session, request, answer);
    }

    /** A user's do-not-disturb state (value, ringsplash); off without a do_not_disturb element. */
    void getDnd(GateKeeper.Session session, Element request, Element answer) {
        List<Element> dnd = of("do_not_disturb", request.getAttribute("user_id"));
        answer.setAttribute("key", "do_not_disturb");
        answer.setAttribute("value", dnd.isEmpty() ? "0" : dnd.get(0).getAttribute("value"));
        answer.setAttribute("ringsplash", dnd.isEmpty() ? "0" : dnd.get(0).getAttribute("ringsplash"));
    }

    /** A user's active forwards (type, phone, target, ...). */
    void getForwards(GateKeeper.Session session, Element request, Element answer) {
        answer.setAttribute("key", "forwards");
        for (Element forward : of("forward", request.getAttribute("user_id")))
            copy(forward, answer);
    }

    /** Sets (active="1") or clears a forward of the user's office phone; one forward per type. */
    void setForward(GateKeeper.Session session, Element request, Element answer) {
        Element user = user(request.getAttribute("user_id"));
        if (user == null) {
            error(answer, COULD_NOT_FIND_USER);
            return;
        }
        for (Element forward : of("forward", request.getAttribute("user_id")))
            if (forward.getAttribute("type").equals(request.getAttribute("type")))
                root.removeChild(forward);
        if (!request.getAttribute("active").equals("1"))
            return;
        Element forward = add(root, "forward", null);
        forward.setAttribute("user_id", request.getAttribute("user_id"));
        forward.setAttribute("type", request.getAttribute("type"));
        forward.setAttribute("phone", user.hasAttribute("office_broadworks") ? "office_broadworks" : "office_cucm");
        forward.setAttribute("target", request.getAttribute("target"));
        for (String option : new String[] {"ringsplash", "number_of_rings"})
            if (request.hasAttribute(option))
                forward.setAttribute(option, request.getAttribute(option));
    }

    /** Subscribes (subscribe="1") or unsubscribes the signed-in user to a phone state of a number. */
    void setPhoneSubscription(GateKeeper.Session session, Element request, Element answer) {
        subscribe(session, request, "phone", "phone_number", request.getAttribute("phone_number"));
    }

    /** The same for a status of a user (user_status key="subscriptions"). */
    void setStatusSubscription(GateKeeper.Session session, Element request, Element answer) {
        subscribe(session, request, "user_status", "id", request.getAttribute("user_id"));
    }

    /** Kept as subscription elements of the subscriber, in the form "get ... subscriptions" sends. */
    void subscribe(GateKeeper.Session session, Element request, String kind, String idName, String id) {
        String subscriber = session.user.getAttribute("user_id");
        for (Element s : children(root, "subscription"))
            if (s.getAttribute("subscriber").equals(subscriber) && s.getAttribute("kind").equals(kind)
                    && s.getAttribute("type").equals(request.getAttribute("type")) && s.getAttribute(idName).equals(id)
                    && s.getAttribute("status").equals(request.getAttribute("target_status")))
                root.removeChild(s);
        if (!request.getAttribute("subscribe").equals("1"))
            return;
        Element s = add(root, "subscription", null);
        s.setAttribute("subscriber", subscriber);
        s.setAttribute("kind", kind);
        s.setAttribute("type", request.getAttribute("type"));
        s.setAttribute(idName, id);
        s.setAttribute("status", request.getAttribute("target_status"));
        s.setAttribute("callback_data", request.getAttribute("callback_data"));
    }

    /** Adds or removes a favourite of the signed-in user (favorites user_id="..." members="..."). */
    void setFavorite(GateKeeper.Session session, Element request, Element answer) {
        String uid = session.user.getAttribute("user_id");
        List<Element> found = of("favorites", uid);
        Element favorites = found.isEmpty() ? add(root, "favorites", null) : found.get(0);
        favorites.setAttribute("user_id", uid);
        List<String> members = list(favorites, "members");
        members.remove(request.getAttribute("user_id"));
        if (((Element) request.getParentNode()).getTagName().equals("set"))
            members.add(request.getAttribute("user_id"));
        favorites.setAttribute("members", String.join(" ", members));
    }

    /** A new absence: a calendar entry of the user that books the time, with the categories sent. */
    void setAbsence(GateKeeper.Session session, Element request, Element answer) throws Exception {
        if (user(request.getAttribute("user_id")) == null) {
            error(answer, COULD_NOT_FIND_USER);
            return;
        }
        if (!gmtFormat().parse(request.getAttribute("from")).before(gmtFormat().parse(request.getAttribute("to")))) {
            error(answer, "11");
            return;
        }
        Element entry = add(root, "entry", null);
        entry.setAttribute("id", "absence" + ++absences);
        for (String name : new String[] {"user_id", "subject", "from", "to"})
            entry.setAttribute(name, request.getAttribute(name));
        entry.setAttribute("is_absence", "1");
        entry.setAttribute("is_book_free_time", "1");
        for (Element categories : children(request, "categories")) {
            entry.appendChild(seed.importNode(categories, true));
            for (Element category : children(categories, "category"))
                if (!category.getTextContent().startsWith("absence_forward:") && !entry.hasAttribute("category"))
                    entry.setAttribute("category", category.getTextContent());
        }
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
