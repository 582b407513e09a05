/*
 * Builds XML requests for a calendar and presence server and turns its XML replies into result
 * objects and callback calls. Each public operation puts elements such as calendar, user_status,
 * user_image, groups or favorites under a get, set or remove root, then hands the request to
 * mAuth. Sync methods block on sendRequestSynchronous and return a ResultBundle or a result type,
 * while async methods pass a request code and a private ResultHandler subclass to sendRequest.
 * Requests that ask for several things tag each element with a requestid; maps built alongside
 * link those ids back to user ids and status types so the parsers can sort the reply. The shared
 * parse helpers return null when the XML cannot be parsed, and callers turn that null into
 * GKError.PARSE_ERROR.
 */
package com.ralvatia.zymo.calendar.server;

import android.graphics.Bitmap;
import android.util.Log;

import com.annimon.stream.function.Consumer;
import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.Absence;
import com.ralvatia.zymo.calendar.data.CalendarEntry;
import com.ralvatia.zymo.calendar.data.ExtendedUser;
import com.ralvatia.zymo.calendar.data.Forward;
import com.ralvatia.zymo.calendar.data.Group;
import com.ralvatia.zymo.calendar.data.GroupResult;
import com.ralvatia.zymo.calendar.data.StatusType;
import com.ralvatia.zymo.calendar.data.UserData;
import com.ralvatia.zymo.calendar.user.activity.ZyActivity;
import com.ralvatia.zymo.calendar.xml.FavoritesParser;
import com.ralvatia.zymo.calendar.xml.GroupMemberParser;
import com.ralvatia.zymo.calendar.xml.GroupParser;
import com.ralvatia.zymo.calendar.xml.IdParser;
import com.ralvatia.zymo.calendar.xml.RichStatusParser;
import com.ralvatia.zymo.calendar.xml.SetterParser;
import com.ralvatia.zymo.calendar.xml.TimeIntervalParser;
import com.ralvatia.zymo.calendar.xml.UserDetailsParser;
import com.ralvatia.zymo.calendar.xml.UserEntryListParser;
import com.ralvatia.zymo.calendar.xml.UserIdParser;
import com.ralvatia.zymo.calendar.xml.UserImagesParser;
import com.ralvatia.zymo.calendar.xml.UserListParser;
import com.ralvatia.zymo.calendar.xml.UserStatusParser;
import com.ralvatia.zymo.data.KeyVal;
import com.ralvatia.zymo.data.TriBool;
import com.ralvatia.zymo.phoneActions.xml.VoicemailInfoParser;
import com.ralvatia.zymo.server.ResultHandler;
import com.ralvatia.zymo.xml.GateKeeperRequest;
import com.ralvatia.zymo.xml.RemoveSetResponseParser;
import com.ralvatia.zymo.xml.XmlParserHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.w3c.dom.Element;

/**
 * Implements Actions by keeping no state besides the Auth it sends through, so each call builds a
 * fresh request, and any maps that link request ids to users live only as long as that one request
 * and its handler.
 */
public class ServerActions implements Actions {

    /**
     * Request codes passed as the first argument of mAuth.sendRequest, one per async operation;
     * the sync paths use sendRequestSynchronous and take no code.
     */
    private static final int GET_ENTRIES = 10;
    private static final int ADD_ABSENCE = 11;
    private static final int DELETE_ABSENCE = 12;
    private static final int GET_MULTIPLE_USER_ENTRIES = 15;
    private static final int GET_USER_IMAGES = 16;
    private static final int GET_USER_STATUS = 17;
    private static final int GET_ALL_GROUPS = 18;
    private static final int GET_USER_DETAILS = 19;
    private static final int GET_UIDS_FROM_GROUPS = 20;
    private static final int GET_MULTIPLE_USERS_AND_ENTRIES = 21;
    private static final int GET_ENTRY_USERS = 22;
    private static final int GET_ID = 23;
    private static final int GET_AVAILABLE_TIME = 24;
    private static final int GET_OWN_STATUS = 25;
    private static final int GET_FAVORITES = 30;
    private static final int ADD_FAVORITE = 31;
    private static final int REMOVE_FAVORITE = 32;
    private static final int CREATE_MEETING = 40;
    private static final int SET_ACTIVITY = 50;
    private static final int REMOVE_ACTIVITY = 51;

    /**
     * Every request goes out through this object, which also supplies the Android context for
     * resources and the signed-in user's id used by getOwnStatusAsync.
     */
    Auth mAuth;

    /**
     * Package-private, so instances are made from inside this package; the Auth passed here is
     * used for every later call.
     */
    ServerActions(Auth auth) {
        super();
        mAuth = auth;
    }

    /**
     * Fetches one page of users and, in the same round trip, the users' last_update marker and
     * whether user images are available; offset and limit go out unchanged as the paging window.
     */
    @Override
    public GetUsersResult getUsersSync(int offset, int limit) {
        GateKeeperRequest request = new GateKeeperRequest();
        Element gete = request.createElement("get");

        // Request 0 carries the page window, e.g. offset 40 and limit 20 asks for users 40 to 59
        // of the total the parser reports.
        Element ue = request.createElement("users");
        ue.setAttribute("requestid", "0");
        ue.setAttribute("limit", Integer.toString(limit));
        ue.setAttribute("offset", Integer.toString(offset));
        gete.appendChild(ue);

        // Request 1 asks only for the last_update marker, and request 2 only for image
        // availability; these ids must stay distinct from request 0 so the parser can tell the
        // three answers apart.
        Element ue2 = request.createElement("users");
        ue2.setAttribute("last_update", "1");
        ue2.setAttribute("requestid", "1");

        Element uie = request.createElement("user_image");
        uie.setAttribute("service_available", "1");
        uie.setAttribute("requestid", "2");

        gete.appendChild(ue2);
        gete.appendChild(uie);

        request.addElement(gete);

        // Blocks the calling thread until the server answers or the send fails.
        ResultBundle resultBundle = mAuth.sendRequestSynchronous(request);

        // A transport error is passed through as is; only a reply that arrived is parsed, and any
        // failure result carries null data and a total of -1.
        if (resultBundle.error == GKError.NONE) {
            String response = (String) resultBundle.result;
            UserListParser parser = parseUsers(response);

            if (parser == null) {
                return new GetUsersResult(null, null, false, -1, GKError.PARSE_ERROR);
            } else {
                return new GetUsersResult(parser.getData(), parser.getLastUpdate(),
                        parser.areImagesAvailable(), parser.getTotalUsers(), GKError.NONE);
            }
        } else {
            return new GetUsersResult(null, null, false, -1, resultBundle.error);
        }
    }

    /**
     * Builds one users request covering every given group at once, with a fixed window of offset 0
     * and limit 20000; each group's key becomes the element text and its value the hash attribute.
     */
    private GateKeeperRequest createGetUidsRequest(List<KeyVal<String>> groups, boolean custom) {
        GateKeeperRequest request = new GateKeeperRequest();
        Element gete = request.createElement("get");

        Element ue = request.createElement("users");
        ue.setAttribute("requestid", "0");
        ue.setAttribute("limit", "20000");
        ue.setAttribute("offset", "0");

        // All groups in one call share the same kind, so the element name is picked once:
        // custom_group when custom is true, otherwise group.
        String gn = custom ? "custom_group" : "group";

        Element ge = request.createElement("groups");
        for (KeyVal<String> group : groups) {
            Element te = request.createElement(gn);
            te.setTextContent(group.getKey());
            te.setAttribute("hash", group.getVal());

            ge.appendChild(te);
        }

        ue.appendChild(ge);
        gete.appendChild(ue);
        request.addElement(gete);
        return request;
    }

    /**
     * Blocking form of getMembersAsync: sends the combined group request and parses the reply with
     * parseUserIdsFromGroup, returning the user ids, group ids, custom group ids and groups found.
     */
    @Override
    public ResultBundle<UsersFromGroupsResult> getMembersSync(List<KeyVal<String>> groups,
            boolean custom) {
        GateKeeperRequest request = createGetUidsRequest(groups, custom);

        ResultBundle result = mAuth.sendRequestSynchronous(request);

        if (result.error == GKError.NONE) {
            UsersFromGroupsResult uids = parseUserIdsFromGroup((String) result.result);

            // parseUserIdsFromGroup returns null only when the XML itself fails to parse.
            if (uids == null) {
                return new ResultBundle<>(null, GKError.PARSE_ERROR);
            }
            return new ResultBundle<>(uids, GKError.NONE);
        } else {
            return new ResultBundle<>(null, result.error);
        }
    }

