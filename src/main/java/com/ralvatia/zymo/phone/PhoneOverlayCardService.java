/*
 * Shows a draggable floating card over other apps during a phone call. The card names the caller
 * and offers call-control buttons when the user has contact-center, BroadWorks or USSD-transfer
 * capability. onCreate decides whether to run at all and, outside contact center, adds the card at
 * once; the first onStartCommand reads the number and starts one server lookup, whose callback
 * fills in name, queue and colour and, in contact center, first adds the card. Every start command
 * reads the phone state and moves the card to the vertical offset stored for ringing or talking,
 * which onTouch saves after each drag. Closing runs a circular-reveal animation before stopping
 * the service, and onDestroy removes the windows and any receivers still registered. Below API 24,
 * while the screen is locked, a notification and a top hint ask for unlocking and are cleared on
 * unlock or when the call ends.
 */
package com.ralvatia.zymo.phone;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.widget.CardView;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;
import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.Capability;
import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.IdParseFormat;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.server.ActionsFactory;
import com.ralvatia.zymo.contactCenter.ContactCenter;
import com.ralvatia.zymo.contactCenter.data.CCCallInfo;
import com.ralvatia.zymo.contactCenter.data.UserState;
import com.ralvatia.zymo.dataprovider.PhoneCallReceiver;
import com.ralvatia.zymo.phoneActions.Actions;
import com.ralvatia.zymo.views.LoadingDots;

import java.util.List;

/**
 * Receives the results of the lookups started in fetchStatus and of the hold and toggle requests.
 * The hold, toggle and error handlers do nothing, so a failed request leaves the card as it was;
 * the one exception is getCompleteIDCallback(GKError), which still shows the card.
 */
