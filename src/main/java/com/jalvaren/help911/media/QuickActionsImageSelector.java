/*
 * Offers a capture-or-pick choice for images and videos and keeps the media references that come
 * back. addSelectImageItemsToDialog and addSelectVideoItemsToDialog fill a QuickAction with a
 * camera item and a gallery item. Their handlers call captureMedia or addFromGallery, and both
 * paths start StartTakeMediaActivity with the media type, file id and capture method as extras,
 * then notify the PhotoEditorListener. Results come back through processOnActivityResult or
 * processCameraResult, which validate a UriMediaReference and either replace or extend the held
 * list. cleanUp deletes the files registered through addToTemporaryFiles.
 */
package com.jalvaren.help911.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.view.View;

import com.jalvaren.help911.core.R;

import java.io.File;
import java.util.ArrayList;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * Class to capture or select photos and pass processing results to PhotoEditor
 */

public class QuickActionsImageSelector {
    /**
     * Callbacks for the two dialog items: capture runs when the camera item is clicked, select
     * when the gallery item is clicked.
     */
    public interface AddMediaHandler {
        void capture(PhotoActivity photoActivity);
        void select(PhotoActivity photoActivity);
    }

    private static QuickActionsImageSelector instance;

    private ArrayList<PhotoReference> photos;
    /**
     * Created lazily, just before its first add, so once it exists it is never empty, which
     * getUrPhotoReference relies on.
     */
    private ArrayList<UriMediaReference> uriMediaReferences;

    private ArrayList<File> temporaryFiles;

    /**
     * The PhotoActivity is cast to Activity to reach resources, so implementers must also be
     * Activities or this throws ClassCastException. The camera item always uses qa_camera and the
     * pick item qa_gallery; only their titles come from the arguments.
     */
    public void addSelectItemsToDialog(QuickAction dialog, final PhotoActivity activity, final AddMediaHandler addMediaHandler,
                                       int recordStrRes, int pickStrRes) {
        Resources resources = ((Activity) activity).getResources();
        ActionItem recordItem = new ActionItem(resources.getDrawable(R.drawable.qa_camera));
        recordItem.setTitle(resources.getString(recordStrRes));
        recordItem.setOnClickListener(new ActionItem.OnClickListener() {
            @Override
            public void onClick(View view) {
                addMediaHandler.capture(activity);
            }
        });
        dialog.addActionItem(recordItem);

        ActionItem pickItem = new ActionItem(resources.getDrawable(R.drawable.qa_gallery));
        pickItem.setTitle(resources.getString(pickStrRes));
        pickItem.setOnClickListener(new ActionItem.OnClickListener() {
            @Override
            public void onClick(View view) {
                addMediaHandler.select(activity);
            }
        });
        dialog.addActionItem(pickItem);
    }

    public void addSelectImageItemsToDialog( QuickAction dialog, final PhotoActivity activity, final String fileId,
                                             final PhotoEditor.PhotoEditorListener photoEditorListener) {
        addSelectItemsToDialog(dialog, activity, new AddMediaHandler() {
            @Override
            public void capture(PhotoActivity photoActivity) {
                captureMedia(photoActivity, MediaType.Image, fileId, photoEditorListener);
            }

            @Override
            public void select(PhotoActivity photoActivity) {
                addFromGallery(photoActivity, MediaType.Image, fileId, photoEditorListener);
            }
        }, R.string.camera, R.string.gallery);
    }

    public void addSelectVideoItemsToDialog(QuickAction dialog, final PhotoActivity activity,
                                             final String fileId,
                                             final PhotoEditor.PhotoEditorListener photoEditorListener) {
        addSelectItemsToDialog(dialog, activity, new AddMediaHandler() {
            @Override
            public void capture(PhotoActivity photoActivity) {
                captureMedia(photoActivity, MediaType.Video, fileId, photoEditorListener);
            }

            @Override
            public void select(PhotoActivity photoActivity) {
                addFromGallery(photoActivity, MediaType.Video, fileId, photoEditorListener);
            }
        }, R.string.camera, R.string.gallery);
    }

    /**
     * A missing SD card becomes a toast on the activity rather than a thrown exception, so callers
     * need no error handling.
     */
    public void captureMedia(PhotoActivity activity, MediaType mediaType, String fileId,
                          PhotoEditor.PhotoEditorListener photoEditorListener) {
        try {
            captureMediaImpl(activity, mediaType, fileId, photoEditorListener);
        } catch (SdCardNotMountedException e) {
            activity.showSdCardNotMountedToast();
        }
    }

    public void addFromGallery(PhotoActivity activity, MediaType mediaType, String fileId,
                               PhotoEditor.PhotoEditorListener photoEditorListener) {
        selectGalleryMedia(activity, mediaType, fileId, photoEditorListener);
    }

    public UriMediaReference getUrPhotoReference() {
        // Returns the first held reference; after checkAndSetMediaReference this is the only one.
        return uriMediaReferences != null ? uriMediaReferences.get(0) : null;
    }

    /**
     * Replaces the whole list with this single reference. A null reference returns false without
     * any alert, while a reference with a null URI shows the "image not exist" alert and also
     * returns false.
     */
    public boolean checkAndSetMediaReference(UriMediaReference photoReference, PhotoActivity activity) {
        if (photoReference != null && validateMedia(photoReference, activity)) {
            if (uriMediaReferences == null) {
                uriMediaReferences = new ArrayList<>();
            }

            uriMediaReferences.clear();
            uriMediaReferences.add(photoReference);

            return true;
        }

        return false;
    }