    /**
     * Sends the same combined group request as getMembersSync but returns at once;
     * GetUidsResultHandler later reports either the ids or an error to the callback.
     */
    @Override
    public void getMembersAsync(List<KeyVal<String>> groups, boolean custom,
            GetMembersCallback callback, boolean slow, String physicalGroupPath) {

        GateKeeperRequest request = createGetUidsRequest(groups, custom);

        GetUidsResultHandler handler = new GetUidsResultHandler(callback);

        // Unlike most calls here, the progress text is the caller's physicalGroupPath string
        // instead of a string resource.
        mAuth.sendRequest(GET_UIDS_FROM_GROUPS, request, physicalGroupPath, handler, slow);
    }

    /**
     * Asks for one image per user id, each with its own requestid starting at 0 in list order, and
     * each capped at maxSide on its longest side; an empty list yields a get element with no
     * children.
     */
    private GateKeeperRequest createGetUserImagesRequest(List<String> uids, int maxSide) {
        GateKeeperRequest request = new GateKeeperRequest();
        Element gete = request.createElement("get");

        int counter = 0;
        for (String uid : uids) {
            Element ue = request.createElement("user_image");
            ue.setAttribute("requestid", Integer.toString(counter++));
            ue.setAttribute("user_id", uid);
            ue.setAttribute("maximum_image_side", Integer.toString(maxSide));

            gete.appendChild(ue);
        }

        request.addElement(gete);

        return request;
    }

    /**
     * Builds one users request per group, unlike createGetUidsRequest, so the reply holds a
     * separate member list for each group.
     */
    private GateKeeperRequest createGetGroupUidsRequest(List<Group> groups) {
        GateKeeperRequest request = new GateKeeperRequest();
        Element gete = request.createElement("get");

        Element ue;

        for (Group group : groups) {
            ue = request.createElement("users");
            // The requestid joins the group kind and id, e.g. a custom group with id 7 gets
            // "custom:7" and a normal one gets "normal:7", so the same id used by both kinds still
            // gives two distinct requestids.
            ue.setAttribute("requestid", group.isCustom() ? "custom:" + group.getId() :
                    "normal:" + group.getId());
            ue.setAttribute("limit", "20000");
            ue.setAttribute("offset", "0");

            Element ge = request.createElement("groups");
            Element te = request.createElement(group.isCustom() ? "custom_group" : "group");
            te.setTextContent(group.getId());
            // The hash is always sent empty here, whereas createGetUidsRequest sends the caller's
            // hash.
            te.setAttribute("hash", "");

            ge.appendChild(te);
            ue.appendChild(ge);
            gete.appendChild(ue);
        }

        request.addElement(gete);
        return request;
    }

    /**
     * Blocking fetch of members group by group; a transport error is returned as is and an
     * unparseable reply as PARSE_ERROR.
     */
    @Override
    public ResultBundle<UsersFromGroupsSpecificResult> getGroupMembersSpecificSync(List<Group> groups) {
        GateKeeperRequest request = createGetGroupUidsRequest(groups);

        ResultBundle result = mAuth.sendRequestSynchronous(request);

        if (result.error == GKError.NONE) {
            UsersFromGroupsSpecificResult uids = parseUserIdsFromGroupSpecific((String) result.result);

            if (uids == null) {
                return new ResultBundle<>(null, GKError.PARSE_ERROR);
            }
            return new ResultBundle<>(uids, GKError.NONE);
        }else{
            return new ResultBundle<>(null, result.error);
        }
    }

    /**
     * Sends the image request in the background and reports through GetUserImagesResultHandler;
     * maxSide is passed unchanged into every user_image element.
     */
    @Override
    public void getUserImagesAsync(List<String> uids, int maxSide, GetUserImagesCallback callback,
            boolean slow) {

        GateKeeperRequest request = createGetUserImagesRequest(uids, maxSide);

        uids.size();

        GetUserImagesResultHandler handler = new GetUserImagesResultHandler(callback);

        mAuth.sendRequest(GET_USER_IMAGES, request, R.string.people_loading_user_image, handler,
                slow);
    }

    /**
     * Blocking image fetch; returns the parsed list, or null both when the send fails (after
     * logging the error) and when the reply cannot be parsed, so callers cannot tell those cases
     * apart from the return value.
     */
    @Override
    public List<UserData<Bitmap>> getUserImagesSync(List<String> uids, int maxSide) {
        GateKeeperRequest request = createGetUserImagesRequest(uids, maxSide);

        ResultBundle result = mAuth.sendRequestSynchronous(request);

        if (result.error == GKError.NONE) {
            return parseImages((String) result.result);
        } else {
            Log.w("Ralvatia", "Error caught getting userimages: " + result.error);
            return null;
        }
    }

    /**
     * Creates an absence for absence.getUid() spanning getFrom to getTo, with optional categories,
     * and always sends with slow set to true.
     */
    @Override
    public void addAbsence(CreateAbsenceCallback callback, Absence absence) {
        GateKeeperRequest request = new GateKeeperRequest();
        Element set = request.createElement("set");

        Element ae = request.createElement("absence");
        ae.setAttribute("requestid", "0");

        SimpleDateFormat dateFormatter = com.ralvatia.zymo.calendar.server.Conversion.getDateFormat();

        Date start = absence.getFrom();
        Date end = absence.getTo();
        // Both ends are shifted with DateTools.toGMT before formatting, matching the fromGMT shift
        // parseEntries applies to entries read back.
        Date adjStart = DateTools.toGMT(start);
        Date adjEnd = DateTools.toGMT(end);

        String dateFrom = dateFormatter.format(adjStart.getTime());
        String dateTo = dateFormatter.format(adjEnd.getTime());
        ae.setAttribute("from", dateFrom);
        ae.setAttribute("to", dateTo);
        ae.setAttribute("subject", absence.getSubject());
        ae.setAttribute("user_id", absence.getUid());

        // getCategories must not be null; an empty list leaves out the categories element entirely
        // rather than sending an empty one.
        if (absence.getCategories().size() > 0) {
            Element cs = request.createElement("categories");
            for (String category : absence.getCategories()) {
                Element ee = request.createElement("category");
                ee.setTextContent(category);
                cs.appendChild(ee);
            }
            ae.appendChild(cs);
        }

        set.appendChild(ae);
        request.addElement(set);

        CreateAbsenceResultHandler handler = new CreateAbsenceResultHandler(callback);

        mAuth.sendRequest(ADD_ABSENCE, request, R.string.calendar_adding_absence, handler, true);
    }

    /**
     * Asks for the status of each user once per listed StatusType, with one running requestid
     * across all users, e.g. user A with [Activity, None] and user B with [Activity] gives ids 0,
     * 1 and 2.
     */
    @Override
    public void getUserStatus(List<UserData<List<StatusType>>> uids,
            GetUserStatusCallback callback, boolean slow) {

        GateKeeperRequest request = new GateKeeperRequest();
        Element gete = request.createElement("get");

        Element ue;
        int counter = 0;

        // Records which StatusType each requestid asked for, so GetUserStatusResultHandler can
        // hand the map to UserStatusParser and label each reply.
        HashMap<String, StatusType> requestTypeMap = new HashMap<>();

        for (UserData<List<StatusType>> uid : uids) {
            if (uid.getData() == null) {
                continue;
            }

            for (StatusType st : uid.getData()) {
                // The map entry is written with the counter's value before the increment on the
                // requestid line below, so key and requestid always match.
                requestTypeMap.put(Integer.toString(counter), st);

                ue = request.createElement("user_status");
                ue.setAttribute("requestid", Integer.toString(counter++));
                ue.setAttribute("user_id", uid.getUid());

                // None and Unified send no type attribute, so the server's default status is
                // requested; only the map records which of the two was meant.
                if (st != StatusType.None && st != StatusType.Unified) {
                    ue.setAttribute("type", st.toString());
                }

                gete.appendChild(ue);
            }
        }

        // Adds a last_update query with no requestid; its value reaches the callback through
        // UserStatusParser.getLastUpdate.
        Element uie = request.createElement("users");
        uie.setAttribute("last_update", "1");

        gete.appendChild(uie);

        request.addElement(gete);

        GetUserStatusResultHandler handler = new GetUserStatusResultHandler(callback,
                requestTypeMap);

        mAuth.sendRequest(GET_USER_STATUS, request, R.string.people_loading_user_status, handler,
                slow);
    }

