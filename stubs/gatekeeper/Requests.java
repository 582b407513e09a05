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
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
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
        new Issue8().register();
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

    // ---- issue 8 (B11-B14): entries with their participants, activities ----

    /**
     * Entry details and participants, the calendars the sync caches, and activities. Seed entry:
     * id, users (the owner first, then the participants), day (from today, 0 if left out) with
     * start and end (local clock), or in_seconds (from each request) with minutes; the flags
     * is_absence, is_vacation, is_all_day_event are 0 and is_book_free_time (busy) 1 unless set.
     * Seed activity: user_id, template_id (the sign-in reply's activity templates), forward, start
     * (minutes from the stand-in's start) and minutes (0: until removed).
     */
    class Issue8 {
        final DateTimeFormatter wire = DateTimeFormatter.ofPattern("yyyy MM dd HH mm ss");
        final long started = System.currentTimeMillis() / 60000 * 60000;

        void register() {
            Handler users = handlers.get("get users");
            handlers.put("get users", (session, request, answer) -> {
                if (request.hasAttribute("entry"))
                    entryUsers(request, answer);
                else
                    users.handle(session, request, answer);
            });
            handlers.put("get calendar", this::calendar);
            Handler user = handlers.get("get user");
            handlers.put("get user", (session, request, answer) -> {
                user.handle(session, request, answer);
                Element activity = activity(request.getAttribute("user_id"));
                if (activity != null) {
                    Element status = add(answer, "status", null);
                    status.setTextContent(describe(activity, status));
                }
            });
            Handler status = handlers.get("get user_status");
            handlers.put("get user_status", (session, request, answer) -> {
                if (!"activity".equals(request.getAttribute("type"))) {
                    if (status == null)
                        error(answer, UNKNOWN_REQUEST);
                    else
                        status.handle(session, request, answer);
                    return;
                }
                answer.setAttribute("user_id", request.getAttribute("user_id"));
                Element activity = activity(request.getAttribute("user_id"));
                if (activity != null)
                    answer.setAttribute("activity", describe(activity, add(answer, "status", null)));
            });
            handlers.put("set activity", this::setActivity);
            handlers.put("remove activity", (session, request, answer) -> removeActivity(request.getAttribute("user_id")));
        }

        /** The owner and the participants of one entry, as users/user_id like group members. */
        void entryUsers(Element request, Element answer) {
            Element users = add(answer, "users", null);
            for (Element entry : children(root, "entry"))
                if (entry.getAttribute("id").equals(request.getAttribute("entry")))
                    for (String uid : list(entry, "users"))
                        add(users, "user_id", uid);
        }

        /** One entry by id (as its owner's), or a user's entries that overlap from - to. */
        void calendar(GateKeeper.Session session, Element request, Element answer) {
            String uid = request.getAttribute("user_id");
            for (Element entry : children(root, "entry")) {
                LocalDateTime[] time = time(entry);
                if (request.hasAttribute("entry") ? entry.getAttribute("id").equals(request.getAttribute("entry"))
                        : list(entry, "users").contains(uid)
                        && time[0].isBefore(LocalDateTime.parse(request.getAttribute("to"), wire))
                        && time[1].isAfter(LocalDateTime.parse(request.getAttribute("from"), wire))) {
                    Element e = add(answer, "entry", null);
                    for (String flag : new String[] {"is_absence", "is_vacation", "is_all_day_event"})
                        e.setAttribute(flag, "0");
                    e.setAttribute("is_book_free_time", "1");
                    e.setAttribute("location", "");
                    NamedNodeMap attributes = entry.getAttributes();
                    for (int i = 0; i < attributes.getLength(); i++)
                        if (!Arrays.asList("users", "day", "start", "end", "in_seconds", "minutes").contains(attributes.item(i).getNodeName()))
                            e.setAttribute(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
                    e.setAttribute("user_id", request.hasAttribute("entry") ? list(entry, "users").get(0) : uid);
                    e.setAttribute("from", wire.format(time[0]));
                    e.setAttribute("to", wire.format(time[1]));
                }
            }
            if (request.hasAttribute("entry") && children(answer, "entry").isEmpty())
                error(answer, "16");
        }

        /** An entry's start and end in UTC. */
        LocalDateTime[] time(Element entry) {
            ZonedDateTime start, end;
            if (entry.hasAttribute("in_seconds")) {
                start = ZonedDateTime.now().plusSeconds(Long.parseLong(entry.getAttribute("in_seconds")));
                end = start.plusMinutes(Long.parseLong(entry.getAttribute("minutes")));
            } else {
                LocalDate day = LocalDate.now().plusDays(entry.hasAttribute("day") ? Long.parseLong(entry.getAttribute("day")) : 0);
                start = day.atTime(LocalTime.parse(entry.getAttribute("start"))).atZone(ZoneId.systemDefault());
                end = day.atTime(LocalTime.parse(entry.getAttribute("end"))).atZone(ZoneId.systemDefault());
            }
            return new LocalDateTime[] {utc(start.toInstant()), utc(end.toInstant())};
        }

        LocalDateTime utc(Instant instant) {
            return LocalDateTime.ofInstant(instant, ZoneOffset.UTC).withNano(0);
        }

        /** Starts the template's activity now, for duration_minutes (0: until removed), replacing any. */
        void setActivity(GateKeeper.Session session, Element request, Element answer) {
            if (template(request.getAttribute("template_id")) == null) {
                error(answer, "16");
                return;
            }
            removeActivity(request.getAttribute("user_id"));
            Element activity = add(root, "activity", null);
            activity.setAttribute("user_id", request.getAttribute("user_id"));
            activity.setAttribute("template_id", request.getAttribute("template_id"));
            activity.setAttribute("forward", request.getAttribute("forward"));
            activity.setAttribute("start", Long.toString((System.currentTimeMillis() - started) / 60000));
            activity.setAttribute("minutes", request.getAttribute("duration_minutes"));
        }

        void removeActivity(String uid) {
            Element activity = activity(uid);
            if (activity != null)
                root.removeChild(activity);
        }

        Element activity(String uid) {
            for (Element activity : children(root, "activity"))
                if (activity.getAttribute("user_id").equals(uid))
                    return activity;
            return null;
        }

        Element template(String id) {
            for (Element template : children(seed.getElementsByTagName("activity_templates").item(0), "template"))
                if (template.getAttribute("template_id").equals(id))
                    return template;
            return null;
        }

        /** Puts the activity's template, name, icon, times and forward on a status element; returns its status. */
        String describe(Element activity, Element status) {
            Element template = template(activity.getAttribute("template_id"));
            status.setAttribute("type", "activity");
            for (String a : new String[] {"template_id", "display_name", "icon"})
                status.setAttribute(a, template.getAttribute(a));
            status.setAttribute("forward", activity.getAttribute("forward"));
            Instant start = Instant.ofEpochMilli(started + Long.parseLong(activity.getAttribute("start")) * 60000);
            status.setAttribute("start_time", wire.format(utc(start)));
            if (!activity.getAttribute("minutes").equals("0"))
                status.setAttribute("end_time", wire.format(utc(start.plusSeconds(Long.parseLong(activity.getAttribute("minutes")) * 60))));
            return template.getAttribute("status");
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
