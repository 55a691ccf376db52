/*
 * Serializable pair of a media URI and its MediaType, with a JSON form for storage.
 */
package com.jalvaren.help911.media;

import android.net.Uri;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UriMediaReference holds a media URI together with its media type
 */

public class UriMediaReference implements Serializable {
    private static final String URI = "uri";
    private static final String MEDIA_TYPE = "mediaType";

    /**
     * Kept as a String because android.net.Uri is not Serializable; getUri parses it again on each
     * call.
     */
    private String uri;
    private MediaType mediaType;

    public UriMediaReference(Uri uri, MediaType mediaType) {
        this.uri = uri.toString();
        this.mediaType = mediaType;
    }

    public UriMediaReference() {

    }

    public Uri getUri() {
        return Uri.parse(uri);
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    /**
     * org.json drops a key whose value is null, so a null media type leaves out "mediaType"
     * entirely. fromJson then leaves the type null.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put(URI, uri)
                .put(MEDIA_TYPE, mediaType != null ? mediaType.name() : null);
    }

    public static UriMediaReference fromJson(JSONObject jsonObject) throws JSONException {
        UriMediaReference uriMediaReference = new UriMediaReference();
        // A missing "uri" key becomes the empty string, not null.
        uriMediaReference.uri = jsonObject.optString(URI);
        if (jsonObject.has(MEDIA_TYPE)) {
            uriMediaReference.mediaType = MediaType.valueOf(jsonObject.getString(MEDIA_TYPE));
        }

        return uriMediaReference;
    }

    @Override
    public String toString() {
        return "UriMediaReference{" +
                "uri='" + uri + '\'' +
                ", mediaType=" + mediaType +
                '}';
    }
}
