package com.ralvatia.zymo.phoneActions.data;

/**
 * The recording of one voicemail: its decoded content, its description and its media type, which
 * also names the file extension it is saved under. Content stays null when the data cannot be
 * decoded.
 */
public class VoicemailMedia {
    String description;
    String mediaType;
    byte[] content;

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
