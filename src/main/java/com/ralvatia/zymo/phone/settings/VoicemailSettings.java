/*
 * Loads the user's voicemail settings from the server whenever the screen resumes, lets the user
 * edit them, and writes them back when the screen pauses. onResume shows loading dots and requests
 * the settings through Actions. voicemailSettingsCallback copies the returned bundle into plain
 * fields and calls updateDetails to render the four summary rows. Each row opens a dialog that
 * changes only those fields and then re-renders. Address and number boxes can be filled from
 * pickers: pickEmail and pickNumber record the target box in mEmailView, and onActivityResult
 * writes the picked value into it. onPause rebuilds a bundle from the fields and switches and
 * sends it, but only after a successful load.
 */
package com.ralvatia.zymo.phone.settings;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvatia.zymo.Auth;
import com.ralvatia.zymo.GKError;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.dataprovider.OwnDetailsProvider;
import com.ralvatia.zymo.phone.DataPicker;
import com.ralvatia.zymo.phone.ForwardControl;
import com.ralvatia.zymo.phoneActions.Actions;
import com.ralvatia.zymo.phoneActions.data.VoicemailSettingsBundle;
import com.ralvatia.zymo.views.LoadingDots;

/**
 * Settings shown in the summary rows live in plain fields rather than in views, because their
 * editors are short-lived dialogs. The three forwarding switches are the exception: they are read
 * straight from their views when saving.
 */
public class VoicemailSettings extends AppCompatActivity {