    /**
     * Blocking fetch of all groups; on success wraps the parser's normal and custom groups in one
     * GroupResult.
     */
    @Override
    public ResultBundle<GroupResult> getAllGroupsSync() {
        GateKeeperRequest request = new GateKeeperRequest();
        Element gete = request.createElement("get");

        Element ge = request.createElement("groups");
        ge.setAttribute("requestid", Integer.toString(0));
        gete.appendChild(ge);

        request.addElement(gete);

        ResultBundle result = mAuth.sendRequestSynchronous(request);
        if (result.error == GKError.NONE) {
            GroupParser parser = parseGroups((String) result.result);

            if (parser == null) {
                return new ResultBundle<>(null, GKError.PARSE_ERROR);
            }

            return new ResultBundle<>(new GroupResult(parser.getGroups(), parser.getCustomGroups()),
                    GKError.NONE);
        } else {
            return new ResultBundle<>(null, result.error);
        }
    }

    /**
     * Sends the same single groups request as getAllGroupsSync, but in the background, reporting
     * through GetAllGroupsResultHandler.
     */
    @Override
    public void getAllGroupsAsync(GetAllGroupsCallback callback, boolean slow) {
        GateKeeperRequest request = new GateKeeperRequest();
        Element gete = request.createElement("get");

        Element ge = request.createElement("groups");
        ge.setAttribute("requestid", Integer.toString(0));
        gete.appendChild(ge);

        request.addElement(gete);

        GetAllGroupsResultHandler handler = new GetAllGroupsResultHandler(callback);
        mAuth.sendRequest(GET_ALL_GROUPS, request, R.string.fetching_data, handler, slow);
    }

    /**
     * Removes each listed absence in one request; the reply body is not checked, and
     * absenceDeleted is called whenever a reply arrives.
     */
    @Override
    public void deleteAbsence(DeleteAbsenceCallback callback, List<String> absenceIds, String uid) {
        GateKeeperRequest request = new GateKeeperRequest();
        Element remove = request.createElement("remove");

        String rs;

        // Each absence's requestid is its index in the list, e.g. ids ["x", "y"] go out with
        // requestids "0" and "1".
        for (int c = 0; c < absenceIds.size(); c++) {
            rs = absenceIds.get(c);

            Element ae = request.createElement("absence");
            ae.setAttribute("requestid", Integer.toString(c));
            ae.setAttribute("id", rs);

            remove.appendChild(ae);
        }

        Element pe = request.createElement("phone");
        pe.setAttribute("requestid", "1");
        pe.setAttribute("key", "do_not_disturb");
        pe.setAttribute("user_id", uid);

        request.addElement(remove);

        DeleteAbsenceResultHandler handler = new DeleteAbsenceResultHandler(callback);

        mAuth.sendRequest(DELETE_ABSENCE, request, R.string.calendar_removing_absence, handler,
                true);
    }

    /**
     * Appends to parent the calendar query (requestid 0) for uid between start and end, the
     * do_not_disturb (1) and forwards (2) phone queries, and with appendUser the user details
     * query (3); these fixed ids mean one call per request.
     */
    protected void appendGetEntriesRequest(GateKeeperRequest request, Element parent, String uid,
            Date start, Date end, HashMap<String, String> requestUserMap, boolean appendUser) {
        // Dates go out shifted to GMT, and parseEntries shifts returned entries back, so callers
        // work in local Date values both ways.
        Date adjStart = DateTools.toGMT(start);
        Date adjEnd = DateTools.toGMT(end);

        SimpleDateFormat dateFormatter = com.ralvatia.zymo.calendar.server.Conversion.getDateFormat();
        String dateFrom = dateFormatter.format(adjStart);
        String dateTo = dateFormatter.format(adjEnd);

        // Only the calendar request is entered in the map, so only its id can be turned back into
        // a user id when it is denied.
        requestUserMap.put("0", uid);

        Element cie = request.createElement("calendar");
        cie.setAttribute("requestid", Integer.toString(0));
        cie.setAttribute("from", dateFrom);
        cie.setAttribute("to", dateTo);
        cie.setAttribute("user_id", uid);

        parent.appendChild(cie);

        Element pe = request.createElement("phone");
        pe.setAttribute("requestid", "1");
        pe.setAttribute("key", "do_not_disturb");
        pe.setAttribute("user_id", uid);

        Element pe2 = request.createElement("phone");
        pe2.setAttribute("key", "forwards");
        pe2.setAttribute("user_id", uid);
        pe2.setAttribute("requestid", "2");

        parent.appendChild(pe);
        parent.appendChild(pe2);

        // getOwnStatusAsync passes false, as it needs the user's entries, do-not-disturb state and
        // forwards but not the profile.
        if (appendUser) {
            Element ue = request.createElement("user");
            ue.setAttribute("requestid", "3");
            ue.setAttribute("user_id", uid);

            parent.appendChild(ue);
        }
    }

    /**
     * Fetches one user's entries, do-not-disturb state, forwards and profile in one request and
     * reports through GetEntriesResultHandler.
     */
    @Override
    public void getUserAndEntriesAsync(GetEntriesCallback callback, String uid, Date start, Date
            end, boolean slow) {

        HashMap<String, String> requestUserMap = new HashMap<>();

        GateKeeperRequest request = new GateKeeperRequest();
        Element gete = request.createElement("get");

        appendGetEntriesRequest(request, gete, uid, start, end, requestUserMap, true);

        request.addElement(gete);

        GetEntriesResultHandler handler = new GetEntriesResultHandler(callback, requestUserMap);

        mAuth.sendRequest(GET_ENTRIES, request, R.string.fetching_data, handler, slow);
    }

    /**
     * Blocking form of getUserAndEntriesAsync; every failure result has null user, entries and dnd
     * state, the error, and an empty missing-entries list.
     */
    @Override
    public EntryResult getUserAndEntriesSync(String uid, Date start, Date end) {

        HashMap<String, String> requestUserMap = new HashMap<>();

        GateKeeperRequest request = new GateKeeperRequest();
        Element gete = request.createElement("get");

        appendGetEntriesRequest(request, gete, uid, start, end, requestUserMap, true);

        request.addElement(gete);

        ResultBundle result = mAuth.sendRequestSynchronous(request);

        // A transport error stops here before any parsing.
        if (result.error != GKError.NONE) {
            return new EntryResult(null, null, null, result.error, new ArrayList<String>(), false);
        }

        // The map filled by appendGetEntriesRequest lets parseEntries report a denied calendar
        // request as the uid it was for.
        EntryResult entries = parseEntries((String) result.result, requestUserMap);
        if (entries == null) {
            return new EntryResult(null, null, null, GKError.PARSE_ERROR, new ArrayList<String>(),
                    false);
        }

        return entries;
    }

    /**
     * Fills both maps while building the request: for each user, one user_status element per
     * wanted StatusType followed by one calendar element, all numbered by a single running
     * counter.
     */
    private GateKeeperRequest createGetMultipleUsersAndEntriesRequest(
            HashMap<String, String> requestUserMap,
            HashMap<String, StatusType> requestTypeMap,
            List<UserData<List<StatusType>>> uids, Date start, Date end) {

        GateKeeperRequest request = new GateKeeperRequest();
        Element gete = request.createElement("get");

        Date adjStart = DateTools.toGMT(start);
        Date adjEnd = DateTools.toGMT(end);

        SimpleDateFormat dateFormatter = com.ralvatia.zymo.calendar.server.Conversion.getDateFormat();
        String dateFrom = dateFormatter.format(adjStart);
        String dateTo = dateFormatter.format(adjEnd);

        // Example: user A with [Activity, None] and user B with null data gives ids 0 and 1 for
        // A's two statuses, 2 for A's calendar and 3 for B's calendar; requestUserMap holds 0, 1,
        // 2 to A and 3 to B, requestTypeMap holds 0 to Activity and 1 to None.
        int counter = 0;
        for (UserData<List<StatusType>> user : uids) {
            String uid = user.getUid();

            // Written before the status loop, so the first status id of this user already maps to
            // the uid; a user with null data skips the loop and only gets a calendar request.
            requestUserMap.put(Integer.toString(counter), uid);

            if (user.getData() != null) {
                for (StatusType st : user.getData()) {
                    requestTypeMap.put(Integer.toString(counter), st);

                    Element ue = request.createElement("user_status");
                    ue.setAttribute("requestid", Integer.toString(counter++));
                    ue.setAttribute("user_id", uid);
                    if (st != StatusType.None && st != StatusType.Unified) {
                        ue.setAttribute("type", st.toString());
                    }

                    gete.appendChild(ue);
                }
            }

            // The counter now points at the calendar id for this user, so this put links that id
            // to the same uid.
            requestUserMap.put(Integer.toString(counter), uid);

            Element cie = request.createElement("calendar");
            cie.setAttribute("requestid", Integer.toString(counter++));
            cie.setAttribute("from", dateFrom);
            cie.setAttribute("to", dateTo);
            cie.setAttribute("user_id", uid);

            gete.appendChild(cie);
        }

        request.addElement(gete);
        return request;
    }

