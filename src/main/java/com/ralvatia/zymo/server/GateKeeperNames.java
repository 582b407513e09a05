/*
 * Holds the fixed strings that other code uses as field names and field values, such as "call_id"
 * or "subscribe", along with one Object token that a static method builds. Code can use them
 * qualified, or implement the interface to use them unqualified. Every String field here is a
 * compile-time constant, so javac copies its text into each class that reads it. Changing a value
 * therefore means recompiling those classes. Several constants share one string, so comparing a
 * string against them cannot tell which constant was meant.
 */
package com.ralvatia.zymo.server;

/**
 * Interface fields are implicitly public, static and final, so the explicit final on each line
 * changes nothing. The interface declares no abstract method, so implementing it only brings these
 * names into scope.
 */
public interface GateKeeperNames {
    /**
     * Constants are listed in ASCII order of their names. For example, AGENTS_ACTIVE comes before
     * AGENT_CLIENT_TYPE because 'S' (83) sorts before '_' (95), and AGE_SECONDS follows
     * AGENT_USER_WORK_STATE for the same reason. New entries should go in by this order. ABSENCE
     * and PERMISSION_ABSENCE at 254 both hold "absence".
     */
    final String ABSENCE = "absence";
    final String ABSENCE_TEMPLATES = "absence_templates";
    final String ACCESS = "access";
    final String ACTION = "action";
    /**
     * ACTIVE holds the same "active" as WORK_STATE_ACTIVE at 424, so a string equal to one equals
     * the other.
     */
    final String ACTIVE = "active";
    /**
     * ACTIVE_CALL and ACTIVE_CALLS both hold "active_calls". Code that checks an incoming key
     * against either one matches the same input, and editing one value would make them differ.
     */
    final String ACTIVE_CALL = "active_calls";
    final String ACTIVE_CALLS = "active_calls";
    final String ACTIVE_USERS = "active_users";
    final String ACTIVITY = "activity";
    final String ACTIVITY_ID = "activity_id";
    final String ACTIVITY_TEMPLATES = "activity_templates";
    final String ADD_CONTACT = "add_contact";
    final String AGENTS_ACTIVE = "agents_active";
    final String AGENTS_IDLE = "agents_idle";
    final String AGENTS_INACTIVE = "agents_inactive";
    final String AGENTS_STANDBY = "agents_standby";
    final String AGENT_CLIENT_TYPE = "agent_client_type";
    final String AGENT_CLIENT_TYPE_CONTACT_CENTER = "agent_client_type_contact_center";
    final String AGENT_CLIENT_TYPE_MOBILE = "agent_client_type_mobile";
    final String AGENT_CLIENT_TYPE_SERVICE_CENTER = "agent_client_type_service_center";
    final String AGENT_CLIENT_TYPE_SWITCH = "agent_client_type_switch";
    final String AGENT_SCOPE = "agent_scope";
    final String AGENT_USER_STATE = "agent_user_state";
    final String AGENT_USER_WORK_STATE = "agent_user_work_state";
    /**
     * The value is "age_in_seconds", not "age_seconds". To find this field in received data,
     * search by the string, not by the constant name.
     */
    final String AGE_SECONDS = "age_in_seconds";
    final String ALERTING = "alerting";
    final String ALIAS = "alias";
    /**
     * ALL and SCOPE_ALL at 316 are the same "all".
     */
    final String ALL = "all";
    final String ALTERNATIVE_ID = "alternative_id";
    final String AND_OPERATOR = "and_operator";
    final String ANSWER_CALL = "answer_call";
    final String ASPECT = "aspect";
    final String ATTENDEE = "attendee";
    final String ATTENDEES = "attendees";
    final String AVAILABLE = "available";
    final String AVAILABLE_TIME = "available_time";
    final String AVERAGE_DURATION = "average_duration";
    final String AVERAGE_WAIT_SECS = "average_wait_secs";
    final String AWAY = "away";
    final String BACKGROUND_COLOR = "background_color";
    final String BACKUP_READY = "backup_ready";
    /**
     * BEGIN_TIME holds "from", the same as FROM at 168. In a map keyed by these strings, putting
     * both would leave only the later entry.
     */
    final String BEGIN_TIME = "from";
    final String BRIDGE = "bridge";
    /**
     * BUSY equals FORWARD_TYPE_BUSY at 161, both "busy".
     */
    final String BUSY = "busy";
    final String BUSY_UNTIL = "busy_until";
    final String C2D = "c2android";
    /**
     * CALENDAR equals FORWARD_TYPE_CALENDAR at 162, both "calendar".
     */
    final String CALENDAR = "calendar";
    final String CALL = "call";
    final String CALLBACK = "callback";
    final String CALLBACK_ACCEPT = "callback_accept";
    final String CALLBACK_CALL = "callback_call";
    final String CALLBACK_DATA = "callback_data";
    /**
     * The value reverses the name's word order ("handling_callback"). CALLBACK_OFFER through
     * CALLBACK_RESULT drop the "callback" prefix in their values, giving "offer", "offer_failed",
     * "postpone_seconds", "request_result" and "result". CALLBACK_RESULT therefore equals RESULT
     * at 307.
     */
    final String CALLBACK_HANDLING = "handling_callback";
    final String CALLBACK_LISTEN = "callback_listen";
    final String CALLBACK_OFFER = "offer";
    final String CALLBACK_OFFER_FAILED = "offer_failed";
    final String CALLBACK_PING = "callback_ping";
    final String CALLBACK_POSTPONE = "callback_postpone";
    final String CALLBACK_POSTPONE_SECONDS = "postpone_seconds";
    final String CALLBACK_REQUEST_RESULT = "request_result";
    final String CALLBACK_RESOLVE = "callback_resolve";
    final String CALLBACK_RESULT = "result";
    final String CALLER_ADDRESS = "caller_address";
    final String CALLER_NAME = "caller_name";
    final String CALLER_PRIVACY = "caller_privacy";
    final String CALLS = "calls";
    /**
     * CALLS_SAME_DAY holds "calls_today", while CALLS_SAME_MONTH keeps its name as
     * "calls_same_month". The two values are not built from a shared pattern.
     */
    final String CALLS_SAME_DAY = "calls_today";
    final String CALLS_SAME_MONTH = "calls_same_month";
    final String CALL_DIRECTION_INCOMING = "incoming";
    final String CALL_DIRECTION_OUTGOING = "outgoing";
    final String CALL_DURATION = "call_duration";
    final String CALL_ID = "call_id";
    final String CALL_IN_PRIVATE_QUEUE = "call_in_private_queue";
    final String CALL_ON_HOLD = "call_on_hold";
    final String CALL_RINGING_IN = "call_ringing_in";
    final String CALL_RINGING_OUT = "call_ringing_out";
    final String CALL_STATISTICS = "call_statistics";
    final String CALL_TALKING = "call_talking";
    final String CALL_TIME = "call_time";
    /**
     * CAN_DND and DND at 129 spell the short form out in their values, "can_do_not_disturb" and
     * "do_not_disturb".
     */
    final String CAN_DND = "can_do_not_disturb";
    final String CAPABILITIES = "capabilities";
    final String CATEGORIES = "categories";
    final String CATEGORY = "category";
    final String CHANGE_SOURCE = "change_source";
    final String CHANNELS = "channels";
    final String CHAT = "chat";
    final String CITY = "city";
    final String CLIENT_FEATURE = "client_feature";
    final String CLIENT_FEATURES = "client_features";
    /**
     * CLIENT_FEATURE_REASON_CODES below is "reasoncodes" with no underscore. It is never equal to
     * REASON_CODES at 286, "reason_codes".
     */
    final String CLIENT_FEATURE_CALLBACKS = "callbacks";
    final String CLIENT_FEATURE_REASON_CODES = "reasoncodes";
    final String CLIENT_KEY = "client_key";
    final String COLOR = "color";
    final String COMPANY = "company";
    final String CONFIDENTIAL = "confidential";
    final String CONFIG = "config";
    final String CONFIG_HIDE_GROUPS_SECTION = "hide_groups_section";
    final String CONFIG_HUNTGROUP_HIDE_GENERAL_LOGOUT = "huntgroup_hide_general_logout";
    final String CONFIG_HUNTGROUP_ONLY_OWN_GROUPS = "huntgroup_only_own_groups";
    final String CONFIRM_ANSWER = "confirm_answer";
    final String CONTACT = "contact";
    /**
     * CONTACT_CENTER is "contactcenter" without an underscore, STATUS_CONTACT_CENTER at 345 is
     * "contact_center", and STREAM_CONTACT_CENTER at 351 is "stream-contactcenter". These three
     * strings are all distinct.
     */
    final String CONTACT_CENTER = "contactcenter";
    final String COUNTRY = "country";
    final String CREATE_USER = "create_user";
    final String CUSTOM_GROUP = "custom_group";
    final String CUSTOM_GROUPS = "custom_groups";
    final String CUSTOM_USER = "custom_user";
    final String CUSTOM_USERS = "custom_users";
    final String DATA = "data";
    final String DEFAULT_PHONE_TYPE = "default_phone_type";
    final String DELIVER_TO_EMAIL_ADDRESS_ONLY = "deliver_to_email_address_only";
    final String DEPARTMENT = "department";
    final String DESCRIPTION = "description";
    final String DETAILS = "details";
    final String DEVICE_TYPE = "device_type";
    /**
     * DEVICE_TYPE_DESKTOP and DEVICE_TYPE_MOBILE hold "desktop" and "mobile". DEVICE_TYPE_MOBILE
     * shares "mobile" with PHONE_MOBILE at 265.
     */
    final String DEVICE_TYPE_DESKTOP = "desktop";
    final String DEVICE_TYPE_MOBILE = "mobile";
    final String DIAL = "dial";
    final String DIALOUT = "dialout";
    final String DIAL_AGENT = "dial_agent";
    final String DIAL_QUEUE = "dial_queue";
    final String DIRECTION = "direction";
    final String DISPLAY_NAME = "display_name";
    final String DISPLAY_NAMES = "display_names";
    final String DND = "do_not_disturb";
    final String DTMF = "dtmf";
    final String DURATION_MINUTES = "duration_minutes";
    final String DURATION_SECONDS = "duration_seconds";
    final String EDIT = "edit";
    final String EDITABLE = "editable";
    final String EDITED = "edited";
    final String EMAIL = "email";
    final String END = "end";
    final String END_TIME = "end_time";
    final String ENTER_FOLLOW_ME = "enter_follow_me";
    final String ENTRIES = "entries";
    final String ENTRY = "entry";
    final String ERROR_ID = "error_id";
    final String EVENT = "event";
    final String EXCLUDE_FROM_MINUTES_IN_DAY = "exclude_from_minutes_in_day";
    final String EXCLUDE_INTERVAL = "exclude_interval";
    final String EXCLUDE_TO_MINUTES_IN_DAY = "exclude_to_minutes_in_day";
    final String EXIT = "exit";
    final String EXIT_FOLLOW_ME = "exit_follow_me";
    final String EXTENDED_AWAY = "extended_away";
    final String FAVORITES = "favorites";
    /**
     * FAX and PHONE_FAX at 262 are both "fax".
     */
    final String FAX = "fax";
    final String FAX_PAGE_COUNT = "fax_page_count";
    final String FIELD = "field";
    final String FIELDS = "fields";
    final String FIELD_OPERATOR = "field_operator";
    final String FOLLOW_ME = "follow_me";
    final String FORENAME = "forename";
    /**
     * FORWARD equals PERMISSION_FORWARD at 257, both "forward".
     */
    final String FORWARD = "forward";
    final String FORWARDS = "forwards";
    final String FORWARD_TYPE = "forward_type";
    /**
     * The FORWARD_TYPE_ values drop their prefix. FORWARD_TYPE_BUSY and FORWARD_TYPE_CALENDAR
     * equal BUSY and CALENDAR, so the string alone does not show which of the two groups it came
     * from.
     */
    final String FORWARD_TYPE_BUSY = "busy";
    final String FORWARD_TYPE_CALENDAR = "calendar";
    final String FORWARD_TYPE_NONE = "none";
    final String FORWARD_TYPE_NORMAL = "normal";
    final String FORWARD_TYPE_NOT_REACHED = "not_reached";
    final String FORWARD_TYPE_NO_ANSWER = "no_answer";
    final String FORWARD_TYPE_PERMANENT = "permanent";
    final String FROM = "from";
    final String FROM_DATE = "from_date";
    final String FROM_MINUTES_IN_DAY = "from_minutes_in_day";
    final String FULL_RESULT = "full_result";
    final String GET = "get";
    final String GROUP = "group";
    final String GROUPS = "groups";
    final String GROUP_ID = "group_id";
    final String HASH = "hash";
    final String HAS_HUNTGROUPS = "has_huntgroups";
    final String HAS_IMAGE = "has_image";
    final String HIDDEN_NUMBER = "hidden_number";
    final String HOLD = "hold";
    final String HOLD_DIAL = "hold_dial";
    final String HUNTGROUP = "huntgroup";
    final String HUNTGROUPS = "huntgroups";
    final String ICON = "icon";
    final String ID = "id";
    final String INACTIVE_USERS = "inactive_users";
    final String INCLUDE_WEEKENDS = "include_weekends";
    final String INFO = "info";
    final String INITIALS = "initials";
    final String INTERVAL = "interval";
    final String INTERVALS = "intervals";
    final String INVOKE_FOLLOW_ME = "invoke_follow_me";
    final String INVOKE_FOLLOW_ME_EXIT_HOST = "invoke_follow_me_exit_host";
    /**
     * These names leave out the underscore after IS, but their values keep it, for example
     * "is_absence". IS_LOGOUT_SAFE at 198 has the underscore in both.
     */
    final String ISABSENCE = "is_absence";
    final String ISALLDAYEVENT = "is_all_day_event";
    final String ISBOOKFREETIME = "is_book_free_time";
    final String ISVACATION = "is_vacation";
    final String IS_LOGOUT_SAFE = "is_logout_safe";
    final String KEY = "key";
    final String KEYWORDS = "keywords";
    final String LANGUAGE = "language";
    final String LAST_UPDATE = "last_update";
    final String LIMIT = "limit";
    final String LOCATION = "location";
    /**
     * LOGGED_IN equals SCOPE_LOGGED_IN at 317, "logged_in".
     */
    final String LOGGED_IN = "logged_in";
    final String LOGGED_IN_FOREIGN = "logged_in_foreign";
    final String LOGGED_OUT = "logged_out";
    final String LOGIN = "login";
    final String LOGO = "logo";
    final String LONGEST_WAIT_SECS = "longest_wait_secs";
    final String MAIL_CC = "mail_cc";
    final String MAIL_SUBJECT = "mail_subject";
    final String MAIL_TO = "mail_to";
    final String MANAGER_ID = "manager_id";
    final String MARK_VOICEMAIL_READ = "mark_voicemail_read";
    final String MARK_VOICEMAIL_UNREAD = "mark_voicemail_unread";
    final String MATCH_FIELD = "match_field";
    final String MATCH_VALUE = "match_value";
    /**
     * MAX_SIZE holds "maximum_image_side", a value that differs from its name.
     */
    final String MAX_SIZE = "maximum_image_side";
    final String MEDIA_TYPE = "media_type";
    final String MEETING = "meeting";
    final String MESSAGE = "message";
    final String MESSAGES = "messages";
    final String MODULE = "module";
    final String NAME = "name";
    final String NEW = "new";
    final String NEW_MESSAGES = "new_messages";
    final String NEW_URGENT_MESSAGES = "new_urgent_messages";
    final String NOTE = "note";
    final String NUMBER_OF_RINGS = "number_of_rings";
    final String OFFICENAME = "office_name";
    final String OFFLINE = "offline";
    final String OFFSET = "offset";
    final String OLD_MESSAGES = "old_messages";
    final String OLD_URGENT_MESSAGES = "old_urgent_messages";
    final String ON_HOLD = "on_hold";
    final String OPEN = "open";
    final String OPTION = "option";
    final String OPTIONS = "options";
    final String ORGANIZATION = "organization";
    final String ORGANIZATION_GROUP = "organization_group";
    final String ORGANIZATION_GROUPS = "organization_groups";
    final String ORGANIZER = "organizer";
    final String ORIGINAL_VALUE = "original_value";
    final String OR_OPERATOR = "or_operator";
    final String OWNER = "owner";
    final String OWN_USER = "own_user";
    final String PARENT = "parent";
    final String PARK = "park";
    final String PASSWORD = "password";
    final String PERFORMANCE = "performance";
    final String PERMISSION = "permission";
    final String PERMISSIONS = "permissions";
    /**
     * The PERMISSION_ values drop their prefix, so PERMISSION_ABSENCE is "absence" and
     * PERMISSION_FORWARD is "forward", the same as ABSENCE and FORWARD.
     */
    final String PERMISSION_ABSENCE = "absence";
    final String PERMISSION_ABSENCE_FORWARD = "absence_forward";
    final String PERMISSION_CALL_CONTROL = "call_control";
    final String PERMISSION_FORWARD = "forward";
    final String PERMISSION_PICK = "pick";
    /**
     * The value runs its words together with no separator: "persistentconnectionsubscription".
     */
    final String PERSISTENT_CONNECTION_SUBSCRIPTION = "persistentconnectionsubscription";
    final String PHONE = "phone";
    final String PHONENUMBERS = "phone_numbers";
    /**
     * The PHONE_ values mostly drop their prefix ("fax", "home", "mobile"). PHONE_LYNC and
     * PHONE_SHORT instead add a "_number" suffix.
     */
    final String PHONE_FAX = "fax";
    final String PHONE_HOME = "home";
    final String PHONE_LYNC = "lync_number";
    final String PHONE_MOBILE = "mobile";
    final String PHONE_NUMBER = "phone_number";
    final String PHONE_OFFICE = "office";
    final String PHONE_OFFICE_BROADWORKS = "office_broadworks";
    final String PHONE_OFFICE_CUCM = "office_cucm";
    final String PHONE_PAGER = "pager";
    final String PHONE_SHORT = "short_number";
    final String PING = "ping";
    final String PONG = "pong";
    final String POSTALCODE = "postal_code";
    final String PROPERTY = "property";
    final String QUEUE = "queue";
    final String QUEUES = "queues";
    final String QUEUE_COLOR = "queue_color";
    final String QUEUE_DIGITS = "queue_digits";
    final String QUEUE_SCOPE = "queue_scope";
    final String QUEUE_STATISTICS = "queue_statistics";
    final String QUEUE_USERS = "queue_users";
    final String READ = "read";
    final String REASON = "reason";
    /**
     * REASON_CODE is just "code". REASON_CODES_CALL and REASON_CODES_REQUEST put their qualifier
     * first ("call_reason_codes", "request_reason_codes"), while the other REASON_CODES_ values
     * keep the prefix first.
     */
    final String REASON_CODE = "code";
    final String REASON_CODES = "reason_codes";
    final String REASON_CODES_CALL = "call_reason_codes";
    final String REASON_CODES_FORCE = "reason_codes_force";
    final String REASON_CODES_LOGOUT = "reason_codes_logout";
    final String REASON_CODES_MULTIPLE = "reason_codes_multiple";
    final String REASON_CODES_REQUEST = "request_reason_codes";
    final String REASON_CODES_STANDBY = "reason_codes_standby";
    final String RECIPIENT = "recipient";
    final String RECORD = "record";
    final String REDIRECT = "redirect";
    final String REDIRECT_TO = "redirect_to";
    final String REGISTRATION_ID = "registration_id";
    final String REMOTE_ANSWER_CALLS_ENABLED = "remote_answer_calls_enabled";
    final String REMOTE_OFFICE = "remote_office";
    final String REMOTE_REDIRECT_CALLS_ENABLED = "remote_redirect_calls_enabled";
    final String REMOVE = "remove";
    final String REMOVED = "removed";
    /**
     * The value is "requestid" with no underscore, unlike the other _ID constants such as
     * "call_id".
     */
    final String REQUEST_ID = "requestid";
    final String REQUEST_TYPE = "request_type";
    final String RESOURCE = "resource";
    final String RESOURCES = "resources";
    final String RESULT = "result";
    final String RESUME = "resume";
    final String RESUME_PARKED = "resume_parked";
    final String RINGSPLASH = "ringsplash";
    final String RING_IF_BUSY = "ring_if_busy";
    final String ROOM = "room";
    final String ROOMS = "rooms";
    final String ROUTING_PRIORITY = "routing_priority";
    final String SCOPE = "scope";
    /**
     * The SCOPE_ values drop their prefix. SCOPE_SAME_QUEUES_LOGGED_IN is "same_queue_logged_in",
     * so joining SCOPE_SAME_QUEUES and "_logged_in" gives "same_queues_logged_in", which does not
     * equal it.
     */
    final String SCOPE_ALL = "all";
    final String SCOPE_LOGGED_IN = "logged_in";
    final String SCOPE_MY_CURRENT_QUEUES = "my_current_queues";
    final String SCOPE_MY_QUEUES = "my_queues";
    final String SCOPE_SAME_QUEUES = "same_queues";
    final String SCOPE_SAME_QUEUES_LOGGED_IN = "same_queue_logged_in";
    final String SEARCH_ALL_DAY = "search_all_day";
    final String SEARCH_IN_SUB_VALUES = "search_in_sub_values";
    final String SECRETARY = "secretary";
    final String SECURITY = "security";
    final String SELF_INITIATED_CALL_INCOMING = "self_initiated_call_incoming";
    final String SENDER = "sender";
    final String SEND_MESSAGE = "send_message";
    final String SEND_MESSAGE_FAILED = "send_message_failed";
    final String SERVICE_AVAILABLE = "service_available";
    final String SERVICE_GOAL_MET_PERCENT = "service_goal_met_percent";
    final String SERVICE_GOAL_SECS = "service_goal_secs";
    final String SET = "set";
    final String SEVERITY = "severity";
    final String SIMULTANEOUS_RINGING = "simultaneous_ringing";
    final String SOCIAL_TEXT = "social_text";
    final String SOCIAL_TYPE = "social_type";
    final String STANDBY_ACTIVE = "standby_active";
    final String STANDBY_USERS = "standby_users";
    final String START_TIME = "start_time";
    final String STATE = "state";
    final String STATEPROVINCE = "state_province";
    final String STATE_CAUSE = "state_cause";
    final String STATUS = "status";
    final String STATUS_CONTACT_CENTER = "contact_center";
    final String STATUS_CUP = "cup";
    final String STATUS_LYNC = "lync";
    final String STATUS_SAMETIME = "sametime";
    /**
     * The STATUS_ values drop their prefix. STATUS_UNIFIED equals UNIFIED at 386, both "unified".
     */
    final String STATUS_UNIFIED = "unified";
    /**
     * The STREAM_ values are the only ones here that use '-' as a separator, as in "stream-chat".
     * Code that splits keys on '_' would treat each of them as one word.
     */
    final String STREAM_CHAT = "stream-chat";
    final String STREAM_CONTACT_CENTER = "stream-contactcenter";
    final String STREAM_DIRECTORY = "stream-directory";
    final String STREAM_STATUS = "stream-status";
    final String STREETADDRESS = "street_address";
    final String SUBJECT = "subject";
    final String SUBSCRIBE = "subscribe";
    final String SUBSCRIBED = "subscribed";
    final String SUBSCRIPTION = "subscription";
    final String SUBSCRIPTIONS = "subscriptions";
    final String SURNAME = "surname";
    final String SYSTEM_KEYWORDS = "system_keywords";
    final String TAG_TYPE = "tag_type";
    final String TALKING = "talking";
    final String TARGET = "target";
    final String TARGET_STATUS = "target_status";
    final String TEMPLATE = "template";
    final String TEMPLATES = "templates";
    final String TEMPLATE_ID = "template_id";
    final String TERMINAL_ID = "terminal_id";
    final String TEXT = "text";
    final String TEXT_COLOR = "text_color";
    final String THREAD = "thread";
    final String TIMESTAMP = "timestamp";
    final String TIMEZONE = "timezone";
    final String TITLE = "title";
    final String TO = "to";
    final String TOGGLE_CALLS = "toggle_calls";
    final String TOTAL = "total";
    final String TOTAL_USERS = "total_users";
    final String TO_DATE = "to_date";
    final String TO_MINUTES_IN_DAY = "to_minutes_in_day";
    final String TRANSFER = "transfer";
    final String TRANSFER_TO_AGENT = "transfer_to_agent";
    final String TRANSFER_TO_QUEUE = "transfer_to_queue";
    final String TYPE = "type";
    final String UNIFIED = "unified";
    final String UNIFIED_VOICE_AND_EMAIL_MESSAGING = "unified_voice_and_email_messaging";
    final String UNKNOWN = "unknown";
    final String UNSUBSCRIBE = "unsubscribe";
    final String URGENT = "urgent";
    final String USER = "user";
    final String USERS = "users";
    final String USER_ID = "user_id";
    final String USER_IMAGE = "user_image";
    final String USER_STATUS = "user_status";
    final String USE_AND_OR = "use_and_or";
    final String USSDCODE = "ussdcode";
    final String VALUE = "value";
    final String VIDEO = "video";
    final String VISIBLE_IN = "visible_in";
    final String VISIBLE_TO = "visible_to";
    final String VISIBLE_TO_OWNER = "visible_to_owner";
    final String VOICEMAIL = "voicemail";
    final String VOICEMAIL_LIST = "voicemail_list";
    final String VOICEMAIL_SETTINGS = "voicemail_settings";
    /**
     * Each VOICEMAIL_SETTINGS_ value drops the prefix. For example,
     * VOICEMAIL_SETTINGS_PROCESSING_TYPE is just "processing_type".
     */
    final String VOICEMAIL_SETTINGS_ALWAYS_REDIRECT_TO_VOICEMAIL = "always_redirect_to_voicemail";
    final String VOICEMAIL_SETTINGS_BUSY_REDIRECT_TO_VOICEMAIL = "busy_redirect_to_voicemail";
    final String VOICEMAIL_SETTINGS_CARBON_COPY_EMAIL_ADDRESS = "carbon_copy_email_address";
    final String VOICEMAIL_SETTINGS_DELIVERY_EMAIL_ADDRESS = "delivery_email_address";
    final String VOICEMAIL_SETTINGS_NOTIFY_EMAIL_ADDRESS = "notify_email_address";
    final String VOICEMAIL_SETTINGS_NO_ANSWER_REDIRECT_TO_VOICEMAIL = "no_answer_redirect_to_voicemail";
    final String VOICEMAIL_SETTINGS_OUT_OF_PRIMARY_ZONE_REDIRECT_TO_VOICEMAIL = "out_of_primary_zone_redirect_to_voicemail";
    final String VOICEMAIL_SETTINGS_PROCESSING_TYPE = "processing_type";
    final String VOICEMAIL_SETTINGS_SEND_CARBON_COPY_VOICE_MESSAGE = "send_carbon_copy_voice_message";
    final String VOICEMAIL_SETTINGS_SEND_VOICE_MESSAGE_NOTIFY_EMAIL = "send_voice_message_notify_email";
    final String VOICEMAIL_SETTINGS_TRANSFER_ON_ZERO_TO_PHONE_NUMBER = "transfer_on_zero_to_phone_number";
    final String VOICEMAIL_SETTINGS_TRANSFER_PHONE_NUMBER = "transfer_phone_number";
    final String VOICEMAIL_SETTINGS_USE_PHONE_MESSAGE_WAITING_INDICATOR = "use_phone_message_waiting_indicator";
    final String WAIT_TIME = "wait_time";
    final String WARNING_SECS = "warning_seconds";
    final String WILL_ABANDON_CALLS = "will_abandon_calls";
    final String WILL_ABANDON_QUEUES = "will_abandon_queues";
    final String WORK_STATE = "work_state";
    /**
     * WORK_STATE_ACTIVE equals ACTIVE at 9. WORK_STATE_INACTIVE and WORK_STATE_STANDBY have no
     * other constant with the same value.
     */
    final String WORK_STATE_ACTIVE = "active";
    final String WORK_STATE_INACTIVE = "inactive";
    final String WORK_STATE_STANDBY = "standby";
    final String WRAPUP_REMAINING = "wrapup_remaining";
    final String WRAPUP_TOTAL = "wrapup_total";
    final String ZYTAG = "zytag";

    /**
     * This field is declared Object and set by a method call, so it is not a compile-time
     * constant. Readers fetch it from the interface at run time, and the first read starts the
     * interface's initialization, which runs utcDayBegin(). Reading only the String constants
     * above does not do this. Because the type is Object, callers need equals, toString or a cast
     * to use it as text.
     */
    final Object UTC_DAY_BEGIN = utcDayBegin();

    /**
     * A static interface method is implicitly public. It returns a string literal, and Java
     * interns string literals, so every call returns the same instance that UTC_DAY_BEGIN holds.
     */
    static Object utcDayBegin() {
        return "utc_day_begin";
    }
}
