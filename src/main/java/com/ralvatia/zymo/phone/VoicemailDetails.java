/*
 * Plays back one voicemail passed in through the intent. onCreate fills in the caller, duration
 * and time, wires up the controls and starts a background download that writes the audio to the
 * external cache and stores its path in filePath; play, share and autoplay all wait on that path.
 * One MediaPlayer at a time lives in player, guarded by playerLock. The play button creates it,
 * and completion, a second press or onPause releases it. ProgressBarUpdater and the seek bar
 * listener keep bar and player in step, and the menu switch and delete dialog send read state and
 * deletion to the server through Actions.
 */
package com.ralvatia.zymo.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.DateTools;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.GenericFragmentActivity;
import com.ralvatia.zymo.LoadingBar;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.server.ResultBundle;
import com.ralvatia.zymo.calendar.user.UserView;
import com.ralvatia.zymo.phoneActions.Actions;
import com.ralvatia.zymo.phoneActions.data.VoicemailInfo;
import com.ralvatia.zymo.phoneActions.data.VoicemailMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class VoicemailDetails extends GenericFragmentActivity {
	public static final String VOICEMAIL_INFO = "VOICEMAIL_INFO";
	public static final String AUTOPLAY = "AUTOPLAY";

	/**
	 * Read from the VOICEMAIL_INFO extra and dereferenced in onCreate without a null check, so
	 * callers must supply it.
	 */
	VoicemailInfo mInfo;

	TextView mProgressText;
	SeekBar mProgressBar;

	View mPlay;
	ImageView mPlayButton;
	ImageView mRewindButton;

	SwitchCompat mNew;

	View mError;

	LoadingBar mLoading;

	ImageView mMuteButton;

	AudioManager mAudioManager;

	/**
	 * The active player, or null when nothing is playing; the click, completion, seek, rewind,
	 * pause and updater code all read and write it inside playerLock.
	 */
	MediaPlayer player;
	final Object playerLock = new Object();
	/**
	 * Absolute path of the downloaded audio; stays null until VoicemailDownloader succeeds, and
	 * until then play and share do nothing.
	 */
	String filePath;
	boolean autoplay;
	/**
	 * Whether the message counts as heard; it picks the title and is the inverse of the mNew
	 * switch.
	 */
	boolean played = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.phone_voicemail_playback);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		mInfo = getIntent().getParcelableExtra(VOICEMAIL_INFO);
		autoplay = getIntent().getBooleanExtra(AUTOPLAY, false);

		TextView name = (TextView) findViewById(R.id.name);
		TextView call = (TextView) findViewById(R.id.call);
		TextView duration = (TextView) findViewById(R.id.duration);
		mProgressText = (TextView) findViewById(R.id.progress_text);
		mProgressBar = (SeekBar) findViewById(R.id.progress);
		mPlayButton = (ImageView) findViewById(R.id.play);
		mRewindButton = (ImageView) findViewById(R.id.rewind);
		mMuteButton = (ImageView) findViewById(R.id.mute);
		mLoading = (LoadingBar) findViewById(R.id.loading);
		mError = findViewById(R.id.errorContainer);
		mPlay = findViewById(R.id.playContainer);

		//Fix up textfield values.
		if(mInfo.getCallingPartyName() == null){
			if(mInfo.getCallingPartyNumber() == null){
				//No name, no number: anonymous poster.
				name.setText(R.string.anonymous);
			}
			else{
				//No name, but there's a number.
				name.setText(mInfo.getFormattedCallingPartyNumber());
			}
			// Without a name, the number (if any) already fills the name line, so the separate
			// call row is hidden.
			findViewById(R.id.callGroup).setVisibility(View.GONE);
		}
		else{
			name.setText(mInfo.getCallingPartyName());
			call.setText(getString(R.string.voicemail_call_x, mInfo.getFormattedCallingPartyNumber()));
		}

		duration.setText(DateTools.formatDurationShort(mInfo.getDuration(), getResources()));
		setTimeText(mInfo);

		// played starts false, so the XOR copies the server's read flag.
		played ^= mInfo.isRead();
		setTitle(played ? R.string.old_message : R.string.new_message);

		//Set up listeners
		findViewById(R.id.callGroup).setOnClickListener(
				new CallHelper(new CallCallback(), mInfo.getFormattedCallingPartyNumber()));
		findViewById(R.id.play).setOnClickListener(v -> {
			synchronized (playerLock) {
				// A second press acts as stop: the player is released rather than paused, so the
				// next press builds a new one and resumes from the seek bar position.
				if (player != null) {
					player.stop();
					player.release();
					player = null;
					mPlayButton.setImageResource(R.drawable.play);
				}
				else {
					player = new MediaPlayer();
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					// On completion the player is freed and the bar reset to 0, so the next press
					// starts from the beginning.
					player.setOnCompletionListener(player -> {
						synchronized (playerLock) {
							VoicemailDetails.this.player.release();
							VoicemailDetails.this.player = null;
							mPlayButton.setImageResource(R.drawable.play);
							mProgressBar.setProgress(0);
						}
					});

					try {
						// Before the download finishes there is nothing to play, so the new player
						// is discarded.
						if (filePath == null) {
							Log.w("Ralvatia", "filePath is null! :(");
							player.release();
							player = null;
							return;
						}
						File file = new File(filePath);
						Log.v("Ralvatia", "Playing voicemail from " + filePath);
						player.setDataSource(file.getAbsolutePath());
						player.prepare();
						player.start();
						// Resumes from the bar's percentage: progress 25 on a 60000 ms message
						// seeks 0.25 * 60000 = 15000 ms.
						if (mProgressBar.getProgress() != 0) {
							float percentage = mProgressBar.getProgress() / 100.0f;
							float millis = percentage * player.getDuration();
							player.seekTo((int) millis);
						}
						mPlayButton.setImageResource(R.drawable.pause);
						// Unchecking the switch fires its listener, which also sends the read
						// state to the server.
						mNew.setChecked(false);
						setTitle(R.string.old_message);
						played = true;

						//Update the progress bar every 50 ms
						final Handler timerHandler = new Handler(Looper.getMainLooper());
						// The updater reposts itself until it finds player null.
						timerHandler.postDelayed(new ProgressBarUpdater(timerHandler), 50);
					} catch (IOException e) {
						Log.w("Ralvatia", "Could not set datasource for voicemail file.", e);
						Log.e("ERR",e.getStackTrace().toString());
						player.release();
						player = null;
					}
				}
			}
		});
		mProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only a user drag seeks the player; ProgressBarUpdater's updates arrive while the
				// flag is false and would otherwise seek the player to where it already is.
				if(manualProgressBar) {
					synchronized (playerLock) {
						if (player != null) {
							float percentage = (progress / 100.0f);
							float millis = percentage * player.getDuration();
							player.seekTo((int) millis);
						}
					}
				}
				// The label comes from the stored duration, not the player, so it also works
				// before playback: progress 50 on a 30000 ms message shows 15000 ms.
				int millis = (int) (progress / 100.0f * mInfo.getDuration());
				mProgressText.setText(DateTools.formatDurationShort(millis, getResources()));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				manualProgressBar = true;
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				manualProgressBar = false;
			}
		});
		findViewById(R.id.deleteGroup).setOnClickListener(v ->
			new AlertDialog.Builder(VoicemailDetails.this)
				.setTitle(R.string.delete_voicemail)
				.setMessage(R.string.delete_voicemail_question)
				.setPositiveButton(R.string.delete, (dialog, which) -> {
					dialog.dismiss();
					Actions actions = new Actions(Auth.getInstance(VoicemailDetails.this));
					// The screen closes only when the server reports GKError.NONE; any other code
					// just shows a toast.
					actions.deleteVoicemail(errorCode -> {
						if (errorCode == GKError.NONE)
							finish();
						else
							Toast.makeText(VoicemailDetails.this, R.string.error_contacting_server, Toast.LENGTH_SHORT).show();
					}, mInfo.getMessageID(), true);
				})
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
					dialog.dismiss();
				})
				.create()
				.show()
		);
		String messageId = mInfo.getMessageID();
		// The download starts at once so the file is ready when play or share is pressed.
		downloadMessage(messageId);
		findViewById(R.id.shareGroup).setOnClickListener(v -> share());
		findViewById(R.id.rewind).setOnClickListener(v -> {
			synchronized (playerLock) {
				//If there is no audio player going, we can at least scroll the progress bar back
				if (player == null) {
					// Without a player the bar is in percent, so 5 seconds becomes 5000 / duration
					// * 100 points: 10 points for a 50000 ms message, clamped at 0.
					int change = mProgressBar.getProgress() - (int)(5000.0f / mInfo.getDuration() * 100.0f);
					mProgressBar.setProgress(Math.max(0, change));
				} else {
					// With a player the position is in milliseconds, so 5000 is subtracted
					// directly and clamped at the start.
					int change = Math.max(0, player.getCurrentPosition() - 5000);
					player.seekTo(change);
				}
			}
		});

		// Matches the icon to the stream's mute state when the screen opens.
		final boolean startMuted = mAudioManager.isStreamMute(AudioManager.STREAM_MUSIC);
		if(startMuted){
			mMuteButton.setImageResource(R.drawable.ic_volume_off_black_48dp);
		}
		mMuteButton.setOnClickListener(v -> {
			boolean mute = mAudioManager.isStreamMute(AudioManager.STREAM_MUSIC);
			// Below API 23 the stream is toggled with setStreamMute; from API 23 on,
			// adjustStreamVolume with ADJUST_MUTE or ADJUST_UNMUTE does it.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
				if(mute){
					mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
				}
				else{
					mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
				}
			}
			else{
				if(mute){
					mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
				}
				else{
					mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
				}
			}
			// mute holds the state from before the toggle, so the icon shows the opposite of it.
			mMuteButton.setImageResource(mute ? R.drawable.ic_volume_up_black_48dp :
				R.drawable.ic_volume_off_black_48dp);
		});

		findViewById(R.id.sms).setOnClickListener(v -> {
			//Try to launch an SMS
			try {
				// Any exception from building the URI or starting the activity is logged and
				// swallowed.
				Uri uri = Uri.parse("sms:" + UserView.formatNumber(mInfo.getFormattedCallingPartyNumber(), false));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} catch (Exception e) {
				Log.e("Ralvatia", "Could not text number: " + mInfo.getFormattedCallingPartyNumber(), e);
				Log.e("ERR", e.getStackTrace().toString());
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//We create a switch that reads "new" and "old" or something similar. The user can change this switch
		//to change whether or not the message is new
		MenuItem item = menu.add("new");
		item.setActionView(R.layout.options_switch).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		mNew = (SwitchCompat) item.getActionView();
		// Checked means new, the inverse of played.
		mNew.setChecked(!played);
		mNew.setOnCheckedChangeListener((button, newState) -> {
			played = !mNew.isChecked();
			setTitle(played ? R.string.old_message : R.string.new_message);
			Actions actions = new Actions(Auth.getInstance(VoicemailDetails.this));
			// Every change of state, including the one caused by pressing play, sends the new read
			// flag to the server.
			actions.setVoicemailRead(this::handleVoicemailError, mInfo.getMessageID(), played, false);
		});

		return true;
	}

	/**
	 * Just shares the voicemail
	 */
	private void share() {
		Log.v("Ralvatia", "Share voicemail from " + filePath);
		//Nothing to share until the download has finished
		if (filePath == null) {
			return;
		}
		// The cached file is exposed through the app's FileProvider authority with a read grant,
		// so the receiving app gets a content URI rather than a raw path.
		Uri uri = FileProvider.getUriForFile(this, "com.ralvatia.zymo.fileprovider", new File(filePath));
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("audio/*");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(intent, getString(R.string.share_voicemail)));
	}

	private void setTimeText(VoicemailInfo info) {
		TextView time = (TextView) findViewById(R.id.time);

		//First, let's find the date string.
		Date now = new Date();
		String interestingTime = DateTools.formatTime(info.getTime());
		String date;

		// Messages from today show the "today" string instead of the long date, followed by a
		// comma and the time.
		if (DateTools.trivialIsSameDay(now, info.getTime())) {
			date = getString(R.string.today);
		} else {
			date = DateFormat.getLongDateFormat(this).format(info.getTime());
		}

		time.setText(date + ", " + interestingTime);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen stops and frees playback; the bar keeps its position, so the next
		// press resumes there and the updater ends when it sees null.
		synchronized (playerLock) {
			if (player != null) {
				player.stop();
				player.release();
				player = null;
			}
		}
	}

	@Override
	protected String getNavigationId() {
		return "::section::phone";
	}

	@Override
	protected boolean drawerReplacesBack() {
		return false;
	}

	/**
	 * 1000 / 20 gives the 50 ms repost delay, the same as the first post in the play handler.
	 */
	private static final int UPDATES_PER_SECOND = 20;
	/**
	 * True while the user drags the seek bar; the updater then leaves the bar alone so it doesn't
	 * fight the drag.
	 */
	private boolean manualProgressBar = false;
	private class ProgressBarUpdater implements Runnable {
		Handler handler;
		public ProgressBarUpdater(Handler handler) {
			this.handler = handler;
		}
		@Override
		public void run() {
			synchronized (playerLock) {
				if(player == null)
					return;
				if(!manualProgressBar) {
					// Maps position onto 0–100: 12000 of 48000 ms gives pct 0.25 and progress 25.
					float pct = player.getCurrentPosition() / (float) player.getDuration();
					mProgressBar.setProgress((int) (pct * 100.0F));
				}
				handler.postDelayed(this, 1000 / UPDATES_PER_SECOND);
			}
		}
	}

	private void downloadMessage(String messageId) {
		// If an error is showing, fade it out and bring the controls back before retrying
		if (mError.getVisibility() == View.VISIBLE) {
			mPlay.setVisibility(View.VISIBLE);
			mPlay.setAlpha(0f);
			// The error fades out, then the controls fade in, and only then does the download
			// restart.
			mError.animate().alpha(0f).withEndAction(() -> {
				// Hide the error after its already invisible
				mPlay.animate().alpha(1f).withEndAction(() -> {
					// Start the download once the controls are shown again
					new VoicemailDownloader().execute(messageId);
				});
				mError.setVisibility(View.GONE);
			});
		} else {
			new VoicemailDownloader().execute(messageId);
		}
	}

	/**
	 * Allows us to download the voicemail asynchronously
	 */
	private class VoicemailDownloader extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... args) {
			// Runs on the background thread, so the synchronous server call doesn't block the UI.
			ResultBundle<VoicemailMedia> result = new Actions(Auth.getInstance(VoicemailDetails.this)).getVoicemailSync(args[0]);
			if (result.error != GKError.NONE) {
				//Download failed
				Log.w("Ralvatia", "Could not download voicemail " + args[0]);
				return false;
			}

			//Store the media as a file.
			File cache = getExternalCacheDir();
			File voicemailCache = new File(cache, "voicemail");
			voicemailCache.mkdirs();

			if(result == null) {
				return false;
			}
			try {
				// The name comes only from the lowercased media type, so messages of the same type
				// share one file and overwrite each other.
				File file = new File(voicemailCache, "voicemail." + result.result.getMediaType().toLowerCase());
				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(result.result.getContent());
					fos.flush();
				} finally {
					fos.close();
				}
				// filePath is set only after the file is fully written and closed.
				filePath = file.getAbsolutePath();

				return true;
			} catch (IOException e) {
				Log.w("Ralvatia", "Could not save voicemail");
				Log.e("ERR",e.getStackTrace().toString());
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			// On success the loading bar gives way to the seek bar, and autoplay starts playback
			// by simulating a press.
			if (success) {
				mProgressBar.setVisibility(View.VISIBLE);
				mLoading.setVisibility(View.GONE);
				if (autoplay) {
					mPlayButton.performClick();
				}
			} else {
				// Good to display an error
				// Set the error to start invisible
				mError.setVisibility(View.VISIBLE);
				mError.setAlpha(0.0f);
				// Reload goes back through downloadMessage, which fades the error out before
				// retrying.
				mError.findViewById(R.id.reload).setOnClickListener((View reload) -> {
					downloadMessage(mInfo.getMessageID());
				});
				// Start the animation, fading out the last items and fading in the error
				mPlay.animate().alpha(0.0f).withEndAction(() -> {
					// Hide the new controls after the fade out
					mPlay.setVisibility(View.INVISIBLE);
					mError.animate().alpha(1.0f);
				});
			}
		}
	}

	private void handleVoicemailError(GKError error) {
	}

	/**
	 * Supplies this activity to CallHelper; success and error need no handling here.
	 */
	private class CallCallback implements CallHelper.Callback {

		@Override
		public void onSuccess() {
		}

		@Override
		public void onError(GKError error) {
		}

		@Override
		public Activity getActivity() {
			return VoicemailDetails.this;
		}

		@Override
		public Context getContext() {
			return VoicemailDetails.this;
		}
	}
}