public class PhoneOverlayCardService extends Service
        implements Actions.GetCallsCallback, com.ralvatia.zymo.calendar.server.Actions.GetIdCallback,
        Actions.GetCompleteIDCallback, com.ralvatia.zymo.contactCenter.Actions.HoldCallback,
        com.ralvatia.zymo.contactCenter.Actions.ToggleCallsCallback {
    /**
     * Intent extra key carrying the caller's number; only the value from the first start command
     * is read.
     */
    public static final String NUMBER = "number";

    // This view will be first added, then “morphed” relative to the initial request and the
    // incoming data.
    private CardView mRootView;

    // Other subviews of the root.
    private View mColor;
    private TextView mName;
    private TextView mQueue;

    private WindowManager mWindowManager;
    private ImageView mHold;
    private ImageView mTransfer;
    private ImageView mCall;
    private ImageView mBridge;
    private ImageView mToggle;
    private LoadingDots mLoading;
    private ImageView mClose;
    private View mMove;
    private View mNotificationHintView;

    /**
     * Caller number from the first start command; null before it arrives and when the intent had
     * no such extra. The card shows it until a server response replaces the name.
     */
    private String mNumber;

    /**
     * Each receiver field is non-null only while that receiver is registered, and each receiver
     * clears its own field when it unregisters itself, so onDestroy never unregisters it a second
     * time.
     */
    UnlockedReceiver mUnlockedReceiver;
    PhoneReceiver mPhoneReceiver;

    /**
     * Guards the one-time reading of the number; later start commands only re-evaluate the call
     * state.
     */
    boolean started = false;

    /**
     * Capabilities captured once in onCreate. They choose which lookup fetchStatus runs, whether
     * the queue line shows, and whether transfer offers options.
     */
    private boolean inCC = false;
    private boolean inBroadWorks = false;
    /**
     * Set to 1 or 2 in onCreate; it stays 0 only when onCreate stopped early. It selects the
     * initial button set.
     */
    private int noCalls = 0;
    private boolean canUSSD = false;

    // When set in the preferences, the overlay is only shown while the user is in CC.
    private boolean mOnlyShowInCC = false;

    // Set in onCreate; the lookup runs on the first start command, once the number is known.
    private boolean mFetchPending = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept so that every exit, including the early return below, hands back the base class's
        // value.
        int superStartCommand = super.onStartCommand(intent, flags, startId);

        Log.v("Ralvatia", "Overlay card service started");

        if (intent != null) {
            Bundle bundle = intent.getExtras();

            if (!started) {
                // This block will only be executed once.
                started = true;

                if (bundle != null) {
                    mNumber = bundle.getString(NUMBER);

                    // The card already exists when onCreate showed it outside contact center, so
                    // its name switches from the unknown placeholder to the number.
                    if (mRootView != null)
                        mName.setText(mNumber);
                } else
                if (mRootView != null)
                    mName.setText(R.string.unknown_caller);
            }
        }

        // The lookup runs only here, because it needs the number and onCreate runs before the
        // intent is seen. Clearing the flag first keeps later start commands from repeating it.
        if (mFetchPending) {
            mFetchPending = false;
            fetchStatus(Auth.getInstance(this));
        }

        // Every state other than off-hook, including idle or null, is treated as ringing.
        String state = PhoneCallReceiver.getCallState(PhoneOverlayCardService.this);

        // Remembered so the layout code below can tell the first placement, coming from
        // STATE_UNKNOWN, from a ringing/talking transition.
        int oldCallState = callState;

        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            Log.v("Ralvatia", "Overlay card - Phone is offhook");
            callStateKey = TALKING_POSITION;
            callState = STATE_TALKING;
        } else {
            Log.v("Ralvatia", "Overlay card - Phone is not offhook, must be ringing");
            callStateKey = RINGING_POSITION;
            callState = STATE_RINGING;
        }

        if (mRootView != null) {
            Log.v("Ralvatia", "Overlay card - Root view is not null, updating layout");
            tintColors();

            // Do we have a stored position for the new state?
            SharedPreferences prefs =
                    getSharedPreferences("com.ralvatia.zymo_preferences", Context.MODE_PRIVATE);
            // Positions are stored as "x;y" by onTouch. Only y is used because the card moves
            // vertically only. With nothing stored, "0;0" gives y = 0, which under the centred
            // gravity of the first placement is the middle of the screen.
            String position = prefs.getString(callStateKey, "0;0");

            int y = Integer.valueOf(position.split(";")[1]);

            WindowManager.LayoutParams params = (WindowManager.LayoutParams) mRootView.getLayoutParams();

            // First placement: centre the card and show the buttons only if already talking. For
            // example, a stored "0;-300" puts the card at an offset of -300 px from centre.
            if (oldCallState == STATE_UNKNOWN) {
                params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                mRootView.findViewById(R.id.buttons).setVisibility(
                        callState == STATE_TALKING ? View.VISIBLE : View.INVISIBLE);
                params.x = 0;
                params.y = y;

                try {
                    mWindowManager.updateViewLayout(mRootView, params);
                }
                catch (Exception e) {
                    // A failed update means the window is no longer attached. Dropping the
                    // reference makes animation frames, drags and later start commands skip the
                    // card.
                    mRootView = null;
                    Log.e("Ralvatia", "Trying to update detached view", e);
                    Log.e("ERR", e.getStackTrace().toString());
                }
            } else {
                // Animate to the new position.
                final int fy = y;
                // Later transitions slide the card from its current y to the stored one, frame by
                // frame, through stateChangeAnimationUpdate.
                final ValueAnimator animation = ValueAnimator.ofInt(params.y, fy);

                animation.addUpdateListener(this::stateChangeAnimationUpdate);
                animation.start();

                // Buttons fade in only on a ringing-to-talking change; talking to talking leaves
                // them as they are.
                if (callState == STATE_TALKING) {
                    if (oldCallState == STATE_RINGING) {
                        // Activate the buttons:
                        Log.v("Ralvatia", "Overlay card - Was ringing, now talking. Activate buttons");

                        View buttons = mRootView.findViewById(R.id.buttons);

                        buttons.setVisibility(View.VISIBLE);

                        // ViewPropertyAnimator needs API 12, so older devices show the buttons
                        // without fading and return here.
                        if (Build.VERSION.SDK_INT < 12) return superStartCommand;

                        buttons.setAlpha(0f);
                        buttons.animate().alpha(1f);
                    }
                } else {
                    // Deactivate the buttons.
                    mRootView.findViewById(R.id.buttons).setVisibility(View.INVISIBLE);
                }
            }
        }

        return superStartCommand;
    }

    /**
     * Applies each animated y to the card's window. Does nothing once the card reference has been
     * dropped.
     */
    private void stateChangeAnimationUpdate(ValueAnimator valueAnimator) {
        if (mRootView != null) {
            Integer value = (Integer) valueAnimator.getAnimatedValue();
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) mRootView.getLayoutParams();
            params.y = value;

            try {
                mWindowManager.updateViewLayout(mRootView, params);
            }
            catch (Exception e) {
                mRootView = null;
                Log.e("Ralvatia", "Trying to update detached view", e);
                Log.e("ERR", e.getStackTrace().toString());
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get the required properties:
        Auth auth = Auth.getInstance(this);

        SharedPreferences prefs = getSharedPreferences("com.ralvatia.zymo_preferences", MODE_PRIVATE);
        mOnlyShowInCC = prefs.getBoolean("showcallcardonlywhencc", false);

        // Check for existing sessions / capabilities.
        UserState userState = ContactCenter.getState(this);

        // Any contact-center state other than Unknown or Offline counts as being in CC.
        inCC = userState != UserState.Unknown && userState != UserState.Offline;

        if (mOnlyShowInCC && !inCC) {
            Log.v("Ralvatia", "Not in CC, but should only show overlay in CC. Stopping.");
            stopSelf();
            return;
        }

        inBroadWorks = auth.can(Capability.broadworksControl);

        canUSSD = auth.can(Capability.USSDTransfer);

        String state = PhoneCallReceiver.getCallState(this);

        // With two calls no idle check is needed. Otherwise one call is assumed, unless the phone
        // is idle, in which case there is nothing to control and the service stops.
        if (PhoneCallReceiver.hasSecondCall(this)) {
            Log.v("Ralvatia", "Overlay card - 2 calls");
            noCalls = 2;
        } else {
            if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                Log.v("Ralvatia", "No calls, stopping overlay");
                stopSelf();
                return;
            }

            Log.v("Ralvatia", "Overlay card - 1 call");
            noCalls = 1;
        }

        // Collects the capabilities for the log line. An empty result means no call control at
        // all, and the service stops.
        String avaliable = "";
        if (inCC) {
            avaliable += "in CC ";
        }
        if (inBroadWorks) {
            avaliable += "in BroadWorks ";
        }
        if (canUSSD) {
            avaliable += "can UUSD ";
        }

        if (avaliable.length() > 0) {
            Log.v("Ralvatia", avaliable + noCalls + " calls.");

            // Show the view right away, so a view is showing while we wait for the server
            // response. In CC the view is shown once the CC response arrives, because CC
            // might have a different name.
            if (!inCC)
                showView();

            // The lookup waits for onStartCommand, which supplies the number it needs.
            mFetchPending = true;
        } else {
            Log.v("Ralvatia", "No call control available, stopping overlay");

            stopSelf();
        }
    }

    /**
     * UNKNOWN lasts only until the first start command. The other two states select the stored
     * position key, the tint and whether the buttons show.
     */
    private static final int STATE_UNKNOWN = 0, STATE_RINGING = 10, STATE_TALKING = 11;
    private static final String RINGING_POSITION = "ringing_position";
    private static final String TALKING_POSITION = "talking_position";

    /**
     * Also read by showView. When showView runs from onCreate the state is still UNKNOWN, so the
     * buttons start hidden until onStartCommand places the card.
     */
    private int callState = STATE_UNKNOWN;
    private String callStateKey;

    /**
     * Adds the card window at most once. It returns if a card exists, so onCreate and the CC
     * callback can both call it. The subviews must be looked up before they are filled and given
     * listeners.
     */
    private void showView() {
        Log.v("Ralvatia", "Overlay card - Show view");

        if (mRootView != null) {
            Log.v("Ralvatia", "Overlay card - Rootview is now null. Not showing view");
            return;
        }

        eightDp = getResources().getDimension(R.dimen._16dp) / 2;

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mWindowManager = wm;

        mRootView = (CardView) View.inflate(this, R.layout.phone_overlay_card, null);

        final KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        // The lock check runs only above API 18. While locked, the unlock receiver, notification
        // and hint are set up before the card is added.
        if (Build.VERSION.SDK_INT > 18 && keyguardManager.isKeyguardLocked()) {
            Log.v("Ralvatia", "Overlay card - Screen is locked, show unlock notification");

            mUnlockedReceiver = new UnlockedReceiver();

            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            registerReceiver(mUnlockedReceiver, intentFilter);

            displayUnlockNotification();
            displayUnlockNotificationHint();
        }

		// A priority-phone window that can show over the lock screen. It is not focusable, so key
		// input stays with the app below.
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,

				(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		unpackView();
		fillInitialView();
		subscribeToButtons();

		if (callState == STATE_TALKING) {
			Log.v("Ralvatia", "Overlay card - Talking, show view");
			mRootView.findViewById(R.id.buttons).setVisibility(View.VISIBLE);
		} else {
			Log.v("Ralvatia", "Overlay card - Not talking, hide view");
			mRootView.findViewById(R.id.buttons).setVisibility(View.INVISIBLE);
		}

		wm.addView(mRootView, params);

		// Get screen size:
		screenDimensions = new Point();
		// setPosition uses the screen size to keep the card on screen.
		wm.getDefaultDisplay().getSize(screenDimensions);

		// Set the listener.
		mRootView.setOnTouchListener((View v, MotionEvent me) -> onTouch(v, me));

		fancyShow();
	}

	/**
	 * Fades the card in; below API 11 it simply appears.
	 */
	private void fancyShow() {
		if (Build.VERSION.SDK_INT < 11) return;

		mRootView.setAlpha(0f);
		mRootView.animate().alpha(1f);
	}

	// Adds a hint view at the top of the screen, pointing the user to the notification.
	private void displayUnlockNotificationHint() {
		// From API 24 on, neither the hint nor the notification is used, and the card shows
		// without them.
		if (Build.VERSION.SDK_INT >= 24) return;

		mNotificationHintView = View.inflate(this, R.layout.phone_overlay_card_notification_hint, null);
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,

				(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		params.gravity= Gravity.CENTER_HORIZONTAL | Gravity.TOP;

		mWindowManager.addView(mNotificationHintView, params);
	}

	@SuppressLint("InlinedApi")
	private void displayUnlockNotification() {
		Log.v("Ralvatia", "Overlay card - Talking, show view");
		if (Build.VERSION.SDK_INT >= 24) return;

		final NotificationManagerCompat manager = NotificationManagerCompat.from(this);

		Intent intent = new Intent(this, DummyActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);


		String notificationTitle = getResources().getString(R.string.unlock_for_call_control);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
		mBuilder.setLargeIcon(icon);
		mBuilder.setSmallIcon(R.drawable.icon_notification);
		mBuilder.setContentTitle(notificationTitle);
		mBuilder.setContentText("");
		mBuilder.setColor(0xffffffff);
		mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
		mBuilder.setVibrate(new long[] {});
		mBuilder.addAction(0, getString(R.string.overlay_card_unlock), pendingIntent);
		mBuilder.setContentIntent(pendingIntent);

		final Notification notification = mBuilder.build();
		if (Build.VERSION.SDK_INT >= 21) {
			notification.priority = Notification.PRIORITY_MAX;
			notification.visibility = Notification.VISIBILITY_PUBLIC;
		}
		// Auto-cancel removes the notification once it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

		manager.notify("unlock", 99, notification);

		mPhoneReceiver = new PhoneReceiver(manager);
		// Registered only here, so on API 24 and later, where the method returns early, no
		// phone-state receiver exists.
		registerReceiver(mPhoneReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
	}

	/**
	 * Cancels the unlock notification when the phone turns idle, then unregisters itself. Ringing
	 * and off-hook broadcasts are ignored.
	 */
	private class PhoneReceiver extends BroadcastReceiver {
		NotificationManagerCompat manager;

		PhoneReceiver(NotificationManagerCompat manager) {
			this.manager = manager;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
				Log.v("Ralvatia", "Overlay card - Call ended, hiding unlock hint");
				manager.cancel("unlock", 99);

				unregisterReceiver(this);
				mPhoneReceiver = null;
			}
		}
	}

	/**
	 * Starts at most one lookup, by priority: contact center, then BroadWorks, then the USSD id
	 * lookup only when a number is known. Results arrive in getCompleteIDCallback,
	 * getPhoneCallsCallback or getIdCallback respectively. If none applies, nothing is fetched and
	 * the card keeps the number.
	 */
	private void fetchStatus(Auth auth) {
		// Fetch the call information.
		if (inCC) {
			// In ContactCenter:
			new Actions(auth).getCompleteId(this, mNumber, false);
		} else if (inBroadWorks) {
			// We can’t refine details without decoration (queue wait time and color), but we
			// can fill in the name.
			new Actions(auth).getCalls(this, auth.getUid(), false);
		} else if (canUSSD && mNumber != null) {
			// “Just” the local name if available.
			ActionsFactory.createInstance(auth).getId(this, mNumber, false);
		}
	}

	/**
	 * Runs on ACTION_USER_PRESENT: it unregisters itself, clears the unlock notification, and
	 * removes the top hint if one was added.
	 */
	private class UnlockedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			unregisterReceiver(this);
			mUnlockedReceiver = null;

			NotificationManagerCompat.from(PhoneOverlayCardService.this).cancel("unlock", 99);

			if (mNotificationHintView != null) {
				Log.v("Ralvatia", "Overlay card - Phone unlocked, hiding unlock hint");
				mWindowManager.removeView(mNotificationHintView);
				mNotificationHintView = null;
			}
		}
	}

	/**
	 * Drag state: the raw touch point and the window offset at ACTION_DOWN. moving turns true once
	 * the finger passes 50 px on either axis, and stays true until the next down.
	 */
	boolean moving;
	float mStartX, mStartY;
	float xOnDown, yOnDown;

	Point screenDimensions;
	float eightDp;

	/**
	 * Returns true for every event so the card keeps receiving the rest of the gesture.
	 */
	private boolean onTouch(View view, MotionEvent me) {
		switch (me.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mStartX = me.getRawX();
				mStartY = me.getRawY();

				WindowManager.LayoutParams params = (WindowManager.LayoutParams) mRootView.getLayoutParams();
				xOnDown = params.x;
				yOnDown = params.y;

				moving = false;

				if (Build.VERSION.SDK_INT < 12) break;

				// Grows the card by 5% while pressed; ACTION_UP scales it back.
				mRootView.animate().setDuration(100).scaleX(1.05f);
				mRootView.animate().setDuration(100).scaleY(1.05f);

				break;
			case MotionEvent.ACTION_UP:
				// Store the position for the current call state.
				SharedPreferences prefs =
						getSharedPreferences("com.ralvatia.zymo_preferences", Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = prefs.edit();

				params = (WindowManager.LayoutParams) view.getLayoutParams();

				// Saved under the key of the current state, so ringing and talking cards remember
				// separate positions; x 0 and y 240 are stored as "0;240".
				editor.putString(callStateKey, params.x + ";" + params.y);

				// commit writes synchronously before the tap is evaluated.
				editor.commit();

				// A tap that was not a drag, below the top of the name and left of the move
				// handle, opens the active call screen, but only while talking. Coordinates are
				// relative to the card.
				if (!moving && me.getY() > mName.getTop() && me.getX() < mMove.getLeft()
						&& callState == STATE_TALKING) {
					infoClicked((int) me.getX(), (int) me.getY());
				}

				if (Build.VERSION.SDK_INT < 12) break;

				mRootView.animate().scaleX(1);
				mRootView.animate().scaleY(1);
				break;
			case MotionEvent.ACTION_MOVE:
				float xRel = me.getRawX();
				float yRel = me.getRawY();

				float x = xRel - mStartX;
				float y = yRel - mStartY;

				// Jitter up to 50 px is ignored until a drag starts; after that every move
				// repositions the card. A 30 px move does nothing, while 60 px starts the drag.
				if (Math.abs(x) > 50 || Math.abs(y) > 50 || moving) {
					moving = true;
					setPosition(view, x, y);
				}

				break;
		}
		return true;
	}

	/**
	 * Opens the active-call screen in transfer mode and closes the card with the reveal centred on
	 * the tap point.
	 */
	private void infoClicked(int x, int y) {
		Log.v("Ralvatia", "Overlay card - Info clicked, moving to active call screen");

		Intent callActivity = new Intent(this, ActiveCallActivity.class);

		Intent intent = callActivity;

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("force_mode", "force_transfer");
		startActivity(intent);

		fancyClose(x, y);
	}

	private void setPosition(View view, float x, float y) {
		// Half the free vertical space: the largest offset from centre that keeps the card fully
		// on screen. With a 1920 px screen and a 320 px card the limit is 800, so yOnDown 700 plus
		// a 300 px drag gives 1000, which is clamped to 800.
		int screenHalfCards = (screenDimensions.y - view.getHeight()) / 2;

		if (mRootView == null) return;
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) mRootView.getLayoutParams();

		// Only vertical movement, kept within the screen.
		params.y = Math.min(screenHalfCards, Math.max(-screenHalfCards, (int) (yOnDown + y)));

		try {
			mWindowManager.updateViewLayout(mRootView, params);
		}
		catch(Exception e) {
			mRootView = null;
			Log.e("Ralvatia", "Trying to update detached view", e);
			Log.e("ERR", e.getStackTrace().toString());
		}
	}

	/**
	 * Must run right after inflating, because every other method uses these references.
	 */
	private void unpackView() {
		mColor = mRootView.findViewById(R.id.colorbar);
		mName = (TextView) mRootView.findViewById(R.id.name);
		mQueue = (TextView) mRootView.findViewById(R.id.queue);
		mHold = (ImageView) mRootView.findViewById(R.id.hold);
		mTransfer = (ImageView) mRootView.findViewById(R.id.transfer);
		mCall = (ImageView) mRootView.findViewById(R.id.add_call);
		mBridge = (ImageView) mRootView.findViewById(R.id.bridge);
		mToggle = (ImageView) mRootView.findViewById(R.id.toggle);
		mClose = (ImageView) mRootView.findViewById(R.id.close);
		mLoading = (LoadingDots) mRootView.findViewById(R.id.loading);
        mMove = mRootView.findViewById(R.id.move);
	}

	private void subscribeToButtons() {
		mHold.setOnClickListener(this::holdClicked);

		// Transfer and bridge share one handler. It offers options only with two calls under
		// BroadWorks outside contact center.
		final TransferClicked transferClicked =
				new TransferClicked(this, noCalls == 2 && inBroadWorks && !inCC);

		mTransfer.setOnClickListener(transferClicked);
		mBridge.setOnClickListener(transferClicked);

		mCall.setOnClickListener(this::callClicked);
		mToggle.setOnClickListener(this::toggleClicked);
		mClose.setOnClickListener(this::close);
	}

	/**
	 * Runs the shared transfer behaviour, then closes the card from the pressed button.
	 */
	private class TransferClicked extends TransferHelper {
		public TransferClicked(Context context, boolean showOptions) {
			super(context, showOptions);
		}

		@Override
		public void onClick(View view) {
			super.onClick(view);
			PhoneOverlayCardService.this.close(view);
		}
	}

	/**
	 * The reveal centre is the middle of the pressed button, taken from its position within its
	 * parent.
	 */
	private void close(View source) {
		fancyClose((int) (source.getX() + source.getWidth() / 2), (int) (source.getY() + source.getHeight() / 2));
	}

	/**
	 * Below API 21 the service stops at once. Otherwise a circular reveal shrinks from the card's
	 * diagonal to zero around (x, y), so even a corner start covers the whole card; a 600×300 card
	 * gives radius 670. At the end the card is hidden and the service stops, and onDestroy removes
	 * the window. If building the animation throws, only the stack is logged.
	 */
	private void fancyClose(int x, int y) {
		if (Build.VERSION.SDK_INT < 21) {
			stopSelf();
			return;
		}

		try {
			int width = mRootView.getWidth();
			int height = mRootView.getHeight();
			int diagonal = (int) Math.sqrt(width * width + height * height);

			final Animator animator =
					ViewAnimationUtils.createCircularReveal(mRootView,
							x, y,
							diagonal, 0);
			animator.addListener(new Animator.AnimatorListener() {
				@Override public void onAnimationStart(Animator animator) { }
				@Override public void onAnimationCancel(Animator animator) { }
				@Override public void onAnimationRepeat(Animator animator) { }

				@Override public void onAnimationEnd(Animator animator) {
					try {
						mRootView.setVisibility(View.INVISIBLE);
					} catch (Exception e) {
						Log.v("Ralvatia", "Could not parse call time: " + e);
						Log.e("ERR", e.getStackTrace().toString());
					}
					stopSelf();
				}
			});
			animator.start();
		} catch (Exception e) {
			Log.e("ERR", e.getStackTrace().toString());
		}
	}

	/**
	 * Sends the toggle request without waiting for its result, whose callback is empty. It then
	 * sets the auto-pick flag in PhoneCallReceiver and closes the card.
	 */
	private void toggleClicked(View source) {
		Log.v("Ralvatia", "Overlay card - Toggle clicked.");
		Auth auth = Auth.getInstance(this);
		new com.ralvatia.zymo.contactCenter.Actions(auth).toggleCalls(this, false);

		PhoneCallReceiver.setAutopickCall(this);
		close(source);
	}

	/**
	 * Sets the force-call flag on Phone, opens it in force_call mode as a new task, then closes
	 * the card.
	 */
	private void callClicked(View view) {
		Log.v("Ralvatia", "Overlay card - New call clicked.");

		Phone.setForceCall(this, true);

		Intent intent = new Intent(this, Phone.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("force_mode", "force_call");
		startActivity(intent);

		close(view);
	}

	/**
	 * Sends the hold request without waiting for its callback, then opens the active-call screen
	 * and closes the card.
	 */
	private void holdClicked(View view) {
		Log.v("Ralvatia", "Overlay card - Hold clicked.");

		Auth auth = Auth.getInstance(this);
		new com.ralvatia.zymo.contactCenter.Actions(auth).hold(this, false);

		startActivity(new Intent(this, ActiveCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

		close(view);
	}

	/**
	 * Started service only; binding returns no interface.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void holdCallback(GKError error) {
	}

	/**
	 * The button set comes from noCalls: one call shows transfer and new call, two show bridge,
	 * and other counts change nothing. The name falls back to the unknown text while no number is
	 * known, and the queue line appears only in contact center.
	 */
	private void fillInitialView() {
		switch (noCalls) {
			case 1:
				mTransfer.setVisibility(View.VISIBLE);
				mCall.setVisibility(View.VISIBLE);
				break;
			case 2:
				mBridge.setVisibility(View.VISIBLE);
				break;
		}

		String name = mNumber;

		if (name == null || name.length() == 0) {
			name = getResources().getString(R.string.unknown);
		}

		mName.setText(name);

		if (inCC)
			mQueue.setVisibility(View.VISIBLE);
	}

	/**
	 * Only ringing greys out and disables the five action buttons; talking and the unknown state
	 * both use the orange tint and enable them. Visibility is not touched here.
	 */
	private void tintColors() {
		boolean buttonsEnabled;
		int tintColor;

		if (callState == STATE_RINGING) {
			buttonsEnabled = false;
			tintColor = Color.LTGRAY;
		} else {
			buttonsEnabled = true;
			tintColor = getResources().getColor(R.color.ralvatia_orange);
		}

		mHold.setColorFilter(tintColor);
		mHold.setEnabled(buttonsEnabled);
		mTransfer.setColorFilter(tintColor);
		mTransfer.setEnabled(buttonsEnabled);
		mCall.setColorFilter(tintColor);
		mCall.setEnabled(buttonsEnabled);
		mBridge.setColorFilter(tintColor);
		mBridge.setEnabled(buttonsEnabled);
		mToggle.setColorFilter(tintColor);
		mToggle.setEnabled(buttonsEnabled);
	}

	private void fillCCView(List<CCCallInfo> result) {
		// One CC call offers hold. Two offer toggle and bridge and remove new call and transfer
		// entirely (GONE, taking no space). Other counts keep the initial buttons.
		switch (result.size()) {
			case 1:
				Log.v("Ralvatia", "Overlay card - CC, 1 call.");

				// We can offer to hold:
				mHold.setVisibility(View.VISIBLE);
				break;
			case 2:
				Log.v("Ralvatia", "Overlay card - CC, 2 calls.");

				// User might want to toggle or bridge:
				mToggle.setVisibility(View.VISIBLE);
				mBridge.setVisibility(View.VISIBLE);

				mCall.setVisibility(View.GONE);
				mTransfer.setVisibility(View.GONE);
				break;
			default:
				break;
		}

		// The first talking or alerting call is shown.

		java.util.Iterator<CCCallInfo> it = result.iterator();
		// Stops at the first talking or alerting call; if there is none, name, queue and colour
		// stay as they were.
		while (it.hasNext()) {
			CCCallInfo call = it.next();

			if (call.getCallState() == CallState.TALKING || call.getCallState() == CallState.ALERTING) {
				String ccName = call.getCallerName();

				if (ccName != null && ccName.length() > 0) {
					mName.setText(ccName);
				} else {
					mName.setText(call.getCallerPhoneNumber());
				}

				String queue = call.getQueueName();

				if (queue == null || queue.length() == 0) {
					queue = getString(R.string.no_queue);
				} else {
					String time = call.getWaitTime();

					long waitTime = -1;

					// Wait time arrives as whole seconds and is turned into milliseconds for
					// formatting, so "45" becomes 45000 ms. A missing or empty value leaves -1,
					// and the queue name shows without a time.
					if (time != null && time.length() > 0) {
						waitTime = Long.parseLong(time) * 1000;
					}

					if (waitTime != -1) {
						queue += " (" + DateTools.formatDurationShort(waitTime, getResources()) + ")";
					}
				}

				mQueue.setText(queue);

				int defaultColor = getResources().getColor(R.color.ralvatia_orange);

				int queueColor = call.getQueueColor();

				// A queue colour of 0 counts as unset. The bar is recoloured only when the colour
				// differs from the default orange; otherwise it keeps the layout's colour.
				if (queueColor == 0) {
					queueColor = defaultColor;
				}

				if (queueColor != defaultColor) {
					mColor.setBackgroundColor(queueColor);
				}

				break;
			}
		}
	}

	/**
	 * Only the remote name of the first talking or alerting call is used. An empty name keeps the
	 * text already shown.
	 */
	private void fillBroadWorksView(List<PhoneCall> result) {
		Log.v("Ralvatia", "Overlay card - Showing BroadWorks, " + result.size() + " calls.");

		java.util.Iterator<PhoneCall> it = result.iterator();
		while (it.hasNext()) {
			PhoneCall call = it.next();

			if (call.getState() == CallState.TALKING || call.getState() == CallState.ALERTING) {
				// Extract the remote name.
				// We only need one result.

				String remoteName = call.getRemoteName();

				if (remoteName != null && remoteName.length() > 0) {
					mName.setText(call.getRemoteName());
				}

				// We have not extracted the BroadWorks queue and time.
				return;
			}
		}
	}

	/**
	 * Replaces the shown number only when the parsed id carries a non-empty name.
	 */
	private void fillBasicView(IdParseFormat format) {
		Log.v("Ralvatia", "Overlay card - Showing basic call information");

		if (format.getName() != null && format.getName().length() > 0) {
			mName.setText(format.getName());
		}
	}

	/**
	 * Removes both windows and unregisters any receiver still set. Receivers that unregistered
	 * themselves have already cleared their fields.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mRootView != null) {
			mWindowManager.removeView(mRootView);
			mRootView = null;
		}

		if (mNotificationHintView != null) {
			mWindowManager.removeView(mNotificationHintView);
			mNotificationHintView = null;
		}

		if (mUnlockedReceiver != null)
			unregisterReceiver(mUnlockedReceiver);

		if (mPhoneReceiver != null)
			unregisterReceiver(mPhoneReceiver);
	}

	@Override
	public void getPhoneCallsCallback(List<PhoneCall> calls) {
		fillBroadWorksView(calls);
	}

	@Override
	public void getPhoneCallsCallback(GKError error) {

	}

	@Override
	public void getIdCallback(String id) {
		fillBasicView(IdParseFormat.parseId(id));
	}

	@Override
	public void getIdError(GKError error) {

	}

	@Override
	public void getCompleteIDCallback(List<CCCallInfo> ccCalls, List<PhoneCall> bwCalls, IdParseFormat result) {
		// Re-reads the phone state because the call may have ended while the server answered; in
		// that case nothing is shown.
		String state = PhoneCallReceiver.getCallState(PhoneOverlayCardService.this);

		if (!TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			// Either talking or ringing. Show the view.

			Log.v("Ralvatia", "Overlay card - ID response from server");

			// Contact-center calls show the card, which in CC is its first appearance, and fill
			// it. Otherwise the only-in-CC setting stops the service; if it is off, the card shows
			// BroadWorks data if any, or else the parsed id, and the queue line reads as a direct
			// call.
			if (ccCalls != null && ccCalls.size() > 0) {
				Log.v("Ralvatia", "Overlay card - ID response, CC calls");

				showView();
				fillCCView(ccCalls);
			} else {
				if (mOnlyShowInCC) {
					Log.v("Ralvatia", "Overlay card - ID response, no CC calls, only supposed to show in CC. Stopping.");
					stopSelf();
					return;
				}

				showView();

				// Check the BroadWorks calls:
				if (bwCalls != null && bwCalls.size() > 0)
					fillBroadWorksView(bwCalls);
				else if (result != null)
					// Otherwise fill in the basic ID information.
					fillBasicView(result);

				mQueue.setText(R.string.direct_call);
			}
		} else {
			Log.v("Ralvatia", "Overlay card - Got response from server, but we seem to have become idle in the meantime.");
			// We’re already done with the call.
		}
	}

	@Override
	public void getCompleteIDCallback(GKError error) {
		// Without a server answer the card still shows the number it already has.
		if (!TelephonyManager.EXTRA_STATE_IDLE.equals(PhoneCallReceiver.getCallState(this)))
			showView();
	}

	/**
	 * Fades the loading dots out, stopping them at the end, and fades the queue line in. Below API
	 * 12 it swaps their visibility at once.
	 */
	private void stopLoading() {
		if (Build.VERSION.SDK_INT < 12) {
			mLoading.setVisibility(View.INVISIBLE);
			mQueue.setVisibility(View.VISIBLE);
			return;
		}
		mLoading.animate().alpha(0).withEndAction(() -> { mLoading.stop(); });
		mQueue.setVisibility(View.VISIBLE);
		mQueue.setAlpha(0);
		mQueue.animate().alpha(1);
	}

	@Override
	public void toggleCallsCallback(GKError error) {

	}


	/**
	 * Target of the unlock notification. It sets no content; on resume it only cancels that
	 * notification and finishes.
	 */
	public static class DummyActivity extends Activity {
		@Override
		protected void onResume() {
			super.onResume();
			NotificationManagerCompat.from(this).cancel("unlock", 99);
			finish();
		}
	}
}
