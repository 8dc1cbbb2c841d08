package com.ld.order.self;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ld.order.LocalServer;
import com.ld.order.MainActivity;
import com.ld.order.R;
import com.ld.order.Wait;
import com.ld.order.data.UserApi;
import com.ld.order.data.UserSession;
import com.ld.order.data.model.User;
import com.ld.order.util.CommonUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps shared by the My info tests: a user on the server stand-in, log in through the login
 * panel, open My info from the side menu, follow started screens and hand their results back.
 */
final class MyInfo {

    static final String PASSWORD = "secret1";

    private MyInfo() {
    }

    /** Registers a new user on the server stand-in and returns it as the server keeps it. */
    static User register(String phone) throws Exception {
        LocalServer.start();
        return UserApi.getInstance().register("昵称" + phone, phone, PASSWORD, "imei").user;
    }

    /** Starts the app and logs in through the login panel the menu's account row opens. */
    static MainActivity login(String phone) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView menu = (ListView) main.findViewById(android.R.id.list);
        menu.performItemClick(null, 0, 0);
        type(main, R.id.et_phone, phone);
        type(main, R.id.et_pwd, PASSWORD);
        main.findViewById(R.id.btn_login).performClick();
        Wait.until(() -> UserSession.getInstance().getUser() != null);
        return main;
    }

    /** Taps the My info row of the side menu and shows the screen it starts. */
    static SelfActivity open(MainActivity main) {
        ListView menu = (ListView) main.findViewById(android.R.id.list);
        menu.performItemClick(null, 1, 1);
        return follow(main, SelfActivity.class);
    }

    /** Shows the screen the activity started for a result. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits until the child screen has finished and hands its result to the one that started it. */
    static void finish(Activity from, final Activity child) throws Exception {
        Wait.until(() -> child.isFinishing());
        ShadowActivity shadow = shadowOf(child);
        shadowOf(from).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Follows the picker screen started from the activity, picks a row and returns with it. */
    static void pick(Activity from, Class<? extends Activity> type, String text) throws Exception {
        Activity picker = follow(from, type);
        ListView list = find(picker.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        finish(from, picker);
    }

    /** The user as the server stand-in keeps it. */
    static User serverUser(String phone) {
        return UserApi.getInstance().login(phone, CommonUtils.md5(PASSWORD), "imei").user;
    }

    /** A real small PNG file of the given size. */
    static File image(int width, int height) throws Exception {
        File file = File.createTempFile("avatar", ".png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Uploads an avatar for the user straight to the server stand-in, as the app's upload does. */
    static void uploadAvatar(String userId, File image) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://www.server.example/imageUpload").openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=b0");
        OutputStream out = conn.getOutputStream();
        out.write(("--b0\r\nContent-Disposition: form-data; name=\"img\"; filename=\"" + userId + "-a\"\r\n\r\n").getBytes());
        out.write(Files.readAllBytes(image.toPath()));
        out.write("\r\n--b0--\r\n".getBytes());
        assertEquals(200, conn.getResponseCode());
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
