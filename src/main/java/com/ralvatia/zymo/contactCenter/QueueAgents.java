/*
 * Draws one slot per agent subscribed to a queue, left to right, each a black-outlined box filled
 * with a vertical gradient whose colours come from the agent's state and work state. setData
 * stores the queue and a map from user id to CCUser, sorts the queue's subscriber list in place
 * with AgentComparator and requests a redraw; onDraw then walks that sorted list. Each subscriber
 * is looked up in the map by its user id, so one missing from the map is neither ordered nor
 * drawn. onSizeChanged must run before drawing, since it creates the bitmap and paint that onDraw
 * uses.
 */
package com.ralvatia.zymo.contactCenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.ralvatia.zymo.R;
import com.ralvatia.zymo.contactCenter.data.CCQueue;
import com.ralvatia.zymo.contactCenter.data.CCQueueSubscriber;
import com.ralvatia.zymo.contactCenter.data.CCUser;
import com.ralvatia.zymo.contactCenter.data.UserState;
import com.ralvatia.zymo.contactCenter.data.UserWorkState;
import com.ralvatia.zymo.data.TriBool;

import java.util.Collections;
import java.util.Comparator;

public class QueueAgents extends View {

    /**
     * Slot width and gap in pixels, read from dimension resources in init.
     */
    int agentWidth;
    int agentSpacing;
    /**
     * Set whenever new data or a new bitmap arrives; onDraw repaints the slots only while it is
     * true.
     */
    boolean redraw = true;

    /**
     * Each pair is the top and bottom colour of a slot's gradient for one agent condition.
     */
    int idleHigh, idleLow;
    int inactiveHigh, inactiveLow;
    int busyHigh, busyLow;
    int wrapupHigh, wrapupLow;
    int standbyHigh, standbyLow;
    int unavailableHigh, unavailableLow;


    Paint mPaint;
    CCQueue mQueue;
    Bitmap mBmp;
    Canvas mCanvas;

    /**
     * Maps a subscriber's user id to its CCUser; both the comparator and drawAgent read it.
     */
    SparseArray<CCUser> mAgentMap;

