/*
 * Robolectric tests of changing the avatar from My info. A picture chosen from the gallery or the
 * camera goes through a crop screen, and the cropped bitmap is uploaded and shown, then loaded
 * again from the server by the menu and by a reopened My info. Each flow registers and logs in a
 * user through MyInfo, then plays the started activities' results back with receiveResult. NATIVE
 * graphics mode makes bitmaps decode to their real sizes, which the width checks rely on. A third
 * test checks the disk image cache directly.
 */
package com.ld.order.self;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.ld.order.MainActivity;
import com.ld.order.R;
import com.ld.order.Wait;
import com.ld.order.cache.DiskCache;
import com.ld.order.data.UserSession;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarTest {

    @Test
    public void pickedAndCroppedPictureIsUploadedAndShown() throws Exception {
        MyInfo.register("13900000011");
        MainActivity main = MyInfo.login("13900000011");
        SelfActivity self = MyInfo.open(main);

        self.findViewById(R.id.rlayout_avatar).performClick();
        // Item 0 of the source dialog picks from the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(self).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picture = MyInfo.image(40, 40);
        // The pick result carries the picture's file URI, which the crop request must then use as
        // its data.
        shadowOf(self).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        Intent crop = shadowOf(self).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(picture), crop.getData());
        Bitmap cropped = BitmapFactory.decodeFile(picture.getPath());
        // The crop result hands the bitmap back in the "data" extra. The upload runs
        // asynchronously, so the test waits for the success toast.
        shadowOf(self).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

        Wait.until(() -> "更新头像成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(40, shownWidth((ImageView) self.findViewById(R.id.iv_avatar)));
        // The server keeps the picture under the user's new avatar URL.
        String url = "http://www.orderbook.example/" + UserSession.getInstance().getUser().avatarUrl;
        // Decoding the downloaded file to width 40 shows that the stored picture is the uploaded
        // one.
        assertEquals(40, BitmapFactory.decodeStream(new URL(url).openStream()).getWidth());

        // Back in the menu, the account row loads the new avatar from the server.
        self.onBackPressed();
        // The menu keeps its own avatar view, which reaches width 40 only after it loads the
        // picture.
        MyInfo.finish(main, self);
        final ImageView menuAvatar = (ImageView) main.findViewById(R.id.iv_avatar);
        Wait.until(() -> shownWidth(menuAvatar) == 40);
        // Opened again, My info shows it too.
        final ImageView avatar = (ImageView) MyInfo.open(main).findViewById(R.id.iv_avatar);
        Wait.until(() -> shownWidth(avatar) == 40);
    }

    @Test
    public void cameraPictureIsCroppedAndEmptyCaptureDropped() throws Exception {
        MyInfo.register("13900000012");
        SelfActivity self = MyInfo.open(MyInfo.login("13900000012"));

        self.findViewById(R.id.rlayout_avatar).performClick();
        // Item 1 takes a photo, and the camera intent names the output file. Filling that file
        // with a 20×20 image before returning OK makes the app start the crop on the same URI.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent camera = shadowOf(self).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        FileUtils.copyFile(MyInfo.image(20, 20), new File(output.getPath()));
        shadowOf(self).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(output, shadowOf(self).getNextStartedActivityForResult().intent.getData());

        // A cancelled capture leaves an empty file: it is deleted and nothing is cropped.
        self.findViewById(R.id.rlayout_avatar).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        camera = shadowOf(self).getNextStartedActivityForResult().intent;
        File empty = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        empty.createNewFile();
        shadowOf(self).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertFalse(empty.exists());
        assertNull(shadowOf(self).getNextStartedActivityForResult());
    }

    @Test
    public void aClearedDiskCacheStoresAnAvatarAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File directory = DiskCache.getDiskCacheFile(context, "images");
        // Registers block counts for the cache directory so the cache sees free space in the test
        // file system.
        ShadowStatFs.registerStats(directory, 1000, 1000, 1000);
        // 1024 × 1024 gives a 1 MiB size limit, far above one 30×30 bitmap.
        DiskCache cache = DiskCache.openQuietly(context, directory, 1024 * 1024);
        Bitmap avatar = BitmapFactory.decodeFile(MyInfo.image(30, 30).getPath());
        cache.put("avatar", avatar);
        // After clear the entry is gone, and the second put must store it again on the cleared
        // cache.
        cache.clear();
        assertNull(cache.get("avatar"));
        cache.put("avatar", avatar);
        assertEquals(30, cache.get("avatar").getWidth());
    }

    /**
     * Returns -1 while no BitmapDrawable is set, so the Wait.until checks keep waiting until a
     * bitmap arrives.
     */
    private static int shownWidth(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : -1;
    }
}