    /**
     * Blocking form of getMultipleUsersAndEntriesAsync; a transport error and an unparseable reply
     * both return a RichStatusResult carrying only the error.
     */
    @Override
    public RichStatusResult getMultipleUsersAndEntriesSync(List<UserData<List<StatusType>>> uids,
            Date start, Date end) {

        HashMap<String, String> requestUserMap = new HashMap<>();
        HashMap<String, StatusType> requestTypeMap = new HashMap<>();

        GateKeeperRequest request = createGetMultipleUsersAndEntriesRequest(requestUserMap,
                requestTypeMap, uids, start, end);

        ResultBundle result = mAuth.sendRequestSynchronous(request);

        if (result.error != GKError.NONE) {
            return new RichStatusResult(result.error);
        }

        RichStatusResult status = parseRichStatus((String) result.result, requestUserMap,
                requestTypeMap);
        if (status == null) {
            return new RichStatusResult(GKError.PARSE_ERROR);
        }

        return status;
    }

    /**
     * Builds the combined status and calendar request, and hands the same two maps to the handler
     * so RichStatusParser can label each reply by user and status type.
     */
    @Override
    public void getMultipleUsersAndEntriesAsync(List<UserData<List<StatusType>>> uids, Date start,
            Date end, GetMultipleUsersAndEntriesCallback callback, boolean slow) {

        HashMap<String, String> requestUserMap = new HashMap<>();
        HashMap<String, StatusType> requestTypeMap = new HashMap<>();

        GateKeeperRequest request = createGetMultipleUsersAndEntriesRequest(requestUserMap,
                requestTypeMap, uids, start, end);

        GetMultipleUsersAndEntriesResultHandler handler = new
                GetMultipleUsersAndEntriesResultHandler(
                callback, requestUserMap, requestTypeMap);

        mAuth.sendRequest(GET_MULTIPLE_USERS_AND_ENTRIES, request, R.string.fetching_data, handler,
                slow);
    }

    /**
     * Asks for full details of each user, one user element per id with requestids 0, 1, 2 in list
     * order.
     */
    @Override
    public ResultBundle<List<ExtendedUser>> getUserDetailsSync(List<String> uids) {
        GateKeeperRequest request = new GateKeeperRequest();
        Element gete = request.createElement("get");

        int c = 0;
        Element ue;
        for (String uid : uids) {
            ue = request.createElement("user");
            ue.setAttribute("requestid", Integer.toString(c++));
            ue.setAttribute("user_id", uid);

            gete.appendChild(ue);
        }

        request.addElement(gete);

        ResultBundle result = mAuth.sendRequestSynchronous(request);

        // A transport error returns at once; from here on, PARSE_ERROR covers both XML that fails
        // to parse and a parser that yields no data.
        if (result.error != GKError.NONE) {
            return new ResultBundle<>(null, result.error);
        }

        UserDetailsParser parser = parseUserDetails((String) result.result);
        if (parser == null) {
            return new ResultBundle<>(null, GKError.PARSE_ERROR);
        }
        List<ExtendedUser> details = parser.getData();
        if (details == null) {
            return new ResultBundle<>(null, GKError.PARSE_ERROR);
        }

        return new ResultBundle<>(details, GKError.NONE);
    }

    /**
     * Asks for the users attached to a calendar entry (request 0) and the entry itself (request 1)
     * in one call, handled by GetEntryUsersResultHandler.
     */
    @Override
    public void getEntryAndUsersAsync(GetEntryAndUsersCallback callback, String entry, boolean slow) {

        GateKeeperRequest request = new GateKeeperRequest();
        Element gete = request.createElement("get");

        // The device's language code, e.g. "en", is sent with the calendar request.
        String lang = Locale.getDefault().getLanguage();

        Element ue = request.createElement("users");
        ue.setAttribute("requestid", "0");
        ue.setAttribute("entry", entry);

        gete.appendChild(ue);

        Element cae = request.createElement("calendar");
        cae.setAttribute("requestid", "1");
        cae.setAttribute("entry", entry);
        cae.setAttribute("language", lang);

        gete.appendChild(cae);

        request.addElement(gete);

        GetEntryUsersResultHandler handler = new GetEntryUsersResultHandler(callback);

        mAuth.sendRequest(GET_ENTRY_USERS, request, R.string.loading, handler, slow);
    }

    /**
     * Fetches one user's details and, when getPicture is true, the user's image in the same
     * request; cancellable picks between sendRequest and sendRequestNoAbort.
     */
    @Override
    public void getUserDetailsAndPictureAsync(GetUserDetailsAndPictureCallback callback, String uid,
            boolean getPicture, boolean slow, boolean cancellable) {

        GateKeeperRequest request = new GateKeeperRequest();
        Element gete = request.createElement("get");

        Element ce = request.createElement("user");
        ce.setAttribute("requestid", "0");
        ce.setAttribute("user_id", uid);

        gete.appendChild(ce);

        if (getPicture) {
            Element ke = request.createElement("user_image");
            ke.setAttribute("requestid", "1");
            ke.setAttribute("user_id", uid);
            // The side limit comes from the largeOwnPictureSize dimension in pixels, cut to an
            // int, so a 120.5 pixel dimension sends "120".
            ke.setAttribute("maximum_image_side", Integer.toString((int)mAuth.getContext()
                    .getResources().getDimension(R.dimen.largeOwnPictureSize)));

            gete.appendChild(ke);
        }

        request.addElement(gete);

        GetUserDetailsAndPictureResultHandler handler = new
                GetUserDetailsAndPictureResultHandler(callback);

        if (cancellable) {
            mAuth.sendRequest(GET_USER_DETAILS, request, R.string.contacting_server, handler, slow);
        } else {
            mAuth.sendRequestNoAbort(GET_USER_DETAILS, request, R.string.contacting_server, handler,
                    slow);
        }
    }

    /**
     * Builds one calendar request per user id over the same GMT-shifted window, with the list
     * index as requestid and the same index mapped to the uid.
     */
    GateKeeperRequest createGetMultipleUserEntriesRequest(List<String> uids, Date start, Date end,
            HashMap<String, String> requestUserMap) {
        GateKeeperRequest request = new GateKeeperRequest();
        Element gete = request.createElement("get");

        Date adjStart = DateTools.toGMT(start);
        Date adjEnd = DateTools.toGMT(end);

        SimpleDateFormat dateFormatter = com.ralvatia.zymo.calendar.server.Conversion.getDateFormat();
        String dateFrom = dateFormatter.format(adjStart);
        String dateTo = dateFormatter.format(adjEnd);

        // Example: uids [A, B] give requestids "0" for A and "1" for B, and the map {"0": A, "1":
        // B}.
        for (int counter = 0; counter < uids.size(); counter++) {
            String rv = Integer.toString(counter);
            String uid = uids.get(counter);

            requestUserMap.put(rv, uid);

            Element cie = request.createElement("calendar");
            cie.setAttribute("requestid", Integer.toString(counter));
            cie.setAttribute("from", dateFrom);
            cie.setAttribute("to", dateTo);
            cie.setAttribute("user_id", uid);

            gete.appendChild(cie);
        }

        request.addElement(gete);
        return request;
    }

    /**
     * Blocking form of getMultipleUserEntries; failures give an EntryResult with null data, the
     * error and an empty missing list.
     */
    @Override
    public EntryResult getMultipleUserEntriesSync(List<String> uids, Date start, Date end) {

        HashMap<String, String> requestUserMap = new HashMap<>();

        GateKeeperRequest request = createGetMultipleUserEntriesRequest(uids, start, end,
                requestUserMap);

        ResultBundle result = mAuth.sendRequestSynchronous(request);

        if (result.error != GKError.NONE) {
            return new EntryResult(null, null, null, result.error, new ArrayList<String>(), false);
        }

        EntryResult eRes = parseEntries((String) result.result, requestUserMap);
        if (eRes == null) {
            return new EntryResult(null, null, null, GKError.PARSE_ERROR, new ArrayList<String>(),
                    false);
        }

        return eRes;
    }

    /**
     * Sends the per-user calendar request in the background; the handler gets the request-to-user
     * map for parseEntries.
     */
    @Override
    public void getMultipleUserEntries(GetMultipleUserEntriesCallback callback,
                                       List<String> uids, Date start, Date end, boolean slow) {

        HashMap<String, String> requestUserMap = new HashMap<>();

        GateKeeperRequest request = createGetMultipleUserEntriesRequest(uids, start, end,
                requestUserMap);

        GetMultipleUserEntriesResultHandler handler = new GetMultipleUserEntriesResultHandler(
                callback, requestUserMap);

        mAuth.sendRequest(GET_MULTIPLE_USER_ENTRIES, request,
                R.string.people_retrieving_calendar_entries, handler, slow);
    }