    /**
     * Same checks as checkAndSetMediaReference, but appends, so repeated calls build up several
     * references.
     */
    public boolean checkAndAddMediaReference(UriMediaReference mediaReference, PhotoActivity activity) {
        if (mediaReference != null && validateMedia(mediaReference, activity)) {
            if (uriMediaReferences == null) {
                uriMediaReferences = new ArrayList<>();
            }

            uriMediaReferences.add(mediaReference);

            return true;
        }

        return false;
    }

    public void addToTemporaryFiles(File file) {
        if (file != null) {
            if (temporaryFiles == null) {
                temporaryFiles = new ArrayList<>();
            }

            temporaryFiles.add(file);
        }
    }

    /**
     * Only the presence of a URI is checked; the media type is not looked at.
     */
    private boolean validateMedia(UriMediaReference photoReference, PhotoActivity activity) {
        Context context = activity.getContext();

        if (photoReference.getUri() == null) {
            activity.showAlertDialog(context.getString(R.string.message_image_not_exist));
            return false;
        }

        return true;
    }

    public boolean processOnActivityResult(int requestCode, int resultCode, Intent data, PhotoActivity activity,
                                           boolean isAddPhoto) {
        MediaType mediaType = MediaType.findByRequestCode(requestCode);
        // A reference is built only when the request code maps to a MediaType and the result is
        // RESULT_OK. Otherwise null goes on, and the check methods return false silently.
        UriMediaReference mediaReference = mediaType != null && resultCode == Activity.RESULT_OK
                ? new UriMediaReference(data.getData(), mediaType) : null;

        return processMediaReference(activity, isAddPhoto, mediaReference);
    }

    private boolean processMediaReference(PhotoActivity activity, boolean isAddPhoto,
                                          UriMediaReference mediaReference) {
        boolean result;

        // isAddPhoto true appends to the held references; false replaces them with this one.
        if (isAddPhoto) {
            result = checkAndAddMediaReference(mediaReference, activity);
        } else {
            result = checkAndSetMediaReference(mediaReference, activity);
        }

        return result;
    }

    /**
     * Deletes registered temporary files and empties that list, but leaves uriMediaReferences
     * untouched.
     */
    public void cleanUp() {
        deleteFilesQuietly(temporaryFiles);
        if (photos != null) {
            photos.clear();
            photos = null;
        }
    }

    /**
     * Deletion results are ignored; the list is cleared even if some files could not be deleted.
     */
    private static void deleteFilesQuietly(final ArrayList<File> files) {
        if (files != null) {
            for (File file : files) {
                deleteFileQuietly(file);
            }

            files.clear();
        }
    }

    private static boolean deleteFileQuietly(File file) {
        if (file == null) {
            return false;
        }

        // Exceptions from delete (for example a SecurityException) are printed and reported as
        // false instead of propagating.
        try {
            return file.delete();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void captureMediaImpl(PhotoActivity photoActivity, MediaType mediaType, String fileId,
                                 PhotoEditor.PhotoEditorListener photoEditorListener) throws SdCardNotMountedException {
        // Checks external storage state before launching, and throws so captureMedia can show its
        // toast.
        if (!isSdcardPresent()) {
            throw new SdCardNotMountedException();
        }

        Activity activity = (Activity) photoActivity;

        // FLAG_ACTIVITY_NEW_TASK lets this start work from any Activity context. The enum names
        // are passed as strings and turned back into enums with valueOf in StartTakeMediaActivity.
        activity.startActivity(new Intent(activity, StartTakeMediaActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(StartTakeMediaActivity.EXTRA_MEDIA_TYPE, mediaType.name())
                .putExtra(StartTakeMediaActivity.EXTRA_FILE_ID, fileId)
                .putExtra(StartTakeMediaActivity.EXTRA_CAPTURE_METHOD, MediaCaptureMethod.Record.name()));

        // Called right after startActivity returns, before any media has actually been captured.
        photoEditorListener.startedTakingMedia();
    }

    /**
     * Same launch as captureMediaImpl but with the Gallery method and without the storage check.
     */
    public void selectGalleryMedia(PhotoActivity photoActivity, MediaType mediaType, String fileId,
                                PhotoEditor.PhotoEditorListener photoEditorListener) {
        Activity activity = (Activity) photoActivity;

        activity.startActivity(new Intent(activity, StartTakeMediaActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(StartTakeMediaActivity.EXTRA_MEDIA_TYPE, mediaType.name())
                .putExtra(StartTakeMediaActivity.EXTRA_FILE_ID, fileId)
                .putExtra(StartTakeMediaActivity.EXTRA_CAPTURE_METHOD, MediaCaptureMethod.Gallery.name()));

        photoEditorListener.startedTakingMedia();
    }

    private void applyType(Intent intent, String[] types) {
        if (types.length == 1) {
            intent.setType(types[0]);
        } else {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
        }
    }

    private static boolean isSdcardPresent() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Always appends, as if isAddPhoto were true.
     */
    public boolean processCameraResult(UriMediaReference mediaReference, PhotoActivity photoActivity) {
        return processMediaReference(photoActivity, true, mediaReference);
    }
}
