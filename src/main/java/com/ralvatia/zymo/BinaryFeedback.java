/*
 * A collapsible yes/no question bar. It starts invisible; show() grows it from 0 to a fixed
 * height, and hide() shrinks it to GONE with a 500 ms ExpandAnimation. A positive answer sends
 * feedback at once; a negative answer opens a dialog for an optional comment, and each of that
 * dialog's three exits sends negative feedback. Answers hide the bar, notify the EventListener and
 * show a thank-you toast; the close button only hides the bar.
 */
package com.ralvatia.zymo;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatia.zymo.tasks.FeedbackTask;

public class BinaryFeedback extends FrameLayout{

    TextView mQuestion;
    TextView mPositive;
    TextView mNegative;
    private EventListener mEventListener;
    /**
     * The full expanded height in pixels, worked out from 122 dp.
     */
    private int height;

    public BinaryFeedback(Context context) {
        super(context);
        init();
    }

    public BinaryFeedback(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        // The bar stays hidden until show() is called.
        this.setVisibility(INVISIBLE);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate(R.layout.binary_feedback, this, true);
        mQuestion = (TextView)findViewById(R.id.question);
        mPositive = (TextView)findViewById(R.id.positive);
        mNegative = (TextView)findViewById(R.id.negative);
        View close = findViewById(R.id.close);

        mPositive.setOnClickListener(new PositiveClicked());
        mNegative.setOnClickListener(new NegativeClicked());
        close.setOnClickListener(new CloseClicked());

        // At density 2.0, 122 dp becomes (int)(244 + 0.5) = 244 px.
        height = toDp(122);
    }

    public void setEventListener(EventListener eventListener){
        mEventListener = eventListener;
    }

    private class PositiveClicked implements OnClickListener{
        @Override
        public void onClick(View v) {
            // The feedback is sent and the toast shown before the bar collapses and the listener
            // hears true.
            sendFeedback(true, null);
            thankYou();
            onUserClick(true);
        }
    }

    private class NegativeClicked implements OnClickListener{
        @Override
        public void onClick(View v) {
            // The bar hides and the listener hears false before the dialog opens, so this happens
            // even if the dialog is later cancelled.
            onUserClick(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            final EditText input = new EditText(getContext());
            input.setSingleLine(false);
            input.setMinLines(3);
            input.setGravity(Gravity.TOP);
            // The comment is capped at 1400 characters.
            input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(1400)});

            builder.setView(input)
                    .setCancelable(true)
                    .setTitle(R.string.feedback)
                    .setMessage(R.string.feedback_whatswrong)
                    .setPositiveButton(R.string.feedback_ok, (dialog, id) -> {
                        sendFeedback(false, input.getText().toString());
                        thankYou();
                        dialog.dismiss();
                    })
                    .setNegativeButton(R.string.feedback_cancel, (dialog, whichButton) -> {
                        sendFeedback(false, null);
                        thankYou();
                        dialog.dismiss();
                    })

                    .setOnCancelListener(dialog -> {
                        sendFeedback(false, null);
                        thankYou();
                        dialog.dismiss();
                    });

            builder.create().show();

        }
    }

    private void onUserClick(boolean positive){
        hide();
        if(mEventListener != null)
            mEventListener.userAnsweredBinaryFeedback(positive);
    }

    /**
     * grade is true for a positive answer; message is null when the user gave none. The request
     * carries the logged-in user from Auth and the tag "Binary".
     */
    private void sendFeedback(boolean grade, String message){
        Auth auth = Auth.getInstance(getContext());
        String email = auth.getLoginUser();
        new FeedbackTask(getContext(), grade, message, email, "Binary").execute();
    }

    void thankYou(){
        Toast.makeText(getContext(), R.string.thank_you, Toast.LENGTH_SHORT).show();
    }

    class ExpandAnimation extends Animation{

        final boolean show;

        public ExpandAnimation(boolean show){
            this.show = show;
            setDuration(500);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // When hiding at interpolated time 0.25, progress is 0.75, so the height is 0.75 of
            // full.
            float progress = show ? interpolatedTime : 1 - interpolatedTime;
            if(interpolatedTime < 1.0f) {
                getLayoutParams().height = (int) (height * progress);
            } else {
                // The last frame restores the full height in the layout params, and a hide then
                // sets the bar GONE; show() resets the height to 0 before it expands again.
                getLayoutParams().height = height;
                if(!show)
                    setVisibility(GONE);
            }
            requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            // Reports that the animation changes the view's bounds.
            return true;
        }
    }

    private class CloseClicked implements OnClickListener{
        @Override
        public void onClick(View v) {
            hide();
        }
    }

    int toDp(int preferredSizeInDp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds the pixel count to the nearest whole pixel.
        return (int) (preferredSizeInDp * density + 0.5f);
    }

    public void setQuestion(String question){
        mQuestion.setText(question);
    }

    public void show(){
        // Needs layout params, so it must run after the view has been added to a parent; the
        // height starts at 0 for the expansion.
        getLayoutParams().height = 0;
        this.setVisibility(VISIBLE);
        startAnimation(new ExpandAnimation(true));
    }

    public void hide(){
        startAnimation(new ExpandAnimation(false));
    }

    public interface EventListener{
        public void userAnsweredBinaryFeedback(boolean grade);
    }

}
