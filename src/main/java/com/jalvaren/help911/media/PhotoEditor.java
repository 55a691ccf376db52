/*
 * Lets the user pick or capture a photo for one slot, uploads it to an S3 bucket, and shows the
 * uploaded image back in the slot. Tapping the slot opens a quick-action menu built by the shared
 * selector. The chosen media reaches startUpload, either directly or through checkForMediaResult.
 * startUpload runs an AsyncTask whose background thread blocks until the transfer listener reports
 * an end state. On success the task swaps mediaReference for the public object URL, notifies the
 * listener and redraws through updateView, which reads the shared uploading and mediaReference
 * fields.
 */
package com.jalvaren.help911.media;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.mobileconnectors.s3.transferutility.UploadOptions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.ui.ViewUtil;
import com.jalvaren.help911.util.Analytics;
import com.jalvaren.help911.util.ByteArrayInputOutputStream;
import com.jalvaren.help911.util.IOUtils;
import com.jalvaren.help911.util.Logger;
import com.jalvaren.help911.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Date;
import java.util.UUID;

import net.londatiga.android.QuickAction;

public class PhotoEditor {

    /**
     * Upper bound in pixels for the longer side of an uploaded image. The float copy keeps the
     * scale division in floating point.
     */
    private static final int TARGET_IMAGE_SIZE = 800;
    private static final float TARGET_IMAGE_SIZE_F = TARGET_IMAGE_SIZE;

    /**
     * Milliseconds added to the current time to set the object's expiration metadata.
     */
    private static final long EXPIRATION = 315360000000L;

    /**
     * Shared by every S3 client the upload task creates. Both timeouts are rounded to an int
     * because the builder methods take int values.
     */
    private static final ClientConfiguration S3_CLIENT_CONFIGURATION = new ClientConfiguration()
            .withConnectionTimeout(Math.round(37500.0F))
            .withSocketTimeout(Math.round(37500.0F));

    private ViewGroup imageEditorView;
    private ImageView imageView;
    private TextView label;

    /**
     * Only the task stored here counts as current. Older tasks check this field before changing
     * the view.
     */
    private UploadMediaTask uploadMediaTask;
    private UriMediaReference mediaReference;
    /**
     * True from startUpload until the current task finishes or is cancelled. While true,
     * updateView hides the label and leaves the image as it was.
     */
    private boolean uploading;
    private QuickActionsImageSelector quickActionsImageSelector;
    private PhotoActivity photoActivity;
    private PhotoEditorListener listener;
    private String fileId;


