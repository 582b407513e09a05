package com.ralvatia.zymo.contactCenter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.animation.ScaleAnimation;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.Capability;
import com.ralvatia.zymo.DockNotification;
import com.ralvatia.zymo.GenericFragmentActivity;
import com.ralvatia.zymo.Navigator;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.contactCenter.data.CCQueue;
import com.ralvatia.zymo.contactCenter.data.Scope;
import com.ralvatia.zymo.contactCenter.data.UserState;
import com.ralvatia.zymo.contactCenter.data.UserWorkState;

import java.util.ArrayList;
import java.util.List;

/**
 * The contact center screen: the agent state panel (CallControl) and the talking call
 * (ActiveCallInformation) above the agents and queues tabs. Queue details and the standby and
 * logout reason code prompt open over the tabs.
 *
 * The static helpers keep the agent's contact center state for the whole app in the
 * "contact_center" preferences. A change of the state, work state or call flags is broadcast as
 * "cc_state_updated", with the state's lowercase name (UserState.toString) in "user_state".
 */
public class ContactCenter extends GenericFragmentActivity implements ReasonCodesQuery.ReasonCodeHost,
        QueueDetailsFragment.QueueDetailHost, Auth.PersistentConnectionStateListener {

    /**
     * Implemented by the fragments of this screen; they register in onActivityCreated and hear
     * what one of them changed.
     */
    public interface FragmentListener {
        /** The own state was changed from this screen. */
        void ownStateChanged();

        void reloadRequested(boolean fullReload);

        /** Redraw from the stored state without asking the server. */
        void refresh();

        void setUserHasNoQueues(boolean userHasNoQueues);
    }

    private static final String PREFS = "contact_center";
    private static final String STATE_UPDATED = "cc_state_updated";
    private static final String USER_STATE = "user_state";
    private static final String WORK_STATE = "work_state";
    private static final String CALL_ON_HOLD = "call_on_hold";
    private static final String CALL_TALKING = "call_talking";
    private static final String LOGGED_OUT = "logged_out";
    private static final String FOLLOW_ME = "follow_me";
    private static final String FOLLOW_ME_NUMBER = "follow_me_number";
    private static final String ASKING_REASON_CODES = "asking_reason_codes";
    private static final String IGNORED_REASON_CODES_QUEUE = "ignored_reason_codes_queue";
    private static final String LAST_REASON_CODES_CALL = "last_reason_codes_call";

    private static final String TAG_REASON_CODES = "reasoncodes";

    private final List<FragmentListener> mListeners = new ArrayList<>();
    private Auth mAuth;
    private UserState mStatus;
    private CallControl mCallControl;
    private QueuesFragment mQueues;
    private Scope mAgentScope;
    private Scope mQueueScope;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the layout's fragments can ask for it.
        mAuth = Auth.getInstance(this);
        mStatus = getState(this);

        // CallControl and ActiveCallInformation are <fragment> tags of this layout.
        setContentView(R.layout.contact_center);
        setTitle(R.string.contact_center);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new TabAdapter(getSupportFragmentManager(), this));
        TabLayout tabs = (TabLayout) findViewById(R.id.titles);
        tabs.setupWithViewPager(pager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The agents and queues tabs get live updates from the contact center stream while shown.
        mAuth.setPersistentConnectionStateListener(this);
        mAuth.establishPersistentConnection("stream-contactcenter");
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAuth.disconnectPersistentConnection();
    }

    @Override
    protected boolean drawerReplacesBack() {
        return true;
    }

    @Override
    protected String getNavigationId() {
        return Navigator.CONTACT_CENTER;
    }

    public Auth getAuth() {
        return mAuth;
    }

    public void registerListener(FragmentListener listener) {
        // Pager fragments register again each time they are re-attached.
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    /**
     * Keeps the state panel, which finishes a standby or logout picked in the reason code prompt,
     * and the queues tab, which looks queues up by id.
     */
    public void setFragment(Fragment fragment) {
        if (fragment instanceof CallControl)
            mCallControl = (CallControl) fragment;
        else if (fragment instanceof QueuesFragment)
            mQueues = (QueuesFragment) fragment;
    }

    /**
     * The state CallControl last showed; until then the stored one.
     */
    public UserState getStatus() {
        return mStatus;
    }

    /**
     * Called by CallControl with every state it shows, so the tabs redraw their call and transfer
     * buttons.
     */
    public void stateUpdated(UserState state) {
        mStatus = state;
        refresh();
    }

    public void ownStateChanged() {
        for (FragmentListener listener : new ArrayList<>(mListeners))
            listener.ownStateChanged();
    }

    public void reload(boolean fullReload) {
        for (FragmentListener listener : new ArrayList<>(mListeners))
            listener.reloadRequested(fullReload);
    }

    public void refresh() {
        for (FragmentListener listener : new ArrayList<>(mListeners))
            listener.refresh();
    }

    public void setUserHasNoQueues(boolean userHasNoQueues) {
        for (FragmentListener listener : new ArrayList<>(mListeners))
            listener.setUserHasNoQueues(userHasNoQueues);
    }

    public void agentScopeChanged(Scope scope) {
        mAgentScope = scope;
        updateStreamSubscription();
    }

    public void queueScopeChanged(Scope scope) {
        mQueueScope = scope;
        updateStreamSubscription();
    }

    /**
     * The stream carries the queues and agents of the scopes the two tabs show. Sent once both are
     * known, and again whenever the connection comes up.
     */
    private void updateStreamSubscription() {
        if (mAgentScope != null && mQueueScope != null)
            new Actions(mAuth).updateStreamSubscription(mQueueScope, mAgentScope);
    }

    @Override
    public void persistentConnectionStateChanged(boolean connected) {
        if (connected)
            updateStreamSubscription();
    }

    /**
     * Opens the queue's statistics over the tabs, growing out of the tapped row at x, y. Back
     * closes them.
     */
    public void showQueueDetails(CCQueue queue, int x, int y) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.queueDetails, QueueDetailsFragment.createInstance(queue.getId(), queue.getName()))
                .addToBackStack(null)
                .commit();

        ScaleAnimation grow = new ScaleAnimation(0, 1, 0, 1, x, y);
        grow.setDuration(300);
        findViewById(R.id.queueDetails).startAnimation(grow);
    }

    @Override
    public CCQueue getQueue(String queue) {
        return mQueues == null ? null : mQueues.getQueue(queue);
    }

    /**
     * Shows the reason code prompt over the tabs; the answer goes back to the state panel.
     */
    public void queryStateReasonCodes(ReasonCodesQuery.Cause cause, CallControl callControl) {
        mCallControl = callControl;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.reasonCodesQuery, ReasonCodesQuery.newInstance(cause, null), TAG_REASON_CODES)
                .commit();
    }

    @Override
    public void reasonCodeQueryCancel() {
        FragmentManager manager = getSupportFragmentManager();
        Fragment query = manager.findFragmentByTag(TAG_REASON_CODES);
        if (query != null)
            manager.beginTransaction().remove(query).commit();
    }

    /**
     * Standby and logout are asked here; like ReasonCodeQueryActivity it sends the first selected
     * code.
     */
    @Override
    public void reasonCodeQueryOk(ReasonCodesQuery.Cause cause, String[] selection) {
        reasonCodeQueryCancel();
        if (cause == ReasonCodesQuery.Cause.Standby && mCallControl != null)
            mCallControl.setOnlineStateFinal(UserWorkState.Standby, selection.length > 0 ? selection[0] : null);
        else if (cause == ReasonCodesQuery.Cause.Logout && mCallControl != null)
            mCallControl.setOffline(selection[0]);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // The agent's state, kept for the whole app

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Nothing stored reads as Offline, as UserState.parse(null) gives.
     */
    public static UserState getState(Context context) {
        return UserState.parse(prefs(context).getString(USER_STATE, null));
    }

    /**
     * Stored as the constant's name, which UserWorkState.parse expects. Never null.
     */
    public static UserWorkState getWorkState(Context context) {
        return UserWorkState.parse(prefs(context).getString(WORK_STATE, UserWorkState.Unknown.name()));
    }

    public static void setState(Context context, UserState state) {
        setCombinedState(context, state, getWorkState(context), hasCallOnHold(context),
                hasCallTalking(context), false);
    }

    /**
     * Stores the state with its call flags and, when any of them changed, broadcasts it and redraws
     * the dock notification. A null work state is stored as Unknown. The reason code prompt only
     * stays up while Busy, so any other state ends its asking flag. updateDock redraws the dock
     * without a change too, for the services that change the state from it or in the background.
     */
    public static void setCombinedState(Context context, UserState state, UserWorkState workState,
                                        boolean callOnHold, boolean callTalking, boolean updateDock) {
        if (workState == null)
            workState = UserWorkState.Unknown;
        boolean changed = state != getState(context) || workState != getWorkState(context)
                || callOnHold != hasCallOnHold(context) || callTalking != hasCallTalking(context);

        SharedPreferences.Editor editor = prefs(context).edit()
                .putString(USER_STATE, state.toString())
                .putString(WORK_STATE, workState.name())
                .putBoolean(CALL_ON_HOLD, callOnHold)
                .putBoolean(CALL_TALKING, callTalking);
        if (state != UserState.Busy)
            editor.remove(ASKING_REASON_CODES);
        editor.commit();

        if (changed)
            broadcastState(context);
        if (changed || updateDock)
            DockNotification.updateDock(context);
    }

    private static void broadcastState(Context context) {
        Intent intent = new Intent(STATE_UPDATED);
        intent.setPackage(context.getPackageName());
        intent.putExtra(USER_STATE, getState(context).toString());
        context.sendBroadcast(intent);
    }

    private static void setCallFlags(Context context, boolean callOnHold, boolean callTalking) {
        setCombinedState(context, getState(context), getWorkState(context), callOnHold, callTalking, false);
    }

    public static boolean hasCallOnHold(Context context) {
        return prefs(context).getBoolean(CALL_ON_HOLD, false);
    }

    public static void setCallOnHold(Context context, boolean callOnHold) {
        setCallFlags(context, callOnHold, hasCallTalking(context));
    }

    public static boolean hasCallTalking(Context context) {
        return prefs(context).getBoolean(CALL_TALKING, false);
    }

    public static void setCallTalking(Context context, boolean callTalking) {
        setCallFlags(context, hasCallOnHold(context), callTalking);
    }

    /**
     * While the held and the talking call swap, the talking one goes on hold and the held one
     * rings back, so for that moment there is only a held call.
     */
    public static void togglingCalls(Context context) {
        setCallFlags(context, true, false);
    }

    /**
     * Logged in to the contact center: any state but Offline and Unknown.
     */
    private static boolean inContactCenter(Context context) {
        UserState state = getState(context);
        return state != UserState.Offline && state != UserState.Unknown;
    }

    /**
     * A contact center call is talking, with or without another on hold: it can be transferred
     * (bridged when one is on hold).
     */
    public static boolean canTransfer(Context context) {
        return inContactCenter(context) && hasCallTalking(context);
    }

    /**
     * A talking call and none on hold: it can be put on hold or transferred.
     */
    public static boolean canHoldTransfer(Context context) {
        return canTransfer(context) && !hasCallOnHold(context);
    }

    /**
     * A held call and none talking: it can be resumed.
     */
    public static boolean canResume(Context context) {
        return inContactCenter(context) && hasCallOnHold(context) && !hasCallTalking(context);
    }

    /**
     * One call on hold and one talking: they can be bridged or toggled.
     */
    public static boolean canBridgeToggle(Context context) {
        return canTransfer(context) && hasCallOnHold(context);
    }

    /**
     * Calls are placed through the contact center while the agent is logged in to it.
     */
    public static boolean callViaCC(Context context) {
        return inContactCenter(context);
    }

    /**
     * Asks the server for the state in the background (StateRefresher stores the answer), for
     * users who may be agents.
     */
    public static void refreshState(Context context) {
        Auth auth = Auth.getInstance(context);
        if (auth.can(Capability.contactCenter) || auth.can(Capability.contactCenterNumberRequired))
            context.startService(new Intent(context, StateRefresher.class));
    }

    /**
     * Set when the agent logged out of the contact center or was logged out, which leaves her
     * Offline, with no calls and follow me off.
     */
    public static void setLoggedOut(Context context, boolean loggedOut) {
        prefs(context).edit().putBoolean(LOGGED_OUT, loggedOut).commit();
        if (loggedOut) {
            setFollowMe(context, false, null);
            setCombinedState(context, UserState.Offline, UserWorkState.Unknown, false, false, false);
        }
    }

    public static boolean didLogOut(Context context) {
        return prefs(context).getBoolean(LOGGED_OUT, false);
    }

    /**
     * The number is kept only while follow me is on.
     */
    public static void setFollowMe(Context context, boolean followMe, String number) {
        SharedPreferences.Editor editor = prefs(context).edit().putBoolean(FOLLOW_ME, followMe);
        if (followMe)
            editor.putString(FOLLOW_ME_NUMBER, number);
        else
            editor.remove(FOLLOW_ME_NUMBER);
        editor.commit();
    }

    public static boolean isFollowMe(Context context) {
        return prefs(context).getBoolean(FOLLOW_ME, false);
    }

    /**
     * Null when follow me is off or no number came with it.
     */
    public static String getFollowMeNumber(Context context) {
        return prefs(context).getString(FOLLOW_ME_NUMBER, null);
    }

    /**
     * Set while ReasonCodeQueryActivity is up; cleared when its codes are sent or the state leaves
     * Busy.
     */
    public static void askingReasonCodes(Context context, boolean asking) {
        prefs(context).edit().putBoolean(ASKING_REASON_CODES, asking).commit();
    }

    public static boolean isAskingReasonCodes(Context context) {
        return prefs(context).getBoolean(ASKING_REASON_CODES, false);
    }

    /**
     * The queue whose codes were just sent; with setLastReasonCodesCall it stops the same request
     * from opening the prompt again.
     */
    public static void ignoreReasonCodesQuery(Context context, String queue) {
        prefs(context).edit().putString(IGNORED_REASON_CODES_QUEUE, queue)
                .remove(ASKING_REASON_CODES).commit();
    }

    public static void setLastReasonCodesCall(Context context, String zyTag) {
        prefs(context).edit().putString(LAST_REASON_CODES_CALL, zyTag).commit();
    }

    /**
     * True while a prompt is up, or when the codes for this queue and call were already sent.
     */
    public static boolean shouldIgnoreReasonCodesQuery(Context context, String queue, String zyTag) {
        SharedPreferences sp = prefs(context);
        return isAskingReasonCodes(context)
                || (TextUtils.equals(queue, sp.getString(IGNORED_REASON_CODES_QUEUE, null))
                && TextUtils.equals(zyTag, sp.getString(LAST_REASON_CODES_CALL, null)));
    }
}