    /**
     * Looks up an id for a phone number; the number must not be null.
     */
    @Override
    public void getId(GetIdCallback callback, String number, boolean slow) {
        // Spaces are removed before sending, e.g. "12 34 56" becomes "123456"; other characters
        // such as dashes or a plus sign are kept.
        number = number.replace(" ", "");

        GateKeeperRequest request = new GateKeeperRequest();
        Element gete = request.createElement("get");

        Element ie = request.createElement("id");
        ie.setAttribute("requestid", "0");
        ie.setAttribute("phone_number", number);
        gete.appendChild(ie);

        request.addElement(gete);

        GetIdResultHandler handler = new GetIdResultHandler(callback);

        mAuth.sendRequest(GET_ID, request, R.string.looking_up, handler, slow);
    }

    /**
     * Asks the server for free slots of durationMinutes shared by all given users between the from
     * and to dates, with options to search all day, include weekends and leave out a daily window.
     */
    @Override
    public void getAvailableTime(GetAvailableTimeCallback callback, List<String> uids,
            Date fromDate, int fromMinutes, Date toDate, int toMinutes, boolean searchAllDay,
            boolean includeWeekend, boolean excludeInterval, int fromMinutesInDay,
            int toMinutesInDay, int durationMinutes, boolean slow) {
        GateKeeperRequest request = new GateKeeperRequest();
        Element gete = request.createElement("get");

        SimpleDateFormat dateFormatter = com.ralvatia.zymo.calendar.server.Conversion.getDateFormat();

        Element ae = request.createElement("available_time");
        ae.setAttribute("requestid", "0");
        // Dates here are not shifted with DateTools.toGMT; the device time zone id is sent instead
        // so the server can read the dates and minute offsets in local time.
        ae.setAttribute("timezone", TimeZone.getDefault().getID());
        ae.setAttribute("from_date", dateFormatter.format(fromDate));
        ae.setAttribute("from_minutes_in_day", Integer.toString(fromMinutes));
        ae.setAttribute("to_date", dateFormatter.format(toDate));
        ae.setAttribute("to_minutes_in_day", Integer.toString(toMinutes));
        ae.setAttribute("search_all_day", searchAllDay ? "1" : "0");
        ae.setAttribute("include_weekends", includeWeekend ? "1" : "0");
        ae.setAttribute("exclude_interval", excludeInterval ? "1" : "0");
        ae.setAttribute("exclude_from_minutes_in_day", Integer.toString(fromMinutesInDay));
        ae.setAttribute("exclude_to_minutes_in_day", Integer.toString(toMinutesInDay));
        ae.setAttribute("duration_minutes", Integer.toString(durationMinutes));

        // User ids go inside a users element as text of child user elements, not as attributes,
        // and carry no requestid.
        Element ue = request.createElement("users");
        Element ne;
        for (String uid : uids) {
            ne = request.createElement("user");
            ne.setTextContent(uid);
            ue.appendChild(ne);
        }

        ae.appendChild(ue);
        gete.appendChild(ae);

        request.addElement(gete);

        GetAvailableTimeHandler handler = new GetAvailableTimeHandler(callback);

        mAuth.sendRequest(GET_AVAILABLE_TIME, request, R.string.find_available_time_searching,
                handler, slow);
    }

    /**
     * Requests the signed-in user's favorites list; the reply is read by FavoritesParser in
     * GetFavoritesHandler.
     */
    @Override
    public void getFavorites(GetFavoritesCallback callback, boolean slow) {
        GateKeeperRequest request = new GateKeeperRequest();
        Element gete = request.createElement("get");

        Element se = request.createElement("favorites");
        se.setAttribute("requestid", "0");

        gete.appendChild(se);
        request.addElement(gete);

        GetFavoritesHandler handler = new GetFavoritesHandler(callback);

        mAuth.sendRequest(GET_FAVORITES, request, R.string.favorites_updating, handler, slow);
    }

    /**
     * Adds uid to favorites with a set request; success is confirmed only after SetterParser finds
     * no error in the reply.
     */
    @Override
    public void addFavorite(AddFavoriteCallback callback, String uid, boolean slow) {
        GateKeeperRequest request = new GateKeeperRequest();

        Element sete = request.createElement("set");

        Element ae = request.createElement("favorites");
        ae.setAttribute("user_id", uid);
        ae.setAttribute("requestid", "0");

        sete.appendChild(ae);
        request.addElement(sete);

        AddFavoriteHandler handler = new AddFavoriteHandler(callback);

        mAuth.sendRequest(ADD_FAVORITE, request, R.string.favorites_adding, handler, slow);
    }

    /**
     * Removes uid from favorites with a remove request checked by RemoveSetResponseParser.
     */
    @Override
    public void removeFavorite(RemoveFavoriteCallback callback, String uid, boolean slow) {
        GateKeeperRequest request = new GateKeeperRequest();
        Element remove = request.createElement("remove");

        Element ae = request.createElement("favorites");
        ae.setAttribute("user_id", uid);
        ae.setAttribute("requestid", "0");

        remove.appendChild(ae);

        request.addElement(remove);

        RemoveFavoriteHandler handler = new RemoveFavoriteHandler(callback);

        mAuth.sendRequest(REMOVE_FAVORITE, request, R.string.favorites_removing, handler, slow);
    }

    /**
     * Creates a meeting organised by orgId with the given attendees, subject, description,
     * location and time span.
     */
    @Override
    public void createMeeting(CreateMeetingCallback callback, String orgId, List<String> uids,
            String summary, String description, String location, Date start, Date end,
            boolean slow) {

        GateKeeperRequest request = new GateKeeperRequest();
        Element set = request.createElement("set");

        Element me = request.createElement("meeting");

        me.setAttribute("requestid", "0");
        me.setAttribute("organizer", orgId);
        me.setAttribute("subject", summary);
        me.setAttribute("description", description);
        me.setAttribute("location", location);

        SimpleDateFormat dateFormatter = com.ralvatia.zymo.calendar.server.Conversion.getDateFormat();
        // As in getAvailableTime, the times are formatted without a GMT shift and the device time
        // zone id goes with them.
        me.setAttribute("from", dateFormatter.format(start));
        me.setAttribute("to", dateFormatter.format(end));
        me.setAttribute("timezone", TimeZone.getDefault().getID());

        Element atte = request.createElement("attendees");

        Element ate;
        for (String uid : uids) {
            ate = request.createElement("attendee");
            ate.setTextContent(uid);

            atte.appendChild(ate);
        }

        me.appendChild(atte);
        set.appendChild(me);
        request.addElement(set);

        // The method reference adapts the callback to the Consumer that SetHandler expects; the
        // "meeting" service name tells the parser which set reply to check.
        SetHandler handler = new SetHandler(callback::createMeetingCallback, "meeting");

        mAuth.sendRequest(CREATE_MEETING, request, R.string.contacting_server, handler, slow);

    }

    /**
     * Gathers the signed-in user's own state in one request: calendar entries and do-not-disturb
     * and forward settings, voicemail counts and current activity status.
     */
    @Override
    public void getOwnStatusAsync(GetOwnStateCallback callback, boolean slow) {
        Calendar calendar = Calendar.getInstance();
        // Only hour and minute are cleared, so start is today at 00:00 plus the current seconds
        // and milliseconds.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        Date start = calendar.getTime();
        // Sets today to 23:59:00 and then adds one day, so the window runs from today's midnight
        // to tomorrow at 23:59.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), 23, 59, 0);
        calendar.add(Calendar.DATE, 1);
        Date endAfter = calendar.getTime();

        HashMap<String, String> requestUserMap = new HashMap<>();

        GateKeeperRequest request = new GateKeeperRequest();
        Element gete = request.createElement("get");

        // Passing false leaves out the user details query, so ids 0 to 2 are used by the calendar
        // and phone queries.
        appendGetEntriesRequest(request, gete, mAuth.getUid(), start, endAfter, requestUserMap,
                false);

        // The voicemail query has no requestid; GetOwnStatusHandler reads its counts with a
        // separate VoicemailInfoParser pass over the same reply.
        Element voicemail = request.createElement("phone");
        voicemail.setAttribute("key", "voicemail");
        gete.appendChild(voicemail);

        Element pe2 = request.createElement("user_status");
        pe2.setAttribute("user_id", mAuth.getUid());
        pe2.setAttribute("type", "activity");
        // The string id "activity" must match the key of the map GetOwnStatusHandler gives
        // UserStatusParser, which tags this reply as StatusType.Activity.
        pe2.setAttribute("requestid", "activity");

        gete.appendChild(pe2);

        request.addElement(gete);

        GetOwnStatusHandler handler = new GetOwnStatusHandler(callback, requestUserMap);

        mAuth.sendRequest(GET_OWN_STATUS, request, R.string.contacting_server, handler, slow);
    }

