/*
 * Shows three dots inflated from a layout and pulses them in sequence. Each dot rests at half
 * scale. start builds one animator set per dot that grows the dot to full size over 200 ms and
 * shrinks it back starting 400 ms later, with start delays of 800, 900 and 1000 ms, and plays the
 * three sets together. A listener restarts the combined set whenever it ends unless it was
 * cancelled, so stop ends the loop.
 */
package com.ralvatia.zymo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.ralvatia.zymo.R;

public class LoadingDots extends LinearLayout {

	/**
	 * The per-dot sets are kept in fields so stop can cancel them individually.
	 */
	AnimatorSet item1Set;
	AnimatorSet item2Set;
	AnimatorSet item3Set;
	/**
	 * The combined set that AnimationRepeater restarts.
	 */
	AnimatorSet both;
	
	View item1;
	View item2;
	View item3;

	public LoadingDots(Context context) {
		super(context);
		init(context);
	}

	public LoadingDots(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LoadingDots(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public LoadingDots(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	/**
	 * Inflates with attachToRoot true, so the layout's children become children of this view; the
	 * layout must define item1, item2 and item3. The half scale matches the grow animators' start
	 * value, so the first pulse begins without a jump.
	 */
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) 
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.loading_dots, this, true);
		item1 = findViewById(R.id.item1);
		item2 = findViewById(R.id.item2);
		item3 = findViewById(R.id.item3);
		item1.setScaleX(.5f);
		item1.setScaleY(.5f);
		item2.setScaleX(.5f);
		item2.setScaleY(.5f);
		item3.setScaleX(.5f);
		item3.setScaleY(.5f);
		this.setGravity(Gravity.CENTER);
	}

	public void start() {
		// Cancelling first stops any earlier loop, and its repeater sees the cancel and does not
		// restart it.
		stop();
		ObjectAnimator item1_up_x =
				ObjectAnimator.ofFloat(item1, "scaleX", .5f, 1.f).setDuration(200);
		ObjectAnimator item1_dn_x =
				ObjectAnimator.ofFloat(item1, "scaleX", 1f, .5f).setDuration(200);
		ObjectAnimator item1_up_y =
				ObjectAnimator.ofFloat(item1, "scaleY", .5f, 1.f).setDuration(200);
		ObjectAnimator item1_dn_y =
				ObjectAnimator.ofFloat(item1, "scaleY", 1f, .5f).setDuration(200);
		
		ObjectAnimator item2_up_x =
				ObjectAnimator.ofFloat(item1, "scaleX", .5f, 1.f).setDuration(200);
		ObjectAnimator item2_dn_x =
				ObjectAnimator.ofFloat(item1, "scaleX", 1f, .5f).setDuration(200);
		ObjectAnimator item2_up_y =
				ObjectAnimator.ofFloat(item1, "scaleY", .5f, 1.f).setDuration(200);
		ObjectAnimator item2_dn_y =
				ObjectAnimator.ofFloat(item1, "scaleY", 1f, .5f).setDuration(200);
		
		ObjectAnimator item3_up_x =
				ObjectAnimator.ofFloat(item1, "scaleX", .5f, 1.f).setDuration(200);
		ObjectAnimator item3_dn_x =
				ObjectAnimator.ofFloat(item1, "scaleX", 1f, .5f).setDuration(200);
		ObjectAnimator item3_up_y =
				ObjectAnimator.ofFloat(item1, "scaleY", .5f, 1.f).setDuration(200);
		ObjectAnimator item3_dn_y =
				ObjectAnimator.ofFloat(item1, "scaleY", 1f, .5f).setDuration(200);

		item1Set = new AnimatorSet();
		item1Set.setStartDelay(800);
		item1Set.play(item1_up_x).with(item1_up_y);
		// The shrink begins 400 ms after the set starts, so the dot stays at full size from 200 to
		// 400 ms and is back at half size at 600 ms.
		item1Set.play(item1_dn_x).with(item1_dn_y).after(400);

		item2Set = new AnimatorSet();
		item2Set.setStartDelay(900);
		item2Set.play(item2_up_x).with(item2_up_y);
		item2Set.play(item2_dn_x).with(item2_dn_y).after(400);

		item3Set = new AnimatorSet();
		item3Set.setStartDelay(1000);
		item3Set.play(item3_up_x).with(item3_up_y);
		item3Set.play(item3_dn_x).with(item3_dn_y).after(400);
		
		// Retarget each set's animators to its own dot
		item1Set.setTarget(item1);
		item2Set.setTarget(item2);
		item3Set.setTarget(item3);
		
		both = new AnimatorSet();
		both.playTogether(item1Set, item2Set, item3Set);
		both.start();
		// The repeater receives only the end of the combined set, which comes after the last dot
		// finishes shrinking.
		both.addListener(new AnimationRepeater());
	}
	
	/**
	 * Cancelling calls onAnimationCancel before onAnimationEnd, so the repeater's flag is already
	 * set when the end arrives. The dots keep whatever scale they had at that moment.
	 */
	public void stop() {
		if (both != null) {
			both.cancel();
		}
		if (item1Set != null) {
			item1Set.cancel();
		}
		if (item2Set != null) {
			item2Set.cancel();
		}
		if (item3Set != null) {
			item3Set.cancel();
		}
	}
	
	/**
	 * Each start attaches a fresh repeater, so a cancelled flag never carries over to a later
	 * loop.
	 */
	private class AnimationRepeater implements Animator.AnimatorListener {
		boolean cancelled = false;
		
		@Override
		public void onAnimationCancel(Animator animation) {
			cancelled = true;
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			if (!cancelled) {
				// Restarting the same combined set reuses its animators and their retargeted dots.
				animation.start();
			}
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationStart(Animator animation) {
		}
	}

}
