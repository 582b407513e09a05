/*
 * Holds one user's voicemail settings: how messages are processed, a transfer number, three email
 * addresses and on/off flags for activation, the message waiting indicator, notify and carbon-copy
 * emails, transfer on zero and the busy, no-answer, always and out-of-primary-zone redirects.
 * ProcessingType converts between enum values and lowercase underscore strings. The string
 * overload of setProcessingType uses that conversion, so unrecognized text is stored as Unknown
 * rather than rejected.
 */
package com.ralvatia.zymo.phoneActions.data;

import android.util.Log;

public class VoicemailSettingsBundle {
    /**
     * Unknown stands for null or unrecognized input and has no string that parse maps back to it.
     */
    public enum ProcessingType {
        Unknown, UnifiedVoiceandEmailMessaging, DeliverToEmailAddressOnly;

        /**
         * Lowercases the input before matching, so "Deliver_To_Email_Address_Only" gives
         * DeliverToEmailAddressOnly. Null returns Unknown silently, while any other unmatched text
         * is logged as a warning and returns Unknown.
         */
        public static ProcessingType parse(String gkString) {
            if (gkString == null)
                return Unknown;
            gkString = gkString.toLowerCase();
            switch (gkString) {
                case "unified_voice_and_email_messaging":
                    return UnifiedVoiceandEmailMessaging;
                case "deliver_to_email_address_only":
                    return DeliverToEmailAddressOnly;
            }
            Log.w("Ralvatia", "Unknown processing type encountered: " + gkString);
            return Unknown;

        }

        /**
         * Inverse of parse for the two known modes. Unknown yields "unknown", which parse does not
         * match, so parsing that string logs a warning and still gives Unknown.
         */
        public String toGKString() {
            switch (this) {
                case DeliverToEmailAddressOnly:
                    return "deliver_to_email_address_only";
                case UnifiedVoiceandEmailMessaging:
                    return "unified_voice_and_email_messaging";
            }
            return "unknown";
        }
    }

    ;
    /**
     * Null until a setter runs, so getProcessingType can return null, which callers must treat
     * apart from Unknown.
     */
    ProcessingType processingType;
    String transferPhoneNumber;
    String voiceMessageNotifyEmailAddress;
    String voiceMessageDeliveryEmailAddress;
    String voiceMessageCarbonCopyEmailAddress;
    /**
     * All flags are false until set; the getters and setters only read and write them.
     */
    boolean Active;
    boolean UsePhoneMessageWaitingIndicator;
    boolean SendVoiceMessageNotifyEmail;
    boolean SendCarbonCopyVoiceMessage;
    boolean TransferOnZeroToPhoneNumber;
    boolean AlwaysRedirectToVoicemail;
    boolean BusyRedirectToVoicemail;
    boolean NoAnswerRedirectToVoicemail;
    boolean OutOfPrimaryZoneRedirectToVoicemail;


    public ProcessingType getProcessingType() {
        return processingType;
    }

    /**
     * Delegates to ProcessingType.parse, so a null string stores Unknown, not null.
     */
    public void setProcessingType(String gkProcessingType) {
        this.processingType = ProcessingType.parse(gkProcessingType);
    }

    public void setProcessingType(ProcessingType pt) {
        this.processingType = pt;
    }

    public String getTransferPhoneNumber() {
        return transferPhoneNumber;
    }

    public void setTransferPhoneNumber(String transferPhoneNumber) {
        this.transferPhoneNumber = transferPhoneNumber;
    }

    public String getVoiceMessageNotifyEmailAddress() {
        return voiceMessageNotifyEmailAddress;
    }

    public void setVoiceMessageNotifyEmailAddress(String voiceMessageNotifyEmailAddress) {
        this.voiceMessageNotifyEmailAddress = voiceMessageNotifyEmailAddress;
    }

    public String getVoiceMessageDeliveryEmailAddress() {
        return voiceMessageDeliveryEmailAddress;
    }

    /**
     * True only for a non-null, non-empty address; a value of only spaces still counts as present,
     * because only isEmpty is checked.
     */
    public boolean hasVoiceMessageDeliveryEmailAddress() {
        return voiceMessageDeliveryEmailAddress != null && !voiceMessageDeliveryEmailAddress.isEmpty();
    }

    public void setVoiceMessageDeliveryEmailAddress(String voiceMessageDeliveryEmailAddress) {
        this.voiceMessageDeliveryEmailAddress = voiceMessageDeliveryEmailAddress;
    }

    public String getVoiceMessageCarbonCopyEmailAddress() {
        return voiceMessageCarbonCopyEmailAddress;
    }

    public void setVoiceMessageCarbonCopyEmailAddress(String voiceMessageCarbonCopyEmailAddress) {
        this.voiceMessageCarbonCopyEmailAddress = voiceMessageCarbonCopyEmailAddress;
    }

    public boolean isActive() {
        return Active;
    }

    public void setActive(boolean active) {
        Active = active;
    }

    public boolean isUsePhoneMessageWaitingIndicator() {
        return UsePhoneMessageWaitingIndicator;
    }

    public void setUsePhoneMessageWaitingIndicator(boolean usePhoneMessageWaitingIndicator) {
        UsePhoneMessageWaitingIndicator = usePhoneMessageWaitingIndicator;
    }

    public boolean isSendVoiceMessageNotifyEmail() {
        return SendVoiceMessageNotifyEmail;
    }

    public void setSendVoiceMessageNotifyEmail(boolean sendVoiceMessageNotifyEmail) {
        SendVoiceMessageNotifyEmail = sendVoiceMessageNotifyEmail;
    }

    public boolean isSendCarbonCopyVoiceMessage() {
        return SendCarbonCopyVoiceMessage;
    }

    public void setSendCarbonCopyVoiceMessage(boolean sendCarbonCopyVoiceMessage) {
        SendCarbonCopyVoiceMessage = sendCarbonCopyVoiceMessage;
    }

    public boolean isTransferOnZeroToPhoneNumber() {
        return TransferOnZeroToPhoneNumber;
    }

    public void setTransferOnZeroToPhoneNumber(boolean transferOnZeroToPhoneNumber) {
        TransferOnZeroToPhoneNumber = transferOnZeroToPhoneNumber;
    }

    public boolean isAlwaysRedirectToVoicemail() {
        return AlwaysRedirectToVoicemail;
    }

    public void setAlwaysRedirectToVoicemail(boolean alwaysRedirectToVoicemail) {
        AlwaysRedirectToVoicemail = alwaysRedirectToVoicemail;
    }

    public boolean isBusyRedirectToVoicemail() {
        return BusyRedirectToVoicemail;
    }

    public void setBusyRedirectToVoicemail(boolean busyRedirectToVoicemail) {
        BusyRedirectToVoicemail = busyRedirectToVoicemail;
    }

    public boolean isNoAnswerRedirectToVoicemail() {
        return NoAnswerRedirectToVoicemail;
    }

    public void setNoAnswerRedirectToVoicemail(boolean noAnswerRedirectToVoicemail) {
        NoAnswerRedirectToVoicemail = noAnswerRedirectToVoicemail;
    }

    public boolean isOutOfPrimaryZoneRedirectToVoicemail() {
        return OutOfPrimaryZoneRedirectToVoicemail;
    }

    public void setOutOfPrimaryZoneRedirectToVoicemail(boolean outOfPrimaryZoneRedirectToVoicemail) {
        OutOfPrimaryZoneRedirectToVoicemail = outOfPrimaryZoneRedirectToVoicemail;
    }
}