    /**
     * Sets an activity for the user whose id is passed as name, lasting durationMinutes and based
     * on templateId; the forward attribute is sent only when forwardNumber is not null.
     */
    @Override
    public void setActivity(ChangeActivityCallback callback, String name, int durationMinutes,
            String forwardNumber, int templateId, boolean slow) {
        GateKeeperRequest request = new GateKeeperRequest();

        Element sete = request.createElement("set");

        Element ae = request.createElement("activity");
        ae.setAttribute("requestid", "0");
        ae.setAttribute("user_id", name);
        ae.setAttribute("duration_minutes", Integer.toString(durationMinutes));
        if (forwardNumber != null) {
            ae.setAttribute("forward", forwardNumber);
        }
        ae.setAttribute("template_id", Integer.toString(templateId));

        sete.appendChild(ae);
        request.addElement(sete);

        // Reports through the callback's ChangeResult, passing NONE on success and the error
        // otherwise, the same as removeActivity.
        SetHandler handler = new SetHandler(callback::ChangeResult, "activity");

        mAuth.sendRequest(SET_ACTIVITY, request, R.string.contacting_server, handler, slow);
    }

    /**
     * Clears the activity of uid; the remove reply is checked by RemoveHandler under the
     * "activity" service name.
     */
    @Override
    public void removeActivity(ChangeActivityCallback callback, String uid, boolean slow) {
        GateKeeperRequest request = new GateKeeperRequest();

        Element remove = request.createElement("remove");

        Element ae = request.createElement("activity");
        ae.setAttribute("requestid", "0");
        ae.setAttribute("user_id", uid);

        remove.appendChild(ae);
        request.addElement(remove);

        // Shares the ChangeResult callback with setActivity, so the caller gets the same shape of
        // result for both.
        RemoveHandler handler = new RemoveHandler(callback::ChangeResult, "activity");

        mAuth.sendRequest(REMOVE_ACTIVITY, request, R.string.contacting_server, handler, slow);
    }

    /**
     * Parses a calendar reply into an EntryResult with user, entries, do-not-disturb state, error
     * and the users whose calendar was denied; returns null only when the XML cannot be parsed.
     */
    EntryResult parseEntries(String xml, HashMap<String, String> requestUserMap) {
        UserEntryListParser handler = new UserEntryListParser(mAuth.getContext().getResources());

        // A parsed reply may still hold a server error, which goes into the EntryResult through
        // handler.getError for callers to check.
        if (XmlParserHelper.parseXml(xml, handler)) {
            List<CalendarEntry> entries = handler.getData();

            if (entries != null) {
                for (CalendarEntry e : entries) {
                    Date start = e.getFrom();
                    Date end = e.getTo();

                    // Shifts entry times back from GMT, undoing the toGMT applied when the request
                    // was built.
                    e.setFrom(DateTools.fromGMT(start));
                    e.setTo(DateTools.fromGMT(end));
                }
            }

            List<String> missingEntries = new ArrayList<>();
            List<String> missingIds = handler.getDeniedRequests();

            // Each denied request id is turned into a user id through the map, e.g. denied "1"
            // with map {"0": A, "1": B} adds B to the missing list.
            for (String rId : missingIds) {
                missingEntries.add(requestUserMap.get(rId));
            }

            ExtendedUser eu = handler.getUser();
            // With no user element in the reply, an empty ExtendedUser stands in so forwards can
            // still be attached and er.user is not null for the callers that read it.
            if (eu == null) {
                eu = new ExtendedUser(null, null, null, null, false, null, null, null, null,
                        null, null, null, null, null, false);
            }

            // Copies each forward found in the reply onto the user under its status type, which
            // GetOwnStatusHandler later looks up.
            Map<StatusType, Forward> forwards = handler.getForwards();
            for (StatusType type : forwards.keySet()) {
                eu.setForward(type, forwards.get(type));
            }

            return new EntryResult(eu, entries, handler.getDndState(), handler.getError(),
                    missingEntries, false);
        }

        return null;
    }

    /**
     * Reads a reply that holds one calendar entry, shifts its times back from GMT and returns the
     * first entry, or null when parsing fails or no entry is present.
     */
    CalendarEntry parseEntry(String xml) {
        UserEntryListParser handler = new UserEntryListParser(mAuth.getContext().getResources());

        if (XmlParserHelper.parseXml(xml, handler)) {
            List<CalendarEntry> entries = handler.getData();

            if (entries != null) {
                for (CalendarEntry e : entries) {
                    Date start = e.getFrom();
                    Date end = e.getTo();

                    e.setFrom(DateTools.fromGMT(start));
                    e.setTo(DateTools.fromGMT(end));
                }
            }

            if (entries != null && entries.size() > 0) {
                return entries.get(0);
            }
        }

        return null;
    }

    /**
     * Hands both request maps to RichStatusParser so each status and calendar reply can be filed
     * under its user and type; null means the XML failed to parse.
     */
    RichStatusResult parseRichStatus(String xml, HashMap<String, String> requestUserMap,
            HashMap<String, StatusType> requestTypeMap) {
        RichStatusParser handler = new RichStatusParser(requestUserMap, requestTypeMap);
        if (XmlParserHelper.parseXml(xml, handler)) {
            return handler.getData();
        }

        return null;
    }

    /**
     * Returns only the user ids from a reply, e.g. the attendees of an entry, or null on a parse
     * failure.
     */
    List<String> parseUserIds(String xml) {
        UserIdParser handler = new UserIdParser();
        if (XmlParserHelper.parseXml(xml, handler)) {
            return handler.getUids();
        }

        return null;
    }

    /**
     * Uses the same parser as parseUserIds but keeps group ids, custom group ids and groups as
     * well.
     */
    UsersFromGroupsResult parseUserIdsFromGroup(String source) {
        UserIdParser handler = new UserIdParser();
        if (XmlParserHelper.parseXml(source, handler)) {
            return (new UsersFromGroupsResult(handler.getUids(), handler.getGids(),
                    handler.getCGids(), handler.getGroups()));
        }

        return null;
    }

    /**
     * Used for the per-group request of createGetGroupUidsRequest, whose replies carry the
     * combined kind and id requestids.
     */
    UsersFromGroupsSpecificResult parseUserIdsFromGroupSpecific(String source) {
        GroupMemberParser handler = new GroupMemberParser();
        if (XmlParserHelper.parseXml(source, handler)) {
            return handler.getResult();
        }

        return null;
    }

    /**
     * Returns the parser itself so the caller can read data, last update, image availability and
     * total count from it.
     */
    UserListParser parseUsers(String source) {
        UserListParser handler = new UserListParser();
        if (XmlParserHelper.parseXml(source, handler)) {
            return handler;
        }

        return null;
    }

    /**
     * Returns the images found, or null when the XML cannot be parsed.
     */
    List<UserData<Bitmap>> parseImages(String source) {
        UserImagesParser handler = new UserImagesParser();
        if (XmlParserHelper.parseXml(source, handler)) {
            return handler.getData();
        }

        return null;
    }

    /**
     * The map ties each requestid to the StatusType asked for, so the parser can label each
     * user_status reply.
     */
    UserStatusParser parseStatus(String source, HashMap<String, StatusType> requestTypeMap) {
        UserStatusParser handler = new UserStatusParser(requestTypeMap);
        if (XmlParserHelper.parseXml(source, handler)) {
            return handler;
        }

        return null;
    }

    /**
     * Returns the parser so callers can read both the user list and the image map it fills.
     */
    UserDetailsParser parseUserDetails(String source) {
        UserDetailsParser handler = new UserDetailsParser();

        if (XmlParserHelper.parseXml(source, handler)) {
            return handler;
        }

        return null;
    }

    /**
     * Returns the parser so callers can read normal and custom groups separately.
     */
    GroupParser parseGroups(String source) {
        GroupParser handler = new GroupParser();

        if (XmlParserHelper.parseXml(source, handler)) {
            return handler;
        }

        return null;
    }

    /**
     * Delivers the reply of getUserAndEntriesAsync, keeping the request map so denied requests can
     * be named by user.
     */
    private class GetEntriesResultHandler extends ResultHandler<GetEntriesCallback> {

