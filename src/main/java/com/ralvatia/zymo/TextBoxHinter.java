/*
 * A TextView that acts as the hint label for another TextView. It stays hidden while the watched
 * field is empty, fades in when the field goes from empty to having text, and fades out when the
 * field is cleared. setTextView attaches the watcher and sets the starting visibility without
 * animation. Each fade's listener applies the final visibility only when its animation ends.
 */
package com.ralvatia.zymo;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

public class TextBoxHinter extends TextView {

    Animation fadeInAnimation;
    Animation fadeOutAnimation;

    public TextBoxHinter(Context context) {
        super(context);
        init(context);
    }

    public TextBoxHinter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TextBoxHinter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * In the layout editor's edit mode no animations are loaded, so both animation fields stay
     * null there.
     */
    private void init(Context context) {
        if (!isInEditMode()) {
            fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
            fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.hint_fade_in);

            fadeOutAnimation.setAnimationListener(new FadeAnimationListener(View.INVISIBLE));
            fadeInAnimation.setAnimationListener(new FadeAnimationListener(View.VISIBLE));
        }
    }

    /**
     * Each call adds its own watcher, so several text views can drive this one hint.
     */
    public void setTextView(TextView textView) {
        textView.addTextChangedListener(new TextViewWatcher());
        if (textView.getText().length() == 0) {
            setVisibility(View.INVISIBLE);
        } else {
            setVisibility(View.VISIBLE);
        }
    }

    private class TextViewWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence sequence, int arg1, int oldTextSize, int newTextSize) {
            // The last two arguments are, per TextWatcher, the count of replaced characters and
            // the count of inserted ones, here named oldTextSize and newTextSize. A fade-in needs
            // the whole text to be the new insertion: typing a first character gives length 1,
            // replaced 0, inserted 1.
            if (sequence.length() == 0) {
                startAnimation(fadeOutAnimation);
            } else if (sequence.length() == newTextSize && oldTextSize == 0) {
                startAnimation(fadeInAnimation);
            }
        }
        @Override
        public void afterTextChanged(Editable arg0) {}
        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
    }

    /**
     * Applies finishVisibility when its animation ends, so the view stays visible while it fades
     * out and is hidden only afterwards.
     */
    private class FadeAnimationListener implements android.view.animation.Animation.AnimationListener {
        int finishVisibility;
        public FadeAnimationListener(int visibility) {
            this.finishVisibility = visibility;
        }
        @Override
        public void onAnimationEnd(Animation arg0) {
            setVisibility(finishVisibility);
        }
        @Override
        public void onAnimationRepeat(Animation arg0) {}
        @Override
        public void onAnimationStart(Animation arg0) {}

    }

}
