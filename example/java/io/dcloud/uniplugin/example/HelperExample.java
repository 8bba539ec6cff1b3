/*
 * Drives the static helper calls on objects built under Robolectric and prints what came back, so
 * a person reads the results instead of asserting them. The run goes top to bottom: an EXIF read
 * of an image file, a crypto pattern, BitmapFactory.Options setters, a permission request through
 * a fragment, an insertion callback on an edit text, and two constructors checked only for null.
 * The activity set up for the permission request is reused as the edit text's context, so that
 * order matters.
 */
package io.dcloud.uniplugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.ExifInterface;
import android.media.MediaCodec;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.alipay.sdk.m.b.ExternalApiModelHelper;
import com.hjq.permissions.PermissionFragment;

import io.dcloud.common.core.ui.keyboard.DCEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Calls each of ExternalApiModelHelper's calls once on real objects and prints what came back:
 * mvn -q test -Dtest=HelperExample -Dimage=example/photo.jpg
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLinuxDup.class)
public class HelperExample {

    @Test
    public void run() {
        // The path comes from the -Dimage property, or the same default, and is resolved against
        // the working directory the build runs in.
        String image = System.getProperty("image", "example/photo.jpg");
        try (FileInputStream in = new FileInputStream(image)) {
            ExifInterface exif = ExternalApiModelHelper.newExifInterface(in.getFD());
            System.out.println("exif " + image
                    + ": width=" + exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
                    + " height=" + exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)
                    + " orientation=" + exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED));
        } catch (IOException e) {
            // Only I/O failures are caught: the path and message are printed, and the run goes on
            // with the remaining calls.
            System.out.println("exif " + image + ": " + e.getMessage());
        }

        // One encrypted block, then nine skipped ones, so the print should read encrypt=1 skip=9.
        MediaCodec.CryptoInfo.Pattern pattern = ExternalApiModelHelper.newPattern(1, 9);
        System.out.println("pattern: encrypt=" + pattern.getEncryptBlocks()
                + " skip=" + pattern.getSkipBlocks());

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The decoder normally writes outConfig and outColorSpace, so setting them by hand and
        // printing them shows only what the helpers stored.
        ExternalApiModelHelper.setOutConfig(options, Bitmap.Config.RGB_565);
        ExternalApiModelHelper.setInPreferredColorSpace(options,
                ColorSpace.get(ColorSpace.Named.DISPLAY_P3));
        ExternalApiModelHelper.setOutColorSpace(options, ColorSpace.get(ColorSpace.Named.SRGB));
        System.out.println("options: outConfig=" + options.outConfig
                + " inPreferredColorSpace=" + options.inPreferredColorSpace.getName()
                + " outColorSpace=" + options.outColorSpace.getName());

        // setup() takes the activity through create, start and resume, so the fragment has a live
        // activity to join.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionFragment fragment = new PermissionFragment();
        // commitNow attaches the fragment at once rather than on a later looper pass, and the
        // platform's Fragment.requestPermissions throws for a fragment that is not attached.
        activity.getFragmentManager().beginTransaction().add(fragment, "permissions").commitNow();
        ExternalApiModelHelper.requestPermissions(fragment,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 7);
        // The shadow records the permission request as an activity started for result: its intent
        // lists the asked names under the request-permissions extra, and its request code should
        // be the 7 passed in.
        ShadowActivity.IntentForResult request =
                shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("permissions asked: " + Arrays.toString(request.intent
                .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
                + " requestCode=" + request.requestCode);

        DCEditText editText = new DCEditText(activity);
        ActionMode.Callback callback = new InsertionCallback();
        ExternalApiModelHelper.setCustomInsertionActionModeCallback(editText, callback);
        // String concatenation calls the stored callback's toString, so this prints
        // InsertionCallback when the helper kept this object.
        System.out.println("insertion callback: "
                + editText.getCustomInsertionActionModeCallback());

        System.out.println("surface texture exists: "
                + (ExternalApiModelHelper.newSurfaceTexture(false) != null));
        System.out.println("playback params exist: "
                + (ExternalApiModelHelper.newPlaybackParams() != null));
    }

    /**
     * A minimal callback whose toString gives a fixed name, so the printed getter result is
     * readable rather than a class name and hash code. onCreateActionMode answers true, so a mode
     * would be created. The other two callbacks answer false: the menu is left as it is, and no
     * item click is handled.
     */
    public static final class InsertionCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }

        @Override
        public String toString() {
            return "InsertionCallback";
        }
    }
}
