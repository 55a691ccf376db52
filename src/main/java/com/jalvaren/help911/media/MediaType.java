/*
 * Describes the three media kinds that can be captured. Each has a file extension, the MIME types
 * it accepts, a MediaStore capture action, whether that action takes an output location, and its
 * own request code so that a result can be mapped back to its kind.
 */
package com.jalvaren.help911.media;

import android.provider.MediaStore;

public enum MediaType {
    Image("jpg", new String[]{"image/*"}, MediaStore.ACTION_IMAGE_CAPTURE, true, 1935),
    Video("mp4", new String[]{"video/*"}, MediaStore.ACTION_VIDEO_CAPTURE, false, 1936),
    Audio("wav", new String[]{"audio/wav", "audio/mp4"}, MediaStore.Audio.Media.RECORD_SOUND_ACTION, false, 1937);

    private final String extension;
    private final String[] types;
    private final String intentAction;
    private final boolean supportsExtraOutput;
    private final int requestCode;

    MediaType(String extension, String[] types, String intentAction, boolean supportsExtraOutput, int requestCode) {
        this.extension = extension;
        this.types = types;
        this.intentAction = intentAction;
        this.supportsExtraOutput = supportsExtraOutput;
        this.requestCode = requestCode;
    }

    public String getExtension() {
        return extension;
    }

    public String getIntentAction() {
        return intentAction;
    }

    public boolean isSupportsExtraOutput() {
        return supportsExtraOutput;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public static boolean supportsRequestCode(int requestCode) {
        return findByRequestCode(requestCode) != null;
    }

    /**
     * Scans values() in order and returns the first match, or null if none matches. For example,
     * 1936 gives Video and 1934 gives null. The codes must stay distinct for the mapping to be
     * one-to-one.
     */
    public static MediaType findByRequestCode(int requestCode) {
        for (MediaType mediaType : MediaType.values()) {
            if (mediaType.requestCode == requestCode)
                return mediaType;
        }
        return null;
    }

    /**
     * Returns the internal array itself, so any change a caller makes to it affects the constant.
     */
    public String[] getTypes() {
        return types;
    }

    public String getType() {
        return types[0];
    }
}
