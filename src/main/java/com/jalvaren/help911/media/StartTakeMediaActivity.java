/*
 * Transient activity that launches the camera or the document picker for one media type and parks
 * the outcome in a static field. It is started with media type, capture method and file id extras.
 * onCreate checks them and, on a fresh start only, builds and launches the external intent. For
 * camera capture of types that accept EXTRA_OUTPUT, the result is written to a temp file in the
 * app's private files directory, exposed through a FileProvider URI. onActivityResult then moves
 * that file to its final name, or takes the returned data URI for gallery picks and video, and
 * finishes. consumeCameraResult hands the stored reference out once and clears it.
 */
package com.jalvaren.help911.media;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.jalvaren.help911.activity.BaseActivity;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class StartTakeMediaActivity extends BaseActivity {
    public static String EXTRA_MEDIA_TYPE = "media_type";
    public static String EXTRA_CAPTURE_METHOD = "capture_method";
    public static String EXTRA_FILE_ID = "file_id";

    private static String CAPTURE_IMAGE_FILE_PROVIDER;

    private String fileId;
    private MediaCaptureMethod mediaCaptureMethod;

    /**
     * Static so the result outlives this activity after finish(); it is read and cleared by
     * consumeCameraResult.
     */
    private static UriMediaReference lastMediaReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String mediaTypeStr = getIntent().getStringExtra(EXTRA_MEDIA_TYPE);
        String captureMethod = getIntent().getStringExtra(EXTRA_CAPTURE_METHOD);
        fileId = getIntent().getStringExtra(EXTRA_FILE_ID);

        // fileId may be null and is not checked. It then ends up as the text "null" inside file
        // names.
        if (mediaTypeStr == null || captureMethod == null) {
            Utils.showToast(getApplicationContext(), R.string.failed_to_initialize_operation);
            finish();
            return;
        }

        MediaType mediaType = MediaType.valueOf(mediaTypeStr);
        mediaCaptureMethod = MediaCaptureMethod.valueOf(captureMethod);
        // Audio keeps the default theme but is rejected later in startTakeMedia with a
        // RuntimeException.
        if (mediaType != MediaType.Audio) {
            setTheme(R.style.Theme_Transparent);
        }

        // After recreation the external intent is not launched again. Only the capture method is
        // restored, since fileId comes back from the intent and both are needed to rebuild the
        // temp file name.
        if (savedInstanceState == null) {
            startTakeMedia(mediaType, mediaCaptureMethod);
        } else {
            mediaCaptureMethod = MediaCaptureMethod.valueOf(savedInstanceState.getString(EXTRA_CAPTURE_METHOD));
        }
    }

    private Uri createFileUri(MediaType mediaType) throws IOException {
        File photoFile = createTempMediaFile(mediaType);
        Uri imageFileUri = createFileUri(photoFile);

        return imageFileUri;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mediaCaptureMethod != null) {
            outState.putString(EXTRA_CAPTURE_METHOD, mediaCaptureMethod.name());
        }
    }

    private Uri createFileUri(File photoFile) {
        return FileProvider.getUriForFile(this, getCaptureImageFileProvider(), photoFile);
    }

    private File createTempMediaFile(MediaType mediaType) {
        File mediaDir = new File(getFilesDir(), "help911/media");
        if (!mediaDir.exists()) {
            mediaDir.mkdirs();
        }
        // The name is fully determined by fileId, capture method and media type, so
        // moveTempToMediaFile can find the same file later without storing its path. Example:
        // fileId "42", Record, Image gives "temp_42Record_Image".
        return new File(mediaDir, "temp_" + fileId + mediaCaptureMethod.name() + "_" + mediaType.name());
    }

    private File createOutputMediaFile(MediaType mediaType, MediaCaptureMethod mediaCaptureMethod) {
        File mediaDir = new File(getFilesDir(), "help911/media");
        if (!mediaDir.exists()) {
            mediaDir.mkdirs();
        }
        // Example: fileId "42", Record, Image gives "42_Record." followed by the Image extension.
        return new File(mediaDir, fileId + "_" + mediaCaptureMethod.name() + "." + mediaType.getExtension());
    }

    /**
     * FileProvider.getUriForFile needs a provider registered under this authority, "<package
     * name>.photo.fileprovider". The value is computed once and then reused.
     */
    private String getCaptureImageFileProvider() {
        if (CAPTURE_IMAGE_FILE_PROVIDER == null) {
            CAPTURE_IMAGE_FILE_PROVIDER = getPackageName() + ".photo.fileprovider";
        }

        return CAPTURE_IMAGE_FILE_PROVIDER;
    }

    private void startTakeMedia(MediaType mediaType, MediaCaptureMethod mediaCaptureMethod) {
        if (mediaType == MediaType.Audio) {
            throw new RuntimeException("Audio not supported");
        } else {
            Intent takeMediaIntent = createTakeMediaIntent(mediaType, mediaCaptureMethod);

            try {
                startActivityForResult(takeMediaIntent, mediaType.getRequestCode());
            } catch (ActivityNotFoundException error) {
                Utils.showToast(getApplicationContext(), R.string.camer_app_not_found);
                lastMediaReference = null;
                finish();
            }
        }
    }

    private Intent createTakeMediaIntent(MediaType mediaType, MediaCaptureMethod method) {
        Intent takeMediaIntent;
        // Gallery picks go through the system document picker restricted to the type's MIME types,
        // and no output file is created.
        if (method == MediaCaptureMethod.Gallery) {
            takeMediaIntent = new Intent();
            takeMediaIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            takeMediaIntent.addCategory(Intent.CATEGORY_OPENABLE);
            applyType(takeMediaIntent, mediaType.getTypes());
        } else {
            takeMediaIntent = new Intent(mediaType.getIntentAction());
            // The temp file lives in private storage, so the camera app needs the FileProvider URI
            // plus granted read and write access to write into it.
            if (mediaType.isSupportsExtraOutput()) {
                Uri mediaFileUri = null;
                try {
                    mediaFileUri = createFileUri(mediaType);
                } catch (IOException e) {
                    Log.e("PotholeAlert", "Failed to create photo file");
                    Utils.showToast(this, "Failed to create file to save photo");
                }

                if (mediaFileUri != null) {
                    grantUriPermissions(takeMediaIntent, mediaFileUri);
                    takeMediaIntent.putExtra(MediaStore.EXTRA_OUTPUT, mediaFileUri);

                    // setFlags replaces any flags already on the intent with just these two grant
                    // flags.
                    takeMediaIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // Set before launching; onActivityResult overwrites it on success or clears it
                    // on cancel.
                    lastMediaReference = new UriMediaReference(mediaFileUri, mediaType);
                }
            }

            if (mediaType == MediaType.Video) {
                // Caps video recording at 240 seconds.
                takeMediaIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 4*60);
            }
        }

        return takeMediaIntent;
    }

    private void applyType(Intent intent, String[] types) {
        if (types.length == 1) {
            intent.setType(types[0]);
        } else {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
        }
    }

    private void grantUriPermissions(Intent takePictureIntent, Uri photoFileUri) {
        // Grants access to every app that can handle the intent, because the one the user will
        // pick is not known yet.
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, photoFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    public static UriMediaReference consumeCameraResult() {
        UriMediaReference result = lastMediaReference;
        lastMediaReference = null;

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MediaType type = MediaType.findByRequestCode(requestCode);
        if (type != null) {
            if (resultCode == RESULT_OK) {
                // Only camera-captured non-video media is read from the temp file. Video and
                // gallery results use the URI returned in data.
                if (type != MediaType.Video && mediaCaptureMethod != MediaCaptureMethod.Gallery) {
                    lastMediaReference = moveTempToMediaFile(type);
                } else {
                    lastMediaReference = new UriMediaReference(data.getData(), type);
                }
            }
            else {
                lastMediaReference = null;
            }
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private UriMediaReference moveTempToMediaFile(MediaType mediaType) {
        File destFile = createOutputMediaFile(mediaType, mediaCaptureMethod);
        File sourceFile = createTempMediaFile(mediaType);
        // If the rename fails, null is returned and the stored result ends up null.
        if (sourceFile.renameTo(destFile)) {
            Uri mediaUri = createFileUri(destFile);
            return new UriMediaReference(mediaUri, mediaType);
        }
        return null;
    }

    private enum RecordingStatus {
        NotStarted,
        InProgress,
        Recorded,
        Failed
    }
}