    /**
     * Child views are found by the tags "image" and "text" inside the given container, so its
     * layout must carry those tags. The view is drawn once immediately, and again after each
     * upload.
     */
    public PhotoEditor(ViewGroup imageEditorView, UriMediaReference mediaReference, String fileId, QuickActionsImageSelector quickActionsImageSelector, PhotoActivity photoActivity, final PhotoEditorListener listener) {
        this.imageEditorView = imageEditorView;
        this.imageView = (ImageView) ViewUtil.findViewByTag(imageEditorView, "image");
        this.label = (TextView) ViewUtil.findViewByTag(imageEditorView, "text");
        this.mediaReference = mediaReference;
        this.quickActionsImageSelector = quickActionsImageSelector;
        this.photoActivity = photoActivity;
        this.listener = listener;
        this.fileId = fileId;
        updateView();


        imageEditorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuickAction dialog = new QuickAction(v);
                // The selector object is shared, so cleanUp is called on it before each new menu
                // is filled.
                PhotoEditor.this.quickActionsImageSelector.cleanUp();
                PhotoEditor.this.quickActionsImageSelector.addSelectImageItemsToDialog(dialog,PhotoEditor.this.photoActivity, PhotoEditor.this.fileId, listener);
                dialog.setAnimStyle(4);
                dialog.show();
            }
        });
    }

    public String getFileId() {
        return fileId;
    }

    /**
     * Three display states: uploading hides only the label; no media shows just the label;
     * otherwise the image is loaded from the reference URI, which may be a local URI or the
     * uploaded HTTPS URL.
     */
    private void updateView() {
        if (uploading) {
            label.setVisibility(View.GONE);
        } else if (mediaReference == null) {
            imageView.setVisibility(View.GONE);
            label.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            label.setVisibility(View.GONE);


            // Memory caching avoids reloading on every redraw. EXIF handling keeps camera photos
            // upright.
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .considerExifParams(true);
            {
                    builder.showImageOnLoading(R.drawable.loading);
            }

            ImageLoader.getInstance().displayImage(mediaReference.getUri().toString(),
                    imageView, builder.build());
        }
    }

    /**
     * Starts an upload only when StartTakeMediaActivity returns a non-null camera result;
     * otherwise it does nothing.
     */
    public void checkForMediaResult() {
        UriMediaReference mediaResult = consumeMediaResult();
        if (mediaResult != null) {
            startUpload(mediaResult);
        }
    }

    private UriMediaReference consumeMediaResult() {
        return StartTakeMediaActivity.consumeCameraResult();
    }

    /**
     * A running upload is cancelled without interrupting its thread. The field is then replaced,
     * so that task's onCancelled finds it is no longer current and leaves uploading and the view
     * alone.
     */
    public void startUpload(UriMediaReference mediaRef) {
        if (uploadMediaTask != null) {
            uploadMediaTask.cancel(false);
            uploadMediaTask = null;
        }
        uploading = true;
        updateView();
        uploadMediaTask = new UploadMediaTask(mediaRef, photoActivity);
        uploadMediaTask.execute();
    }

    /**
     * Carries either the public URL or the exception that ended the upload. onPostExecute treats a
     * non-null exception as failure.
     */
    private static class UploadResult {
        private String url;
        private Exception exception;

        public UploadResult(String url) {
            this.url = url;
        }

        public UploadResult(Exception exception) {
            this.exception = exception;
        }

        public String getUrl() {
            return url;
        }
    }


    public interface PhotoEditorListener {
        void mediaUploaded(UriMediaReference uriMediaReference);
        void startedTakingMedia();
    }

    /**
     * Thrown when the transfer ended in the CANCELED state or the wait was interrupted. It still
     * reaches onPostExecute as an exception result.
     */
    public static class UploadCancelledException extends Exception {
    }

    /**
     * Runs on a background thread: it reads the content metadata, re-encodes images as JPEG or
     * streams other media as they are, and starts a TransferUtility upload. It then waits on a
     * monitor until a listener callback marks the transfer ended. The progress dialog and the UI
     * state are handled on the main thread in onPreExecute, onCancelled and onPostExecute.
     */
    private class UploadMediaTask extends AsyncTask<Void, Float, UploadResult> {
        private ProgressDialog pd;
        private UriMediaReference uriMediaReference;
        private boolean uploadCancelled;
        private Context context;
        private TransferUtility upload;
        private TransferObserver observer;
        /**
         * Written by the transfer callbacks and read by the background thread after the wait.
         * transferEnded is set inside the mutex so the wait loop sees it.
         */
        boolean uploadSucceeded = false;
        private boolean transferEnded = false;
        /**
         * Temporary copy made by tryConvertToFileUri. resizePhoto deletes it once the bitmap is
         * decoded.
         */
        private File fileToClean;
        private PhotoActivity photoActivity;

        public UploadMediaTask(UriMediaReference uploadFile, PhotoActivity photoActivity) {
            this.uriMediaReference = uploadFile;
            this.photoActivity = photoActivity;
            context = photoActivity.getContext();
            createPD();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();
        }

        /**
         * The dialog can only be closed through its Cancel button. That button calls cancel(true),
         * which interrupts the background thread, so a blocked mutex.wait throws
         * InterruptedException and the upload is marked cancelled.
         */
        private void createPD() {
            pd = new ProgressDialog(Utils.getHostActivity(photoActivity.getActivity()));
            pd.setMessage(context.getString(R.string.please_wait_processing_photo));
            pd.setCancelable(false);
            pd.setIndeterminate(false);
            pd.setMax(100);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pd.dismiss();
                    cancel(true);
                }
            });
        }

        @Override
        protected void onProgressUpdate(Float... values) {
        }

        /**
         * Every exception, including the cancel exception, becomes an UploadResult, so
         * onPostExecute always receives a non-null result.
         */
        @Override
        protected UploadResult doInBackground(Void... params) {
            try {
                return uploadMedia();
            } catch (Exception e) {
                return new UploadResult(e);
            }

        }

        /**
         * A fresh client is built for each upload from credentials in string resources. The
         * endpoint resource is looked up by name at run time rather than through a generated
         * constant.
         */
        private UploadResult uploadMedia() throws Exception {
            InputStream uploadStream = null;
            // get S3 client
            final AmazonS3Client s3client = new AmazonS3Client(new BasicAWSCredentials(context.getString(R.string.s3_access_key), context.getString(R.string.s3_secret_key)),
                    S3_CLIENT_CONFIGURATION);
            // The S3 service's address is a setting: string s3_endpoint.
            s3client.setEndpoint(context.getString(context.getResources().getIdentifier("s3_endpoint", "string", context.getPackageName())));
            String s3BucketId = context.getString(R.string.s3_bucket);
            ContentResolver resolver = context.getContentResolver();

            // Resolve content metadata
            String mimeType;
            long contentLength;
            // Querying the URI gives its SIZE column. An empty or null cursor aborts before any
            // stream is opened.
            final Cursor cursor = resolver.query(uriMediaReference.getUri(), null, null, null, null);
            try {
                if (cursor == null || !cursor.moveToFirst()) {
                    throw new Exception("Cursor for media uri " + uriMediaReference.getUri() + " returned no results");
                }

                // The size from the provider is used only for non-image media; images take their
                // length from the re-encoded bytes.
                contentLength = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
                ObjectMetadata metadata = new ObjectMetadata();
                metadata.setExpirationTime(new Date(System.currentTimeMillis() + EXPIRATION));
                mimeType = resolver.getType(uriMediaReference.getUri());
                metadata.setContentType(mimeType);

                // A random UUID name gives each upload its own object key, so repeated uploads
                // never overwrite each other.
                String filename = UUID.randomUUID().toString();

                String ext;
                // Images are decoded, shrunk and re-encoded, so the stored content type and
                // extension are forced to JPEG whatever the source format.
                if (uriMediaReference.getMediaType() == MediaType.Image) {
                    ByteArrayInputOutputStream photoData = resizePhoto(uriMediaReference.getUri());
                    metadata.setContentLength(photoData.size());
                    metadata.setContentType("image/jpeg");
                    uploadStream = photoData.getInputStream();
                    ext = "jpg";
                } else {
                    InputStream inputStream = context.getContentResolver().openInputStream(uriMediaReference.getUri());
                    if (inputStream == null) {
                        throw new Exception("Failed to resolve input stream for media uri" + uriMediaReference.getUri());
                    }

                    uploadStream = new BufferedInputStream(inputStream);

                    // Set Metadata
                    metadata.setContentLength(contentLength);

                    // The extension is taken from the MIME type when it is known. Otherwise it
                    // falls back to the media type's default, for example when getType returns
                    // null.
                    ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                    if (ext == null) {
                        ext = uriMediaReference.getMediaType().getExtension();
                    }
                }

                // Initiate the S3 upload request
                final String key = filename + "." + ext;

                // The 1.01 factor keeps the bar just short of 100 until the transfer completes.
                // For 1000 bytes the divisor is 1010, so a full transfer shows 99. A zero length
                // becomes 1 to avoid dividing by zero.
                float sizeToUseForProgressCalculation = (metadata.getContentLength() == 0 ? 1 : metadata.getContentLength()) * 1.01F;
                final Object mutex = new Object();
                // Each terminal event (COMPLETED, CANCELED, FAILED, or onError) sets the two
                // outcome flags first and then sets transferEnded and notifies under the mutex.
                // Other states are ignored.
                TransferListener listener = new TransferListener() {
                    long totalBytesTransferred = 0;
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        if (state == TransferState.COMPLETED) {
                            uploadCancelled = false;
                            uploadSucceeded = true;
                            synchronized (mutex) {
                                transferEnded = true;
                                mutex.notify();
                            }
                        } else if (state == TransferState.CANCELED) {
                            uploadCancelled = true;
                            uploadSucceeded = false;
                            synchronized (mutex) {
                                transferEnded = true;
                                mutex.notify();
                            }
                        } else if (state == TransferState.FAILED) {
                            uploadCancelled = false;
                            uploadSucceeded = false;
                            synchronized (mutex) {
                                transferEnded = true;
                                mutex.notify();
                            }
                        }
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                        totalBytesTransferred = bytesCurrent;
                        float progress = (totalBytesTransferred / sizeToUseForProgressCalculation) * 100;
                        pd.setProgress((int) progress);
                        publishProgress(progress);
                    }

                    @Override
                    public void onError(int id, Exception ex) {
                        uploadSucceeded = false;
                        uploadCancelled = false;
                        synchronized (mutex) {
                            transferEnded = true;
                            mutex.notify();
                        }
                    }
                };

                // Used only to report the elapsed time with a handled exception.
                long startUploadTime = System.currentTimeMillis();
                upload = TransferUtility.builder().s3Client(s3client).context(context).build();

                try {
                    observer =
                            upload.upload(key, uploadStream, UploadOptions.builder().bucket(s3BucketId).objectMetadata(metadata).transferListener(listener).cannedAcl(CannedAccessControlList.PublicRead).build());

                    // The loop re-checks transferEnded after each wake-up, so a spurious wake-up
                    // cannot end the wait early. A notify that arrives before the wait starts is
                    // not lost, because the flag is already set.
                    synchronized (mutex) {
                        while (!transferEnded) {
                            mutex.wait();
                        }
                    }
                } catch (AmazonClientException e) {
                    Log.e("S3", "Upload error", e);
                    Analytics.reportHandledException(e, "Upload time is: " + Utils.timePassedSinceMomentInSeconds(startUploadTime) + " seconds");
                } catch (InterruptedException e) {
                    Log.e("S3", "Upload error", e);
                    Analytics.reportHandledException(e, "Upload time is: " + Utils.timePassedSinceMomentInSeconds(startUploadTime) + " seconds");
                    uploadCancelled = true;
                }

                // Order matters: a cancellation is reported as UploadCancelledException, and any
                // other unsuccessful end as a plain failure.
                if (!uploadSucceeded) {
                    if (uploadCancelled) {
                        throw new UploadCancelledException();
                    } else {
                        throw new Exception("Upload Failed");
                    }
                }

                // The returned address is the virtual-hosted S3 URL built from the bucket and key.
                // Public reads work because the upload used the PublicRead ACL.
                return new UploadResult(MessageFormat.format("https://{0}.s3.amazonaws.com/{1}", s3BucketId, key));
            } finally {
                // Runs on success, failure and cancel alike. It asks TransferUtility to cancel the
                // transfer by id, ignores any error, then closes the stream and the cursor.
                if (upload != null && observer != null) {
                    try {
                        upload.cancel(observer.getId());
                    } catch (Exception ignored) {

                    }
                }
                upload = null;
                IOUtils.closeQuietly(uploadStream);
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception ignored) {

                    }
                }
            }
        }

        /**
         * The temporary copy is deleted before the null check, so it is removed even when decoding
         * fails.
         */
        private ByteArrayInputOutputStream resizePhoto(Uri photoUri) throws IOException {
            Bitmap scaledBitmap = resolveScaledBitmap(photoUri);
            if (fileToClean != null) {
                fileToClean.delete();
            }
            if (scaledBitmap == null) {
                Logger.w("sync", "Failed to create image bitmap");
                throw new IOException("Failed to create image bitmap");
            }
            ByteArrayInputOutputStream bint = new ByteArrayInputOutputStream();
            ImageUtils.writeBitmap(bint, scaledBitmap, true, 80);
            scaledBitmap.recycle();
            return bint;
        }

        /**
         * The decoded bitmap is rescaled so its longer side is exactly the target. For example,
         * 1600x1200 gives scale max(2.0, 1.5) = 2.0, so the result is 800x600. Sides are clamped
         * to at least 1 pixel, and an image already within 800x800 is returned unchanged.
         */
        private Bitmap resolveScaledBitmap(Uri imageUri) {
            imageUri = tryConvertToFileUri(imageUri);

            final DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .considerExifParams(true)
                    .cacheInMemory(false)
                    .cacheOnDisk(false).considerExifParams(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .build();

            // With IN_SAMPLE_INT the loader only subsamples by whole factors, so the decoded
            // bitmap can still exceed the target size. That is why the exact rescale follows.
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(imageUri.toString(), new ImageSize(TARGET_IMAGE_SIZE, TARGET_IMAGE_SIZE), options);

            if (bitmap == null) {
                return null;
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            if (width <= TARGET_IMAGE_SIZE && height <= TARGET_IMAGE_SIZE) {
                return bitmap;
            }

            float scale = Math.max(((float) width) / TARGET_IMAGE_SIZE_F, ((float) height) / TARGET_IMAGE_SIZE_F);
            width = Math.max(1, Math.round(((float) width) / scale));
            height = Math.max(1, Math.round(((float) height) / scale));

            return Bitmap.createScaledBitmap(bitmap, width, height, false);
        }

        /**
         * Copies a JPEG, or content of unknown type, into a private temporary file so the loader
         * reads it from a file URI. Other MIME types and file URIs are returned as they are. If
         * the copy fails, the partial file is deleted and the original URI is used.
         */
        private Uri tryConvertToFileUri(final Uri imageUri) {
            String mimeType = context.getContentResolver().getType(imageUri);
            if (mimeType != null && !mimeType.equals("image/jpeg")) {
                return imageUri;
            }
            if (ImageDownloader.Scheme.ofUri(imageUri.toString()) == ImageDownloader.Scheme.FILE) {
                return imageUri;
            }
            File tempFile = createOutputMediaFile();
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                is = context.getContentResolver().openInputStream(imageUri);
                fos = new FileOutputStream(tempFile);
                IOUtils.copy(is, fos);
                this.fileToClean = tempFile;
                return Uri.fromFile(tempFile);
            } catch (Exception e) {
                if (is != null && fos != null) {
                    IOUtils.closeQuietly(is);
                    IOUtils.closeQuietly(fos);
                }
                tempFile.delete();
            } finally {
                IOUtils.closeQuietly(is);
                IOUtils.closeQuietly(fos);
            }
            return imageUri;
        }

        /**
         * The name depends only on fileId, so uploads from the same editor reuse one temporary
         * path.
         */
        private File createOutputMediaFile() {
            File mediaStorageDir = new File(context.getFilesDir(), "help911/media");
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }
            return new File(mediaStorageDir, "tmp_convert_" + fileId);
        }

        /**
         * Runs on the main thread after cancel. The uploading flag is reset only when this task is
         * still the current one, so a superseded task cannot hide a newer upload's state.
         */
        @Override
        protected void onCancelled() {
            uploadCancelled = true;
            if (upload != null && observer != null) {
                try {
                    upload.cancel(observer.getId());
                } catch (Exception e) {
                    // do nothing
                }
            }
            if (uploadMediaTask == this) {
                uploading = false;
                updateView();
            }
            super.onCancelled();
        }

        /**
         * Returns at once if the upload was marked cancelled. On success the listener is notified
         * even when the activity is finishing. The toast, the redraw and closing the dialog happen
         * only while the activity is alive and the task is not cancelled.
         */
        @Override
        protected void onPostExecute(UploadResult result) {
            if (uploadCancelled)
                return;
            boolean canUpdateUi = (!photoActivity.getActivity().isFinishing()) && !photoActivity.isDestroyed() && !isCancelled();
            uploading = false;
            if (result.exception != null) {
                if (canUpdateUi) {
                    Utils.showToast(context, R.string.failed_to_upload_photo);
                }
            } else {
                PhotoEditor.this.mediaReference = new UriMediaReference(Uri.parse(result.getUrl()), MediaType.Image);
                listener.mediaUploaded(PhotoEditor.this.mediaReference);
            }
            if (canUpdateUi) {
                updateView();
                if (pd.isShowing()) {
                    pd.dismiss();
                }
            }
        }
    }
}
