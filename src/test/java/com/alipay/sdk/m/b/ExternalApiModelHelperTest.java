/*
 * Checks that the helper calls build and set exactly what they are given. A single Robolectric
 * test covers the EXIF reader, the crypto pattern, the surface texture and playback params
 * constructors, the BitmapFactory.Options setters, a fragment permission request and an edit
 * text's insertion callback. ShadowLinuxDup lets the EXIF reader read the file descriptor. Paths
 * are relative, so the test has to run from the directory that holds both example and src.
 */
package com.alipay.sdk.m.b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.ExifInterface;
import android.media.MediaCodec;
import android.view.ActionMode;

import com.hjq.permissions.PermissionFragment;

import io.dcloud.common.core.ui.keyboard.DCEditText;
import io.dcloud.uniplugin.example.HelperExample;
import io.dcloud.uniplugin.example.ShadowLinuxDup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLinuxDup.class)
public class ExternalApiModelHelperTest {

    @Test
    public void callsBuildAndSetWhatTheySay() throws Exception {
        try (FileInputStream in = new FileInputStream("example/photo.jpg")) {
            ExifInterface exif = ExternalApiModelHelper.newExifInterface(in.getFD());
            // The fixture image must carry an EXIF width of 96, a length of 64 and a rotate-90
            // orientation; a different photo at that path fails here.
            assertEquals(96, exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
            assertEquals(64, exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0));
            assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                    exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        }

        MediaCodec.CryptoInfo.Pattern pattern = ExternalApiModelHelper.newPattern(1, 9);
        assertEquals(1, pattern.getEncryptBlocks());
        assertEquals(9, pattern.getSkipBlocks());
        // For these two constructors only the presence of a result is checked.
        assertNotNull(ExternalApiModelHelper.newSurfaceTexture(false));
        assertNotNull(ExternalApiModelHelper.newPlaybackParams());

        BitmapFactory.Options options = new BitmapFactory.Options();
        ColorSpace p3 = ColorSpace.get(ColorSpace.Named.DISPLAY_P3);
        ColorSpace srgb = ColorSpace.get(ColorSpace.Named.SRGB);
        ExternalApiModelHelper.setOutConfig(options, Bitmap.Config.RGB_565);
        ExternalApiModelHelper.setInPreferredColorSpace(options, p3);
        ExternalApiModelHelper.setOutColorSpace(options, srgb);
        assertEquals(Bitmap.Config.RGB_565, options.outConfig);
        // assertSame requires the very objects passed in to be stored, not equal copies.
        assertSame(p3, options.inPreferredColorSpace);
        assertSame(srgb, options.outColorSpace);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionFragment fragment = new PermissionFragment();
        // commitNow attaches the fragment before the request, which Fragment.requestPermissions
        // needs.
        activity.getFragmentManager().beginTransaction().add(fragment, "permissions").commitNow();
        String[] permissions = {Manifest.permission.CAMERA};
        ExternalApiModelHelper.requestPermissions(fragment, permissions, 7);
        ShadowActivity.IntentForResult request =
                shadowOf(activity).getNextStartedActivityForResult();
        // The request shows up as the intent started for result: its names extra must equal the
        // array, and its code must be the 7 passed.
        assertArrayEquals(permissions, request.intent.getStringArrayExtra(
                "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        assertEquals(7, request.requestCode);

        DCEditText editText = new DCEditText(activity);
        // The example's callback is reused, and only its identity is compared.
        ActionMode.Callback callback = new HelperExample.InsertionCallback();
        ExternalApiModelHelper.setCustomInsertionActionModeCallback(editText, callback);
        assertSame(callback, editText.getCustomInsertionActionModeCallback());
    }
}
