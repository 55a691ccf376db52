/*
 * Takes a contact photo through the camera flow and checks that it is uploaded and its public URL
 * stored in the medical record. The test fakes the camera by writing a generated JPEG into the
 * output URI that the camera intent asks for, then delivers an OK result to the intermediate media
 * activity. After the settings tab resumes, it waits for the upload and compares the single object
 * in S3Api's static store with the saved reference.
 */
package com.jalvaren.help911.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.jalvaren.help911.activity.ContactSettingsActivity;
import com.jalvaren.help911.activity.settings.SettingsItem;
import com.jalvaren.help911.core.R;
import com.jalvaren.help911.db.Datasource;
import com.jalvaren.help911.enums.AttachedActivity;
import com.jalvaren.help911.media.StartTakeMediaActivity;
import com.jalvaren.help911.media.UriMediaReference;
import com.jalvaren.help911.server.Backend;
import com.jalvaren.help911.server.S3Api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /** The host's camera: a 1200x900 JPEG. */
    private static byte[] cameraPicture() throws Exception {
        // A blank 1200x900 RGB image encoded by ImageIO; only non-empty JPEG bytes are needed, not
        // any picture content.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void photoFromTheCameraIsUploadedAndItsUrlKept() throws Exception {
        Backend.start();
        // The object store outlives a single test, so it is cleared to make the count of one refer
        // only to this upload.
        S3Api.objects.clear();
        SettingsTab.onboarded();
        // External storage is reported as mounted before the screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SettingsTab tab = SettingsTab.open();
        tab.tap(SettingsItem.EditInfoAndFamilyList);
        ContactSettingsActivity screen = (ContactSettingsActivity) tab.screen(AttachedActivity.ContactSettings);

        screen.findViewById(R.id.btn_add_photo).performClick();
        // The add-photo button shows a popup of actions; child 0 is the camera entry.
        ViewGroup actions = (ViewGroup) shadowOf(SettingsTab.app()).getLatestPopupWindow().getContentView();
        actions.getChildAt(0).performClick(); // camera
        StartTakeMediaActivity takeMedia = SettingsTab.startNext(StartTakeMediaActivity.class);
        ShadowActivity.IntentForResult camera = shadowOf(takeMedia).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Stands in for the camera app by writing the picture to the URI it was told to fill.
        try (OutputStream out = SettingsTab.app().getContentResolver().openOutputStream(output)) {
            out.write(cameraPicture());
        }
        // Returns the same intent with RESULT_OK, after which the media activity must finish.
        shadowOf(takeMedia).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(takeMedia.isFinishing());

        // Resuming the tab lets it pick up the result; the upload runs asynchronously, so the test
        // waits until the record has a photo.
        tab.resume();
        SettingsTab.waitFor(() -> Datasource.loadMedicalRecord(SettingsTab.app()).getPhotoImageReference() != null);
        UriMediaReference saved = Datasource.loadMedicalRecord(SettingsTab.app()).getPhotoImageReference();
        assertNotNull(saved);
        assertEquals(1, S3Api.objects.size());
        String object = S3Api.objects.keySet().iterator().next();
        assertTrue(object.startsWith("help911-media/") && object.endsWith(".jpg"));
        // The stored URL is the key with its leading bucket segment removed, appended to the
        // bucket's own host: for example a key ending in x.jpg under the bucket gives an address
        // ending in the bucket host followed by /x.jpg.
        assertEquals("https://help911-media.s3.amazonaws.com/" + object.substring("help911-media/".length()), saved.getUri().toString());
        S3Api.StoredObject stored = S3Api.objects.get(object);
        assertEquals("image/jpeg", stored.contentType);
        assertEquals("public-read", stored.acl);
        assertTrue(stored.data.length > 0);
    }
}