        HashMap<String, String> requestUserMap;

        protected GetEntriesResultHandler(GetEntriesCallback callback,
                HashMap<String, String> requestUserMap) {
            super(callback);
            this.requestUserMap = requestUserMap;
        }

        @Override
        protected void handleError(GKError error) {
            callback.getEntriesError(error);
        }

        /**
         * Three outcomes: unparseable XML gives PARSE_ERROR, a server error found in the reply is
         * passed on, and only an error-free result reaches setEntries.
         */
        @Override
        protected void handleResult(String result) {

            EntryResult er = parseEntries(result, requestUserMap);

            if (er == null) {
                handleError(GKError.PARSE_ERROR);
            } else if (er.error != GKError.NONE) {
                handleError(er.error);
            } else {
                callback.setEntries(er);
            }
        }
    }

    /**
     * Turns the own-state reply into one callback call, reading the same XML with three parsers:
     * entries and forwards, voicemail counts and the activity status.
     */
    private class GetOwnStatusHandler extends ResultHandler<GetOwnStateCallback> {

        HashMap<String, String> requestUserMap;

        protected GetOwnStatusHandler(GetOwnStateCallback callback, HashMap<String, String>
                requestUserMap) {
            super(callback);
            this.requestUserMap = requestUserMap;
        }

        @Override
        protected void handleError(GKError error) {
            callback.getOwnStateCallback(error);
        }

        @Override
        protected void handleResult(String result) {
            // A parse failure or server error stops here, so the voicemail and activity passes run
            // only on a good reply.
            EntryResult er = parseEntries(result, requestUserMap);

            if (er == null) {
                handleError(GKError.PARSE_ERROR);
            } else if (er.error != GKError.NONE) {
                handleError(er.error);
            } else {
                VoicemailInfoParser vip = new VoicemailInfoParser();
                // Stays -1 when the voicemail part cannot be parsed; otherwise it is the sum of
                // new and new urgent messages, e.g. 2 and 1 give 3.
                int voicemails = -1;
                if (XmlParserHelper.parseXml(result, vip)) {
                    voicemails = vip.getNewMessages() + vip.getNewUrgentMessages();
                }

                // A BroadWorks office phone forward is preferred; the CUCM forward is used only
                // when that one is absent, and forward stays null when neither exists.
                Forward forward = er.user.getForward(StatusType.OfficePhoneBroadWorks);
                if (forward == null) {
                    forward = er.user.getForward(StatusType.OfficePhoneCUCM);
                }

                // The single map entry links requestid "activity" from getOwnStatusAsync to
                // StatusType.Activity.
                UserStatusParser usp = new UserStatusParser(
                        Collections.singletonMap("activity", StatusType.Activity));
                ZyActivity activity = null;
                if (XmlParserHelper.parseXml(result, usp)) {
                    activity = usp.getActivity();
                }

                // Do-not-disturb counts as on only for TriBool.True, so both False and an unknown
                // state are reported as off.
                callback.getOwnStateCallback(er.dnd == TriBool.True, forward, er.entries,
                        activity, voicemails);
            }
        }
    }

    /**
     * Delivers only the entries of a multi-user calendar reply; PARSE_ERROR is raised only when
     * the XML fails to parse.
     */
    private class GetMultipleUserEntriesResultHandler extends
            ResultHandler<GetMultipleUserEntriesCallback> {

        HashMap<String, String> requestUserMap;

        protected GetMultipleUserEntriesResultHandler(GetMultipleUserEntriesCallback callback,
                HashMap<String, String> requestUserMap) {
            super(callback);
            this.requestUserMap = requestUserMap;
        }

        @Override
        protected void handleError(GKError error) {
            callback.GetMultipleUserEntriesError(error);
        }

        @Override
        protected void handleResult(String result) {
            EntryResult er = parseEntries(result, requestUserMap);

            if (er == null) {
                handleError(GKError.PARSE_ERROR);
            } else {
                callback.GetMultipleUserEntriesCompleted(er.entries);
            }
        }
    }


    /**
     * Reports the id found for a phone number, or PARSE_ERROR when none can be read.
     */
    private class GetIdResultHandler extends ResultHandler<GetIdCallback> {

        protected GetIdResultHandler(GetIdCallback callback) {
            super(callback);
        }

        @Override
        protected void handleError(GKError error) {
            callback.getIdError(error);
        }

        @Override
        protected void handleResult(String result) {
            String id = parseId(result);

            if (id == null) {
                handleError(GKError.PARSE_ERROR);
            } else {
                callback.getIdCallback(id);
            }
        }

        /**
         * Returns null both when the XML cannot be parsed and whenever IdParser yields null, and
         * handleResult treats both as PARSE_ERROR.
         */
        private String parseId(String xml) {
            IdParser handler = new IdParser();
            if (XmlParserHelper.parseXml(xml, handler)) {
                return handler.getId();
            }

            return null;
        }
    }

    /**
     * Reports the combined members of the requested groups as user ids, group ids and custom group
     * ids.
     */
    private class GetUidsResultHandler extends ResultHandler<GetMembersCallback> {
        protected GetUidsResultHandler(GetMembersCallback callback) {
            super(callback);
        }

        @Override
        protected void handleError(GKError error) {
            callback.getUidsCallback(error);
        }

        @Override
        protected void handleResult(String result) {
            UsersFromGroupsResult uids = parseUserIdsFromGroup(result);

            // A parsed reply without a user id list also counts as PARSE_ERROR.
            if (uids == null || uids.uids == null) {
                handleError(GKError.PARSE_ERROR);
            } else {
                callback.getUidsCallback(uids.uids, uids.gids, uids.getCGids());
            }
        }
    }


    /**
     * Turns any reply to deleteAbsence into a success callback, and errors into
     * deleteAbsenceError.
     */
    private class DeleteAbsenceResultHandler extends ResultHandler<DeleteAbsenceCallback> {

        protected DeleteAbsenceResultHandler(DeleteAbsenceCallback callback) {
            super(callback);
        }

        @Override
        protected void handleError(GKError error) {
            callback.deleteAbsenceError(error);
        }

        @Override
        protected void handleResult(String result) {
            // The response is not parsed for confirmation of the removal
            callback.absenceDeleted();
        }
    }


    /**
     * Delivers the statuses from a combined status and calendar reply, keeping both request maps
     * for RichStatusParser.
     */
    private class GetMultipleUsersAndEntriesResultHandler extends ResultHandler<GetMultipleUsersAndEntriesCallback> {
        HashMap<String, String> requestUserMap;
        HashMap<String, StatusType> requestTypeMap;

        protected GetMultipleUsersAndEntriesResultHandler(GetMultipleUsersAndEntriesCallback callback,
                HashMap<String, String> requestUserMap, HashMap<String, StatusType> requestTypeMap) {
            super(callback);
            this.requestUserMap = requestUserMap;
            this.requestTypeMap = requestTypeMap;
        }

        @Override
        protected void handleError(GKError error) {
            callback.getEntriesErrorCallback(error);
        }

        /**
         * Only the statuses of the RichStatusResult reach the callback.
         */
        @Override
        protected void handleResult(String result) {
            RichStatusResult rs = parseRichStatus(result, requestUserMap,
                    requestTypeMap);

            if (rs == null) {
                handleError(GKError.PARSE_ERROR);
            } else {
                callback.getEntriesCallback(rs.statuses);
            }
        }
    }

    /**
     * Delivers per-user status replies along with the last_update value that getUserStatus also
     * asked for.
     */
    private class GetUserStatusResultHandler extends ResultHandler<GetUserStatusCallback> {
        HashMap<String, StatusType> requestTypeMap;

        protected GetUserStatusResultHandler(GetUserStatusCallback callback,
                HashMap<String, StatusType> requestTypeMap) {
            super(callback);
            this.requestTypeMap = requestTypeMap;
        }

        @Override
        protected void handleError(GKError error) {
            callback.getUserStatusError(error);
        }

        @Override
        protected void handleResult(String result) {
            UserStatusParser handler = parseStatus(result, requestTypeMap);

            if (handler == null) {
                handleError(GKError.PARSE_ERROR);
            } else {
                callback.getUserStatusCallback(handler.getData(), handler.getLastUpdate());
            }
        }
    }

    /**
     * Reports normal and custom groups separately, or the error through the same overloaded
     * callback name.
     */
    private class GetAllGroupsResultHandler extends ResultHandler<GetAllGroupsCallback> {

        protected GetAllGroupsResultHandler(GetAllGroupsCallback callback) {
            super(callback);
        }

        @Override
        protected void handleError(GKError error) {
            callback.getAllGroupsCallback(error);
        }