    /**
     * Request codes for startActivityForResult. Each code is distinct, so onActivityResult can
     * tell both which picker returned (phonebook or colleague) and which kind of value (address or
     * number) to extract.
     */
    private final static int PICK_CONTACT_MAIL = 10;
    private final static int PICK_COLLEAGUE_MAIL = 12;
    private final static int PICK_CONTACT_NUMBER = 11;
    private final static int PICK_COLLEAGUE_NUMBER = 13;
    /**
     * Becomes true only after the settings have loaded without error. onPause checks it so that a
     * failed load never sends the empty default field values to the server.
     */
    boolean mValid = false;
    LoadingDots mLoading;
    TextView mError;
    /**
     * Overlay laid over the settings while voicemail is switched off. Its visibility and alpha are
     * driven by the master switch.
     */
    View mContentBlock;
    View mContent;
    /**
     * The master on/off switch lives in the toolbar and is created in onCreateOptionsMenu, not in
     * onCreate.
     */
    SwitchCompat mActive;
    Switch mForwardAllSwitch;
    Switch mForwardBusySwitch;
    Switch mForwardNoAnswerSwitch;
    TextView mNewMessageTextView;
    /**
     * Mirrors the server's processing type. Only this flag decides which type is saved in onPause;
     * mSendToEmail is kept as its opposite for the dialog's radio buttons.
     */
    boolean mSendToVoicemail;
    boolean mNotifySms;
    boolean mSendToEmail;
    String mSendToEmailValue;
    TextView mNotificationEmailTextView;
    boolean mNotifyEmail;
    String mNotifyEmailValue;
    TextView mCCTextView;
    boolean mCCEmail;
    String mCCEmailValue;
    TextView mZeroTransferTextView;
    boolean mZeroTransfer;
    String mZeroTransferValue;
    /**
     * EditText that should receive the next picker result. It is set just before a picker is
     * launched, because the result arrives later in onActivityResult. Despite the name, it is also
     * used for phone numbers.
     */
    EditText mEmailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voicemail_settings);
        setTitle(R.string.voicemail_active);

        // The toolbar serves as the action bar, so the master switch from onCreateOptionsMenu and
        // the up arrow appear in it.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mForwardAllSwitch = (Switch) findViewById(R.id.forwardAllToggle);
        mForwardBusySwitch = (Switch) findViewById(R.id.forwardBusyToggle);
        mForwardNoAnswerSwitch = (Switch) findViewById(R.id.forwardNoAnswerToggle);
        View newMessageGroupView = findViewById(R.id.new_messages_group);
        View notificationEmailGroupView = findViewById(R.id.notification_mail_group);
        View ccEmailGroupView = findViewById(R.id.cc_mail_group);
        View zeroTransferGroupView = findViewById(R.id.zero_transfer_group);
        // Each detail label is looked up inside its own group view. The summary text is written to
        // these labels by updateDetails.
        mNewMessageTextView = (TextView) newMessageGroupView.findViewById(R.id.new_messages_details);
        mNotificationEmailTextView =
                (TextView) notificationEmailGroupView.findViewById(R.id.notification_mail_details);
        mCCTextView = (TextView) ccEmailGroupView.findViewById(R.id.cc_mail_details);
        mZeroTransferTextView =
                (TextView) zeroTransferGroupView.findViewById(R.id.zero_transfer_details);

        // mContent stays hidden until a load succeeds; mLoading and mError are toggled around the
        // server request.
        mContent = findViewById(R.id.content);
        mLoading = findViewById(R.id.loading);
        mError = findViewById(R.id.error);
        mContentBlock = findViewById(R.id.contentBlock);

        // Swallow clicks so the blocked content cannot be used
        mContentBlock.setOnClickListener((view) -> {
        });

        // Tapping a whole summary row opens that row's editor dialog.
        newMessageGroupView.setOnClickListener(this::newMessagesClicked);
        notificationEmailGroupView.setOnClickListener(this::notificationMailClicked);
        ccEmailGroupView.setOnClickListener(this::ccMailClicked);
        zeroTransferGroupView.setOnClickListener(this::zeroTransferClicked);
    }

    /**
     * Dialog for what happens to a new message: keep it in voicemail (optionally with a text
     * notification) or send it to an address. The fields change only when OK is pressed; Cancel
     * leaves them as they were.
     */
    private void newMessagesClicked(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.voicemail_settings_new_messages,
                null, false);
        RadioButton saveToVoicemailView = dialogView.findViewById(R.id.sendToVoicemailButton);
        AppCompatCheckBox notifySmsToggle = (AppCompatCheckBox) dialogView.findViewById(R.id.notifyTextToggle);
        RadioButton sendEmailView = dialogView.findViewById(R.id.sendToEmailButton);
        EditText sendEmailEditValue = dialogView.findViewById(R.id.sendToEmail);
        View pickButton = dialogView.findViewById(R.id.pick);

        // The dialog starts from the current field values, so reopening it shows what was last
        // committed or loaded.
        saveToVoicemailView.setChecked(mSendToVoicemail);
        notifySmsToggle.setChecked(mNotifySms);
        sendEmailView.setChecked(mSendToEmail);
        sendEmailEditValue.setText(mSendToEmailValue);
        // The picker fills this dialog's own address box through mEmailView.
        pickButton.setOnClickListener((v) -> pickEmail(sendEmailEditValue));

        AlertDialog dialog = builder
                .setTitle(R.string.voicemail_new_voicemail_is)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    // All three choices and the typed address are read and stored together, then
                    // the summary row is refreshed.
                    boolean toVm = saveToVoicemailView.isChecked();
                    boolean sms = notifySmsToggle.isChecked();
                    boolean email = sendEmailView.isChecked();
                    mSendToVoicemail = toVm;
                    mNotifySms = sms;
                    mSendToEmail= email;
                    mSendToEmailValue = sendEmailEditValue.getText().toString();
                    updateDetails();
                    d.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, (d, which) -> {
                                    d.dismiss();
                })
                .create();

        // The listeners go in the show listener because the dialog's positive button can be
        // fetched only once the dialog is shown; they then enable or grey the OK button.
        dialog.setOnShowListener((d) -> {
            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

            // If the toVm radio button gets pressed, this means we have a valid state, so
            // unset the email button, enable the OK button, and keep the notifyText as an
            // option.
            saveToVoicemailView.setOnCheckedChangeListener((button, checked) -> {
                // Choosing voicemail is always a valid state, so OK is enabled whatever the
                // address box holds, and the SMS option becomes available again.
                if (checked) {
                    sendEmailView.setChecked(false);
                    okButton.setEnabled(true);
                    okButton.setTextColor(getColor(R.color.ralvatia_orange));
                    notifySmsToggle.setEnabled(true);
                }
            });

            // When the Send to email button gets toggled, uncheck the other button, and
            // disable the sendSms button, as it's no longer an option here.
            sendEmailView.setOnCheckedChangeListener((button, checked) -> {
                // The two radio buttons are unchecked by hand here, which suggests they sit in
                // separate groups. Sending to an address is valid only with a non-empty address:
                // with an empty box, OK is disabled and grey.
                if (checked) {
                    saveToVoicemailView.setChecked(false);
                    boolean valid = sendEmailEditValue.getText().length() > 0;
                    okButton.setEnabled(valid);
                    okButton.setTextColor(valid ? getColor(R.color.ralvatia_orange) : Color.GRAY);
                    notifySmsToggle.setEnabled(false);
                }

            });

            // Re-checks the non-empty rule on every keystroke. For example, deleting the last
            // character disables OK.
            sendEmailEditValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    boolean valid = sendEmailEditValue.getText().length() > 0;
                    okButton.setEnabled(valid);
                    okButton.setTextColor(valid ? getColor(R.color.ralvatia_orange) : Color.GRAY);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        });

        dialog.show();

    }

    /**
     * Edits the notification address. The dialog uses buttons from its own layout instead of
     * AlertDialog buttons. The on/off button flips mNotifyEmail and stores the address. The update
     * button only stores the address and is hidden while notifications are off.
     */
    private void notificationMailClicked(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.voicemail_settings_activate_enter_address,
                null, false);
        TextView description = dialogView.findViewById(R.id.sendToEmailDescription);
        EditText editText = dialogView.findViewById(R.id.sendToEmail);
        TextView help = dialogView.findViewById(R.id.help);
        View pickButton = dialogView.findViewById(R.id.pick);

        Button cancel = dialogView.findViewById(R.id.cancel);
        Button onoffButton = dialogView.findViewById(R.id.onoffButton);
        Button updateButton = dialogView.findViewById(R.id.update);

        // The on/off label names the action a press performs: Disable while enabled, Enable while
        // disabled.
        if (mNotifyEmail) {
            onoffButton.setText(R.string.disable);
        } else {
            onoffButton.setText(R.string.enable);
            updateButton.setVisibility(View.GONE);
        }

        description.setText(R.string.voicemail_send_notifications_to);
        editText.setText(mNotifyEmailValue);
        help.setText(R.string.voicemail_notification_help);
        String oldValue = mNotifyEmailValue;
        // An address counts as valid when its first '@' is neither the first nor the last
        // character. For example, "a@b" has '@' at 1, and 1 > 0 and 1 < 2, so it is valid. "@b"
        // fails at index 0, "a@" fails because 1 < 1 is false, and a string with no '@' gives -1
        // and fails.
        boolean valid = oldValue.indexOf("@") > 0 && oldValue.indexOf("@") < oldValue.length() - 1;
        // Only one button is gated. While enabled, the update button needs a valid address and
        // Disable is always allowed. While disabled, enabling needs a valid address.
        if (mNotifyEmail) {
            updateButton.setEnabled(valid);
            updateButton.setTextColor(valid ? getColor(R.color.ralvatia_orange) : Color.GRAY);
        } else {
            onoffButton.setEnabled(valid);
            onoffButton.setTextColor(valid ? getColor(R.color.ralvatia_orange) : Color.GRAY);
        }
        pickButton.setOnClickListener((v) -> pickEmail(editText));

        AlertDialog dialog =
                builder
                        .setTitle(R.string.voicemail_notify_email)
                        .setView(dialogView)
                        .create();

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The same '@' rule is applied on each keystroke. mNotifyEmail cannot change while
                // the dialog is open, because every press that changes it also dismisses the
                // dialog.
                String value = editText.getText().toString();
                boolean valid = value.indexOf("@") > 0 && value.indexOf("@") < value.length() - 1;
                if (mNotifyEmail) {
                    updateButton.setEnabled(valid);
                    updateButton.setTextColor(valid ? getColor(R.color.ralvatia_orange) : Color.GRAY);
                } else {
                    onoffButton.setEnabled(valid);
                    onoffButton.setTextColor(valid ? getColor(R.color.ralvatia_orange) : Color.GRAY);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        cancel.setOnClickListener((v) -> dialog.dismiss());
        onoffButton.setOnClickListener((v) -> {
            // The typed address is stored even when disabling, so it is still saved and shown the
            // next time the dialog opens.
            mNotifyEmailValue = editText.getText().toString();
            mNotifyEmail = !mNotifyEmail;
            updateDetails();
            dialog.dismiss();
        });
        updateButton.setOnClickListener((v) -> {
            mNotifyEmailValue = editText.getText().toString();
            updateDetails();
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Offers address sources as a list. Indices follow the order of the voicemail_email_sources
     * array: 0 is the user's own address, 1 is the colleague picker and 2 is the phonebook.
     */
    private void pickEmail(EditText editText) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.voicemail_settings_select_email_from);

        builder.setItems(R.array.voicemail_email_sources, (d, which) -> {
            switch (which) {
                case 0:
                    // Clearing and then appending replaces the box's contents with the user's own
                    // address.
                    editText.setText("");
                    editText.append(OwnDetailsProvider.getEmail(this));
                    break;
                case 1:
                    // The target box is remembered because the picker answers asynchronously
                    // through onActivityResult.
                    mEmailView = editText;
                    selectDataFromZymo("email");
                    break;
                case 2:
                    mEmailView = editText;
                    selectDataFromPhonebook("email");
                    break;
            }

        });
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same as pickEmail, but the voicemail_transfer_sources array has no own-details entry: 0 is
     * the colleague picker and 1 is the phonebook.
     */
    private void pickNumber(EditText editText) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.voicemail_settings_select_number_from);

        builder.setItems(R.array.voicemail_transfer_sources, (d, which) -> {
            switch (which) {
                case 0:
                    mEmailView = editText;
                    selectDataFromZymo("number");
                    break;
                case 1:
                    mEmailView = editText;
                    selectDataFromPhonebook("number");
                    break;
            }

        });
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Select a contact from the phonebook
     *
     * @param datatype can be "email" or "number".
     */
    private void selectDataFromPhonebook(String datatype) {
        // ACTION_PICK with an Email or Phone content type lets the user choose one data row. The
        // returned Uri points at that row, which onActivityResult queries.
        android.content.Intent intent;
        int requestCode;

        intent = new Intent(android.content.Intent.ACTION_PICK);

        // Set the content type depending on the datatype and store the matching
        // request code in requestCode.
        switch (datatype) {
            case "email":
                intent.setType(android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
                requestCode = PICK_CONTACT_MAIL;
                break;
            case "number":
                intent.setType(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                requestCode = PICK_CONTACT_NUMBER;
                break;
            // An unknown type is logged, and no picker starts, so no result ever reaches
            // mEmailView.
            default:
                Log.e("Ralvatia", "Unsupported datatype chosen: " + datatype);
                return;
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Select a colleague
     *
     * @param datatype can be "email" or "number".
     */
    private void selectDataFromZymo(String datatype) {
        Intent intent;

        // DataPicker is told the wanted kind through the "dataType" extra. onActivityResult
        // expects the answer in a string extra with that same name, "email" or "number".
        intent = new Intent(this, DataPicker.class);

        intent.putExtra("dataType", datatype);

        switch (datatype) {
            case "email":
                startActivityForResult(intent, PICK_COLLEAGUE_MAIL);
                break;
            case "number":
                startActivityForResult(intent, PICK_COLLEAGUE_NUMBER);
                break;
            // An unsupported type is logged and nothing is launched.
            default:
                Log.e("Ralvatia", "Unsupported datatype chosen: " + datatype);
        }

    }

    /**
     * Same dialog layout and button rules as the notification-address dialog, applied to the
     * copy-to address fields mCCEmail and mCCEmailValue.
     */
    private void ccMailClicked(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.voicemail_settings_activate_enter_address,
                null, false);
        TextView description = dialogView.findViewById(R.id.sendToEmailDescription);
        EditText editText = dialogView.findViewById(R.id.sendToEmail);
        TextView help = dialogView.findViewById(R.id.help);
        View pickButton = dialogView.findViewById(R.id.pick);

        description.setText(R.string.voicemail_cc_email_to);
        editText.setText(mCCEmailValue);
        help.setText(R.string.voicemail_cc_help);
        pickButton.setOnClickListener((v) -> pickEmail(editText));

        Button cancel = dialogView.findViewById(R.id.cancel);
        Button onoffButton = dialogView.findViewById(R.id.onoffButton);
        Button updateButton = dialogView.findViewById(R.id.update);

        if (mCCEmail) {
            onoffButton.setText(R.string.disable);
        } else {
            onoffButton.setText(R.string.enable);
            updateButton.setVisibility(View.GONE);
        }

        // Same '@' rule as the notification address. For example, "x@y" is valid and "x@" is not.
        boolean valid =
                mCCEmailValue.indexOf("@") > 0 && mCCEmailValue.indexOf("@") < mCCEmailValue.length() - 1;
        if (mCCEmail) {
            updateButton.setEnabled(valid);
            updateButton.setTextColor(valid ? getColor(R.color.ralvatia_orange) : Color.GRAY);
        } else {
            onoffButton.setEnabled(valid);
            onoffButton.setTextColor(valid ? getColor(R.color.ralvatia_orange) : Color.GRAY);
        }

        AlertDialog dialog =
                builder
                        .setTitle(R.string.voicemail_cc_email_title)
                        .setView(dialogView)
                        .create();

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String value = editText.getText().toString();
                boolean valid = value.indexOf("@") > 0 && value.indexOf("@") < value.length() - 1;
                if (mCCEmail) {
                    updateButton.setEnabled(valid);
                    updateButton.setTextColor(valid ? getColor(R.color.ralvatia_orange) : Color.GRAY);
                } else {
                    onoffButton.setEnabled(valid);
                    onoffButton.setTextColor(valid ? getColor(R.color.ralvatia_orange) : Color.GRAY);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });


        cancel.setOnClickListener((v) -> dialog.dismiss());
        // Flips the copy-to flag and keeps the typed address whether enabling or disabling.
        onoffButton.setOnClickListener((v) -> {
            mCCEmailValue = editText.getText().toString();
            mCCEmail = !mCCEmail;
            updateDetails();
            dialog.dismiss();
        });
        updateButton.setOnClickListener((v) -> {
            mCCEmailValue = editText.getText().toString();
            updateDetails();
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Edits the number a caller is transferred to on pressing zero. It reuses the address layout,
     * switching the box to phone input and a phone-number hint, and offers number sources instead
     * of address sources.
     */
    private void zeroTransferClicked(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.voicemail_settings_activate_enter_address,
                null, false);
        TextView description = dialogView.findViewById(R.id.sendToEmailDescription);
        EditText editText = dialogView.findViewById(R.id.sendToEmail);
        TextView help = dialogView.findViewById(R.id.help);
        View pickButton = dialogView.findViewById(R.id.pick);

        description.setText(R.string.voicemail_transfer_caller_to);
        editText.setText(mZeroTransferValue);
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        editText.setHint(R.string.phone_number);
        help.setText(R.string.voicemail_zero_transfer_help);
        pickButton.setOnClickListener((v) -> pickNumber(editText));

        Button cancel = dialogView.findViewById(R.id.cancel);
        Button onoffButton = dialogView.findViewById(R.id.onoffButton);
        Button updateButton = dialogView.findViewById(R.id.update);

        if (mZeroTransfer) {
            onoffButton.setText(R.string.disable);
        } else {
            onoffButton.setText(R.string.enable);
            updateButton.setVisibility(View.GONE);
        }

        // A number is accepted when non-empty; its format is not checked here. For example, "1"
        // enables the gated button and "" disables it.
        boolean valid = mZeroTransferValue.length() > 0;
        if (mZeroTransfer) {
            updateButton.setEnabled(valid);
            updateButton.setTextColor(valid ? getColor(R.color.ralvatia_orange) : Color.GRAY);
        } else {
            onoffButton.setEnabled(valid);
            onoffButton.setTextColor(valid ? getColor(R.color.ralvatia_orange) : Color.GRAY);
        }

        AlertDialog dialog =
                builder
                        .setTitle(R.string.voicemail_transfer_on_zero)
                        .setView(dialogView)
                        .create();

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Re-applies the non-empty rule per keystroke to whichever button is gated in the
                // current on/off state.
                boolean valid = editText.length() > 0;
                if (mZeroTransfer) {
                    updateButton.setEnabled(valid);
                    updateButton.setTextColor(valid ? getColor(R.color.ralvatia_orange) : Color.GRAY);
                } else {
                    onoffButton.setEnabled(valid);
                    onoffButton.setTextColor(valid ? getColor(R.color.ralvatia_orange) : Color.GRAY);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        cancel.setOnClickListener((v) -> dialog.dismiss());
        onoffButton.setOnClickListener((v) -> {
            // Stores the number and flips the transfer flag in a single press.
            mZeroTransferValue = editText.getText().toString();
            mZeroTransfer = !mZeroTransfer;
            updateDetails();
            dialog.dismiss();
        });
        updateButton.setOnClickListener((v) -> {
            mZeroTransferValue = editText.getText().toString();
            updateDetails();
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Routes each picker's answer by request code. Results other than RESULT_OK, such as backing
     * out of the picker, leave the target box untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String email;
        switch (requestCode) {
            case PICK_CONTACT_MAIL:
                // When email address of a contact is picked
                if (resultCode == RESULT_OK) {
                    Uri emailData = data.getData();

                    // A null projection returns every column of the picked row. If the cursor is
                    // empty, moveToFirst is false and nothing is written.
                    Cursor cursor = getContentResolver().query(emailData, null, null, null, null);
                    if (cursor.moveToFirst()) {
                        // The address is taken from the Email ADDRESS column; a null value leaves
                        // the box unchanged.
                        email = cursor.getString(cursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.Email.ADDRESS));
                        if (email != null) {
                            mEmailView.setText("");
                            mEmailView.append(email);
                        }
                    }
                    // The cursor is closed on both paths, whether or not a row was found.
                    cursor.close();
                }
                break;
            case PICK_COLLEAGUE_MAIL:
                // When email address of a Ralvatia colleague is picked
                if (resultCode == RESULT_OK) {
                    // The colleague picker returns the address in the "email" extra, matching the
                    // dataType it was given.
                    email = data.getStringExtra("email");
                    if (email != null) {
                        mEmailView.setText("");
                        mEmailView.append(email);
                    }
                }
                break;

            case PICK_CONTACT_NUMBER:
                // When number of a contact is picked
                if (resultCode == RESULT_OK) {
                    Uri numberData = data.getData();

                    // Same single-row query as for addresses, but it reads the Phone NUMBER
                    // column.
                    Cursor cursor = getContentResolver().query(numberData, null, null, null, null);
                    if (cursor.moveToFirst()) {
                        String number = cursor.getString(cursor.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER));
                        if (number != null) {
                            // Numbers from both sources pass through ForwardControl.formatNumber
                            // before being written; addresses are written as picked.
                            number = ForwardControl.formatNumber(number);
                            mEmailView.setText("");
                            mEmailView.append(number);
                        }
                    }
                    cursor.close();
                }
                break;

            case PICK_COLLEAGUE_NUMBER:
                // When number of a Ralvatia colleague is picked
                if (resultCode == RESULT_OK) {
                    String number = data.getStringExtra("number");
                    if (number != null) {
                        number = ForwardControl.formatNumber(number);

                        mEmailView.setText("");
                        mEmailView.append(number);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The master switch is placed in the toolbar as an action view and starts checked.
        // voicemailSettingsCallback later sets it from the loaded settings.
        MenuItem item = menu.add("active");
        item.setActionView(R.layout.options_switch).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mActive = (SwitchCompat) item.getActionView();
        mActive.setChecked(true);
        // Toggling changes the title and fades the blocking overlay. This changes only the switch
        // state; the value is sent to the server in onPause.
        mActive.setOnCheckedChangeListener((button, checked) -> {
            setTitle(checked ? R.string.voicemail_active : R.string.voicemail_inactive);
            if (checked) {
                // Set to GONE after the fade-out ends, so the transparent overlay stops swallowing
                // taps on the settings.
                mContentBlock.animate().alpha(0.0f).withEndAction(() -> {
                    mContentBlock.setVisibility(View.GONE);
                });
            } else {
                // The overlay is made visible before fading in, so it blocks taps straight away.
                mContentBlock.setVisibility(View.VISIBLE);
                mContentBlock.animate().alpha(1.0f);
            }
        });
        // Returning true lets the menu, and with it the switch, be displayed.
        return true;
    }

    /**
     * Reloads every time the screen returns to the foreground, hiding content and any earlier
     * error while the request runs.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Show loading dots
        mError.setVisibility(View.GONE);
        mLoading.setVisibility(View.VISIBLE);
        mLoading.setAlpha(1.0f);
        mLoading.start();
        mContent.setVisibility(View.GONE);

        Actions a = new Actions(Auth.getInstance(this));
        a.getVoicemailSettings(this::voicemailSettingsCallback, false);
    }

    /**
     * Handles the load result. On error it shows the message, hides the master switch, keeps
     * content hidden and clears mValid so onPause will not save. On success it fills the fields
     * and views from the bundle.
     */
    void voicemailSettingsCallback(GKError error, VoicemailSettingsBundle vmBundle) {

        mLoading.stop();
        // The loading dots fade out in both the success and error cases.
        mLoading.animate().alpha(0.0f).withEndAction(() -> mLoading.setVisibility(View.GONE));

        if (error != GKError.NONE) {
            handleError(error);
            mValid = false;
            mActive.setVisibility(View.INVISIBLE);
            setTitle(R.string.voicemail);
            return;
        } else {
            mValid = true;
            mActive.setVisibility(View.VISIBLE);
        }

        mContent.setVisibility(View.VISIBLE);
        mContent.setAlpha(0.0f);
        mContent.animate().alpha(1.0f);

        // The title follows the loaded active state, just as it follows later toggles.
        mActive.setChecked(vmBundle.isActive());
        setTitle(vmBundle.isActive() ? R.string.voicemail_active : R.string.voicemail_inactive);
        mForwardAllSwitch.setChecked(vmBundle.isAlwaysRedirectToVoicemail());
        mForwardBusySwitch.setChecked(vmBundle.isBusyRedirectToVoicemail());
        mForwardNoAnswerSwitch.setChecked(vmBundle.isNoAnswerRedirectToVoicemail());
        // DeliverToEmailAddressOnly maps to address delivery and UnifiedVoiceandEmailMessaging
        // maps to voicemail. Any other type only logs, leaving both flags at their previous
        // values.
        switch (vmBundle.getProcessingType()) {
            case DeliverToEmailAddressOnly:
                mSendToVoicemail = false;
                mSendToEmail = true;
                break;
            case UnifiedVoiceandEmailMessaging:
                mSendToVoicemail = true;
                mSendToEmail = false;
                break;
            default:
                Log.w("Ralvatia", "Unknown processing type encountered!");
                break;
        }
        // The remaining values are copied one to one into the fields that the dialogs and onPause
        // use.
        mSendToEmailValue = vmBundle.getVoiceMessageDeliveryEmailAddress();
        mNotifySms = vmBundle.isUsePhoneMessageWaitingIndicator();
        mNotifyEmail = vmBundle.isSendVoiceMessageNotifyEmail();
        mNotifyEmailValue = vmBundle.getVoiceMessageNotifyEmailAddress();
        mCCEmail = vmBundle.isSendCarbonCopyVoiceMessage();
        mCCEmailValue = vmBundle.getVoiceMessageCarbonCopyEmailAddress();
        mZeroTransfer = vmBundle.isTransferOnZeroToPhoneNumber();
        mZeroTransferValue = vmBundle.getTransferPhoneNumber();

        updateDetails();
    }

    /**
     * Builds the four summary texts from the fields alone. It is called after a load and after
     * each dialog commit.
     */
    private void updateDetails() {
        String overview = "";

        // For example, with voicemail on and SMS on, the row reads the saved text, then " + ",
        // then the send-text string. Whenever mSendToVoicemail is false, the delivery address is
        // shown instead; mSendToEmail is not consulted.
        if (mSendToVoicemail) {
            overview = getString(R.string.voicemail_saved_to_voicemail);
            if (mNotifySms) {
                overview += " + " + getText(R.string.voicemail_send_text);
            }
        } else {
            overview = getString(R.string.voicemail_sent_to_x, mSendToEmailValue);
        }
        mNewMessageTextView.setText(overview);

        // The notification, copy-to and transfer rows each show their value only while their flag
        // is on, and the not-sent or not-transferred text otherwise.
        overview = mNotifyEmail ? getString(R.string.voicemail_sent_to_x, mNotifyEmailValue)
                : getString(R.string.voicemail_not_sent);
        mNotificationEmailTextView.setText(overview);

        overview = mCCEmail? getString(R.string.voicemail_sent_to_x, mCCEmailValue)
                : getString(R.string.voicemail_not_sent);
        mCCTextView.setText(overview);

        overview = mZeroTransfer ? getString(R.string.voicemail_transfer_caller_to_x,
                mZeroTransferValue) : getString(R.string.voicemail_caller_is_not_transferred);
        mZeroTransferTextView.setText(overview);
    }

    /**
     * Shows the error's message resource and fades it in from transparent.
     */
    private void handleError(GKError error) {
        // Display error information
        mError.setVisibility(View.VISIBLE);
        int resourceStringId = error.getMessageResource();
        String messageString = getString(resourceStringId);
        mError.setText(messageString);
        mError.setAlpha(0.0f);
        mError.animate().alpha(1.0f);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only saves when the last load succeeded, so edits are never sent over settings that were
        // not loaded.
        if (mValid) {
            // Store changes
            Actions actions = new Actions(Auth.getInstance(this));
            VoicemailSettingsBundle vmBundle = new VoicemailSettingsBundle();
            vmBundle.setActive(mActive.isChecked());
            // The processing type comes from mSendToVoicemail alone: true saves
            // UnifiedVoiceandEmailMessaging and false saves DeliverToEmailAddressOnly.
            vmBundle.setProcessingType(mSendToVoicemail ?
                    VoicemailSettingsBundle.ProcessingType.UnifiedVoiceandEmailMessaging :
                    VoicemailSettingsBundle.ProcessingType.DeliverToEmailAddressOnly);
            vmBundle.setVoiceMessageDeliveryEmailAddress(mSendToEmailValue);
            // The forwarding switches have no backing fields, so their current view state is read
            // directly.
            vmBundle.setAlwaysRedirectToVoicemail(mForwardAllSwitch.isChecked());
            vmBundle.setBusyRedirectToVoicemail(mForwardBusySwitch.isChecked());
            vmBundle.setNoAnswerRedirectToVoicemail(mForwardNoAnswerSwitch.isChecked());
            vmBundle.setUsePhoneMessageWaitingIndicator(mNotifySms);
            vmBundle.setSendVoiceMessageNotifyEmail(mNotifyEmail);
            vmBundle.setVoiceMessageNotifyEmailAddress(mNotifyEmailValue);
            vmBundle.setSendCarbonCopyVoiceMessage(mCCEmail);
            vmBundle.setVoiceMessageCarbonCopyEmailAddress(mCCEmailValue);
            vmBundle.setTransferOnZeroToPhoneNumber(mZeroTransfer);
            vmBundle.setTransferPhoneNumber(mZeroTransferValue);
            // A failed write is reported with a toast, since the screen may be gone by then.
            SetCallback callback = new SetCallback(getApplicationContext());
            // The write is asynchronous and finishes through SetCallback, possibly after this
            // activity has gone.
            actions.setVoicemailSettings(callback, vmBundle, false);
        }
    }

    /**
     * Being static, the callback keeps no reference to the activity. It uses the application
     * context it is given to show the toast.
     */
    private static class SetCallback implements Actions.SetVoicemailSettingsCallback {
        private final Context mContext;

        SetCallback(Context context) {
            mContext = context;
        }

        @Override
        public void setVoicemailSettingsCallback(GKError error) {
            // A successful write is silent; an error shows its message resource as a long toast.
            if (error != GKError.NONE)
                Toast.makeText(mContext, error.getMessageResource(), Toast.LENGTH_LONG).show();
        }
    }

}