    public QueueAgents(Context context) { super(context); init(context); }
    public QueueAgents(Context context, AttributeSet attrs) { super(context, attrs); init(context); }
    public QueueAgents(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); init(context); }

    private void init(Context context) {
        setWillNotDraw(false);

        // Adding 0.5 before truncating rounds the pixel size to the nearest whole pixel, so 12.6
        // becomes 13 and 12.4 becomes 12.
        agentWidth = (int)(getResources().getDimension(R.dimen.agent_width) + 0.5f);
        agentSpacing = (int)(getResources().getDimension(R.dimen.agent_spacing) + 0.5f);

        idleHigh = Color.argb(255, 135,235,135);
        idleLow = Color.argb(255, 15,115,15);
        inactiveHigh = Color.argb(255, 242,242,242);
        inactiveLow = Color.argb(255, 141,141,141);

        busyHigh = Color.argb(255, 244,135,135);
        busyLow = Color.argb(255, 151,15,15);

        wrapupHigh = Color.argb(255, 255,255,135);
        wrapupLow =  Color.argb(255, 255,255,15);

        standbyHigh = Color.argb(255, 255,244,135);
        standbyLow = Color.argb(255, 255,151,15);

        unavailableHigh = Color.argb(255, 135,135,135);
        unavailableLow = Color.argb(255, 15,15,15);

    }

    /**
     * Orders subscribers for display: BackupReady subscriptions go last, idle agents who are
     * Active or on Standby come before agents in other states, idle agents in other work states go
     * after them, and agents in the same state are ordered by work state.
     */
    private class AgentComparator implements Comparator<CCQueueSubscriber> {
        @Override
        public int compare(CCQueueSubscriber lhs, CCQueueSubscriber rhs) {

            // A BackupReady subscriber sorts after any other, whatever its agent's state.
            if (lhs.getSubscriptionType() == CCQueueSubscriber.SubscriptionType.BackupReady)
                return 1;
            if (rhs.getSubscriptionType() == CCQueueSubscriber.SubscriptionType.BackupReady)
                return -1;

            CCUser lu = mAgentMap.get(lhs.getCcUserID());
            CCUser ru = mAgentMap.get(rhs.getCcUserID());

            // If either user is missing from the map the pair counts as equal, and since
            // Collections.sort is stable they keep their current order.
            if (lu == null || ru == null) return 0;
            if (lu.getState() == ru.getState()) {
                // if both the same state sort by work state instead
                return lu.getWorkState().compareTo(ru.getWorkState());
            } else {
                // For example, an Idle agent on Standby against a Busy agent returns -1 and is
                // drawn first, while an Idle Inactive agent against the same Busy agent returns 1.
                if (lu.getState() == UserState.Idle) {
                    // If we are idle but inactive, then put us after the rhs
                    if (lu.getWorkState() == UserWorkState.Active || lu.getWorkState() == UserWorkState.Standby)
                        return -1;
                    else
                        return 1;
                } else {
                    if (ru.getState() == UserState.Idle) {
                        if (ru.getWorkState() == UserWorkState.Active  || ru.getWorkState() == UserWorkState.Standby)
                            return 1;
                        else
                            return -1;
                    }

                }

                // Neither side is Idle here, so the state's own compare decides.
                return lu.getState().compare(ru.getState());
            }

        }

    }
    /**
     * Sorts the caller's subscriber list in place, so the CCQueue passed in is reordered; agentMap
     * must already hold the users being compared.
     */
    public void setData(CCQueue q, SparseArray<CCUser> agentMap) {
        mAgentMap = agentMap;
        mQueue = q;
        Collections.sort(q.getSubscribers(), new AgentComparator());
        redraw = true;
        invalidate();
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        createBitmap(w, h);
    }

    /**
     * Recreated at every size change; mPaint made here is the paint onDraw passes to drawAgent,
     * and the bitmap is drawn after the slots.
     */
    void createBitmap(int w, int h) {
        mBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBmp);
        mPaint = new Paint();
        redraw = true;
    }
    @Override
    public void onDraw(Canvas canvas) {

        // Nothing is drawn until setData has supplied a queue with a subscriber list.
        if (mQueue== null || mQueue.getSubscribers() == null) return;

        int w = getWidth();
        int h = getHeight();

        if (redraw) {

            // draw each agent from the saved list.
            int x = 0;
            // Null subscribers are skipped without advancing x, whereas a subscriber whose user is
            // missing still takes a slot, because x advances after drawAgent returns.
            for (CCQueueSubscriber sub: mQueue.getSubscribers()) {
                if (sub == null) continue;
                drawAgent(canvas, mPaint, sub, x, w, h);
                // With agentWidth 40 and agentSpacing 4 the slots start at 0, 44, 88 and so on.
                x += (agentWidth + agentSpacing);
            }
        }

        // draw the bmp image.
        canvas.drawBitmap(mBmp, 0, 0, mPaint);

    }
    private void drawAgent(Canvas canvas, Paint paint, CCQueueSubscriber sub, int x, int w, int h) {

        CCUser u = mAgentMap.get((sub.getCcUserID()));
        if (u == null) return;
        int x2 = x + agentWidth;
        // Only whole slots are drawn: in a view 200 wide with width 40 and spacing 4, the fifth
        // slot at x 176 would end at 216 and is skipped, as is every later one.
        if (x2 < w) {
            // The shader is cleared so the black box is a plain fill; the gradient later covers it
            // inset by one pixel, leaving a one-pixel black border.
            paint.setColor(Color.BLACK);
            paint.setShader(null);
            canvas.drawRect(x, 0, x2, h - 1, paint);

            // Black stays the gradient for any state or work state the switch below does not set,
            // such as Offline or Unknown.
            int color1 = Color.BLACK;
            int color2 = Color.BLACK;

            switch (u.getState()) {
                case Idle:

                    switch (u.getWorkState()) {
                        case Inactive:
                        case InactiveQC:
                            // inactive.
                            color2 = inactiveLow;
                            color1 = inactiveHigh;
                            break;

                        case Standby:
                        case Active:
                            // But the queues can override standby/active....
                            if (mQueue.isStandbyActive() == TriBool.True) {
                                color2 = idleLow;
                                color1 = idleHigh;
                            } else if (mQueue.isStandbyActive() == TriBool.False) {
                                // this will get standby, but other types will = active
                                switch (sub.getSubscriptionType()) {
                                    case BackupReady:
                                        color2 = standbyLow;
                                        color1 = standbyHigh;
                                        break;

                                    default:
                                        color2 = idleLow;
                                        color1 = idleHigh;
                                        break;
                                }

                            } else {

                                // Same logic as above, knowing the state
                                switch (sub.getSubscriptionType()) {
                                    case BackupReady:
                                        color2 = standbyLow;
                                        color1 = standbyHigh;
                                        break;

                                    default:
                                        color2 = idleLow;
                                        color1 = idleHigh;
                                        break;
                                }
                            }

                            break;

                    }
                    break;

                case Busy:
                    // busy
                    color2 = busyLow;
                    color1 = busyHigh;
                    break;

                case WrapUp:
                    // wrap up
                    color1 = wrapupHigh;
                    color2 = wrapupLow;
                    break;

                case Unavailable:
                    color1 = unavailableHigh;
                    color2 = unavailableLow;
                    break;

                case Offline:
                case Unknown:
                    Log.d("Ralvatia", u.getState() + " agent state encountered.");
                    break;
            }
            // The gradient runs top to bottom from the high colour at y 1 to the low colour at h -
            // 2; CLAMP holds the end colours beyond that range.
            paint.setShader(new LinearGradient(0,1,0,h - 2, color1, color2, Shader.TileMode.CLAMP));
            canvas.drawRect(x + 1, 1, x2 - 1, h - 2, paint);
        }

    }
}