        @Override
        protected void handleResult(String result) {
            GroupParser handler = parseGroups(result);

            if (handler == null) {
                handleError(GKError.PARSE_ERROR);
            } else {
                callback.getAllGroupsCallback(handler.getGroups(), handler.getCustomGroups());
            }
        }
    }

    /**
     * Reports the first user in the details reply together with that user's image, if one came
     * back.
     */
    private class GetUserDetailsAndPictureResultHandler extends ResultHandler<GetUserDetailsAndPictureCallback> {
        protected GetUserDetailsAndPictureResultHandler(GetUserDetailsAndPictureCallback callback) {
            super(callback);
        }

        @Override
        protected void handleError(GKError error) {
            callback.getUserDetailsCallback(error);
        }

        @Override
        protected void handleResult(String result) {
            UserDetailsParser parser = parseUserDetails(result);

            if (parser == null) {
                handleError(GKError.PARSE_ERROR);
            } else {
                List<ExtendedUser> details = parser.getData();
                Map<String, Bitmap> images = parser.getImages();

                // Only the first user is used, matching the single user request sent by
                // getUserDetailsAndPictureAsync.
                ExtendedUser user = details.get(0);

                // The image is looked up by the user's id, so image is null when no picture was
                // requested or none was returned.
                Bitmap image = images.get(user.getUid());

                callback.getUserDetailsCallback(user, image);
            }
        }
    }

    /**
     * Reads both the attendee ids and the entry from one reply with two parsers; a failure of
     * either gives PARSE_ERROR.
     */
    private class GetEntryUsersResultHandler extends
            ResultHandler<GetEntryAndUsersCallback> {
        protected GetEntryUsersResultHandler(GetEntryAndUsersCallback callback) {
            super(callback);
        }

        @Override
        protected void handleError(GKError error) {
            callback.getEntryAndUsersError(error);
        }

        @Override
        protected void handleResult(String result) {
            List<String> uids = parseUserIds(result);
            CalendarEntry ce = parseEntry(result);
            if (uids == null || ce == null) {
                handleError(GKError.PARSE_ERROR);
                return;
            }
            callback.getEntryAndUsersCallback(uids, ce);
        }
    }

    /**
     * Confirms an absence was created only when SetterParser finds no error for the absence
     * element in the reply.
     */
    private class CreateAbsenceResultHandler extends ResultHandler<CreateAbsenceCallback> {
        protected CreateAbsenceResultHandler(CreateAbsenceCallback callback) {
            super(callback);
        }

        @Override
        protected void handleError(GKError error) {
            callback.createAbsenceError(error);
        }

        @Override
        protected void handleResult(String result) {
            SetterParser parser = new SetterParser("absence");

            if (XmlParserHelper.parseXml(result, parser)) {
                if (parser.getError() == GKError.NONE) {
                    callback.absenceCreated();
                } else {
                    handleError(parser.getError());
                }
            } else {
                handleError(GKError.PARSE_ERROR);
            }
        }
    }

    /**
     * Passes the parsed image list straight to setUserImages; there is no PARSE_ERROR path, so a
     * reply that fails to parse reaches the callback as null.
     */
    private class GetUserImagesResultHandler extends ResultHandler<GetUserImagesCallback> {
        protected GetUserImagesResultHandler(GetUserImagesCallback callback) {
            super(callback);
        }

        @Override
        protected void handleError(GKError error) {
            callback.getUserImagesError(error);
        }

        @Override
        protected void handleResult(String result) {
            List<UserData<Bitmap>> uis = parseImages(result);
            callback.setUserImages(uis);
        }
    }

    /**
     * Passes the free time intervals found in the reply, or PARSE_ERROR when the XML cannot be
     * parsed.
     */
    private class GetAvailableTimeHandler extends ResultHandler<GetAvailableTimeCallback> {

        protected GetAvailableTimeHandler(GetAvailableTimeCallback callback) {
            super(callback);
        }

        @Override
        protected void handleError(GKError error) {
            callback.getAvailableTimeCallback(error);
        }

        @Override
        protected void handleResult(String result) {
            TimeIntervalParser parser = new TimeIntervalParser();

            if (XmlParserHelper.parseXml(result, parser)) {
                callback.getAvailableTimeCallback(parser.getIntervals());
            } else {
                handleError(GKError.PARSE_ERROR);
            }
        }
    }

    /**
     * Success reaches the same addFavoriteCallback as errors, with GKError.NONE as its value.
     */
    private class AddFavoriteHandler extends ResultHandler<AddFavoriteCallback> {

        protected AddFavoriteHandler(AddFavoriteCallback callback) {
            super(callback);
        }

        @Override
        protected void handleError(GKError error) {
            callback.addFavoriteCallback(error);
        }

        @Override
        protected void handleResult(String result) {
            // The parser checks the reply for the favorites element under set.
            SetterParser parser = new SetterParser("favorites");

            if (XmlParserHelper.parseXml(result, parser)) {
                if (parser.getError() == GKError.NONE) {
                    callback.addFavoriteCallback(GKError.NONE);
                } else {
                    handleError(parser.getError());
                }
            } else {
                handleError(GKError.PARSE_ERROR);
            }
        }
    }

    /**
     * As with AddFavoriteHandler, success and failure share removeFavoriteCallback, with NONE
     * meaning the removal went through.
     */
    private class RemoveFavoriteHandler extends ResultHandler<RemoveFavoriteCallback> {

        protected RemoveFavoriteHandler(RemoveFavoriteCallback callback) {
            super(callback);
        }

        @Override
        protected void handleError(GKError error) {
            callback.removeFavoriteCallback(error);
        }

        @Override
        protected void handleResult(String result) {
            // Both the root action and the service element are named, so only a remove reply for
            // favorites is read.
            RemoveSetResponseParser parser = new RemoveSetResponseParser("remove", "favorites");

            if (XmlParserHelper.parseXml(result, parser)) {
                if (parser.getError() == GKError.NONE) {
                    callback.removeFavoriteCallback(GKError.NONE);
                } else {
                    handleError(parser.getError());
                }
            } else {
                handleError(GKError.PARSE_ERROR);
            }
        }
    }

    /**
     * Hands over the favorites list, or PARSE_ERROR when the XML cannot be parsed.
     */
    private class GetFavoritesHandler extends ResultHandler<GetFavoritesCallback> {

        protected GetFavoritesHandler(GetFavoritesCallback callback) {
            super(callback);
        }

        @Override
        protected void handleError(GKError error) {
            callback.getFavoritesCallback(error);
        }

        @Override
        protected void handleResult(String result) {
            FavoritesParser parser = new FavoritesParser();

            if (XmlParserHelper.parseXml(result, parser)) {
                callback.getFavoritesCallback(parser.getFavorites());
            } else {
                handleError(GKError.PARSE_ERROR);
            }
        }
    }

    /**
     * Generic handler for set requests that answer only success or failure; any callback method
     * can be adapted to it as a Consumer of GKError.
     */
    private class SetHandler extends ResultHandler<Consumer<GKError>> {

        /**
         * Name of the element under set whose result the parser reads, e.g. "meeting" or
         * "activity".
         */
        String service;

        protected SetHandler(Consumer<GKError> callback, String service) {
            super(callback);
            this.service = service;
        }

        @Override
        protected void handleError(GKError error) {
            callback.accept(error);
        }

        @Override
        protected void handleResult(String result) {
            RemoveSetResponseParser parser = new RemoveSetResponseParser("set", service);

            if (XmlParserHelper.parseXml(result, parser)) {
                if (parser.getError() == GKError.NONE) {
                    callback.accept(GKError.NONE);
                } else {
                    handleError(parser.getError());
                }
            } else {
                handleError(GKError.PARSE_ERROR);
            }
        }
    }

    /**
     * Counterpart of SetHandler for remove requests, reading the result of the named service under
     * remove.
     */
    private class RemoveHandler extends ResultHandler<Consumer<GKError>> {

        String service;

        protected RemoveHandler(Consumer<GKError> callback, String service) {
            super(callback);
            this.service = service;
        }

        @Override
        protected void handleError(GKError error) {
            callback.accept(error);
        }

        @Override
        protected void handleResult(String result) {
            // For removeActivity this reads the activity element's result and passes NONE or the
            // error to the consumer.
            RemoveSetResponseParser parser = new RemoveSetResponseParser("remove", service);

            if (XmlParserHelper.parseXml(result, parser)) {
                if (parser.getError() == GKError.NONE) {
                    callback.accept(GKError.NONE);
                } else {
                    handleError(parser.getError());
                }
            } else {
                handleError(GKError.PARSE_ERROR);
            }
        }
    }
}
