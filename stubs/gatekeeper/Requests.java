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
        // issue 7: presence, calendars, favourites, free time and meetings
        handlers.put("get user_status", this::getUserStatus);
        handlers.put("get calendar", this::getCalendar);
        handlers.put("get favorites", this::getFavorites);
        handlers.put("set favorites", this::setFavorites);
        handlers.put("remove favorites", this::removeFavorites);
        handlers.put("get available_time", this::getAvailableTime);
        handlers.put("set meeting", this::setMeeting);
        dateEntries();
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

    // ---- issue 7: presence, calendars, favourites, free time and meetings ----

    /** The server's date format; calendar dates are in GMT, available_time and meeting dates in their timezone. */
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy MM dd HH mm ss");
    int meetings;

    /** Dates the seed's entries: day (from today), start and end (local clock) become from and to in GMT. */
    void dateEntries() {
        for (Element entry : children(root, "entry"))
            if (entry.hasAttribute("day")) {
                LocalDate day = LocalDate.now().plusDays(Long.parseLong(entry.getAttribute("day")));
                for (String[] time : new String[][] {{"start", "from"}, {"end", "to"}})
                    entry.setAttribute(time[1], gmt(day.atTime(LocalTime.parse(entry.getAttribute(time[0])))
                            .atZone(ZoneId.systemDefault()).toInstant()));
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

    /** The signed-in user's favourites element, made when missing. */
    Element favorites(GateKeeper.Session session) {
        String uid = session.user.getAttribute("user_id");
        Element favorites = byUser("favorites", uid);
        if (favorites == null) {
            favorites = add(root, "favorites", null);
            favorites.setAttribute("user_id", uid);
        }
        return favorites;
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
