/*
 * Robolectric tests of the My info edit screens: nickname, weixin, QQ, address and password. Each
 * test registers a new phone number, logs in through MyInfo and opens My info. It then opens an
 * edit screen from the intent My info started, types into it, taps save, and hands the finished
 * screen's result back with MyInfo.finish. Changes are checked on the My info rows and, through
 * serverUser, on the user record the server returns at login. The refusal tests check the toast
 * and that the edit screen stays open.
 */
package com.ld.order.self;

import android.app.Activity;

import com.ld.order.R;
import com.ld.order.addr.AreaListActivity;
import com.ld.order.addr.CityListActivity;
import com.ld.order.addr.ProvinceListActivity;
import com.ld.order.data.UserApi;
import com.ld.order.data.model.User;
import com.ld.order.util.CommonUtils;
import com.ld.order.util.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.ld.order.self.MyInfo.PASSWORD;
import static com.ld.order.self.MyInfo.follow;
import static com.ld.order.self.MyInfo.text;
import static com.ld.order.self.MyInfo.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditInfoTest {

    @Test
    public void editsNicknameWeixinAndQq() throws Exception {
        MyInfo.register("13900000021");
        SelfActivity self = MyInfo.open(MyInfo.login("13900000021"));

        // Each save opens the row's screen, types the value, saves and returns, and the helper
        // asserts the success toast every time.
        save(self, R.id.rlayout_nickname, NicknameActivity.class, R.id.et_nickname, "新昵称");
        save(self, R.id.rlayout_weixin, WeixinActivity.class, R.id.et_weixin, "wx021");
        save(self, R.id.rlayout_qq, QQActivity.class, R.id.et_qq, "20021");

        assertEquals("新昵称", text(self, R.id.tv_nickname));
        assertEquals("wx021", text(self, R.id.tv_weixin));
        assertEquals("20021", text(self, R.id.tv_qq));
        // Reads back the user record the server returns when logging in again.
        User saved = MyInfo.serverUser("13900000021");
        assertEquals("新昵称", saved.nickname);
        assertEquals("wx021", saved.weixin);
        assertEquals("20021", saved.qq);
    }

    @Test
    public void changesPasswordAndKeepsItForAutoLogin() throws Exception {
        MyInfo.register("13900000022");
        SelfActivity self = MyInfo.open(MyInfo.login("13900000022"));

        Activity pwd = openPassword(self);
        // Enters the old password first, then the new one twice; finish waits for the screen to
        // close.
        enterPasswords(pwd, PASSWORD, "newpass2", "newpass2");
        MyInfo.finish(self, pwd);

        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        // The preferences keep the MD5 of the new password, which is what the following login
        // sends.
        assertEquals(CommonUtils.md5("newpass2"), UserPreferences.getInstance().getPassword());
        assertEquals(200, UserApi.getInstance().login("13900000022", UserPreferences.getInstance().getPassword(), "imei").code);
        // After the change only the new hash logs in, and the old one gets 401.
        assertEquals(401, UserApi.getInstance().login("13900000022", CommonUtils.md5(PASSWORD), "imei").code);
    }

    @Test
    public void editsAddressFromTheProvinceCityAndAreaLists() throws Exception {
        MyInfo.register("13900000023");
        SelfActivity self = MyInfo.open(MyInfo.login("13900000023"));

        self.findViewById(R.id.layout_addr).performClick();
        // The province, city and area screens are picked in turn, each started from the address
        // screen.
        AddressActivity address = follow(self, AddressActivity.class);
        address.findViewById(R.id.layout_province).performClick();
        MyInfo.pick(address, ProvinceListActivity.class, "江苏省");
        MyInfo.pick(address, CityListActivity.class, "南京市");
        MyInfo.pick(address, AreaListActivity.class, "鼓楼区");
        assertEquals("鼓楼区", text(address, R.id.tv_area));
        // Another province, its city list left with back: the area row has no city to list.
        address.findViewById(R.id.layout_province).performClick();
        MyInfo.pick(address, ProvinceListActivity.class, "浙江省");
        // finish on the city list returns no result, as back does.
        follow(address, CityListActivity.class).finish();
        address.findViewById(R.id.layout_area).performClick();
        // The area row starts no screen while no city is chosen.
        assertNull(shadowOf(address).getNextStartedActivityForResult());
        type(address, R.id.et_addr, "中山路2号");
        address.findViewById(R.id.btn_save).performClick();
        MyInfo.finish(self, address);

        // The saved address still holds the first complete choice with its three ids, not the
        // province picked second, plus the typed detail line.
        assertEquals("江苏省南京市鼓楼区中山路2号", text(self, R.id.tv_addr));
        User saved = MyInfo.serverUser("13900000023");
        assertEquals(320000, saved.provinceId);
        assertEquals(320100, saved.cityId);
        assertEquals(320106, saved.areaId);
        assertEquals("中山路2号", saved.detailAddr);
    }

    @Test
    public void emptyFieldsAreRefused() throws Exception {
        MyInfo.register("13900000024");
        SelfActivity self = MyInfo.open(MyInfo.login("13900000024"));

        // Each refusal types two spaces, so input made only of blanks must be rejected with the
        // field's prompt.
        refuse(self, R.id.rlayout_nickname, NicknameActivity.class, R.id.et_nickname, "请输入昵称");
        refuse(self, R.id.rlayout_weixin, WeixinActivity.class, R.id.et_weixin, "请输入微信号");
        refuse(self, R.id.rlayout_qq, QQActivity.class, R.id.et_qq, "请输入QQ号");
        // An address needs all three levels and a detail line.
        refuse(self, R.id.layout_addr, AddressActivity.class, R.id.et_addr, "请输入收货地址");
    }

    @Test
    public void passwordChecksTheInputAndTheOldPassword() throws Exception {
        MyInfo.register("13900000025");
        Activity pwd = openPassword(MyInfo.open(MyInfo.login("13900000025")));

        // Each row is old password, new password, confirmation and the expected toast, and each
        // row breaks one rule.
        String[][] cases = {
                {"", "a1", "a1", "请输入当前密码"},
                {PASSWORD, "", "a1", "请输入新密码"},
                {PASSWORD, "a1", "", "请确认新密码"},
                {PASSWORD, "a1", "a2", "新密码不一致，请重新输入"},
                {"wrong1", "a1", "a1", "当前密码不正确，请重新输入"},
        };
        for (String[] c : cases) {
            enterPasswords(pwd, c[0], c[1], c[2]);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // After every refusal the screen is still open, and the original password still logs in.
        assertFalse(pwd.isFinishing());
        assertEquals(200, UserApi.getInstance().login("13900000025", CommonUtils.md5(PASSWORD), "imei").code);
    }

    /** Opens an edit screen from its profile row, saves the value and returns to the profile. */
    private static void save(SelfActivity self, int row, Class<? extends Activity> screen, int field, String value)
            throws Exception {
        self.findViewById(row).performClick();
        Activity edit = follow(self, screen);
        type(edit, field, value);
        edit.findViewById(R.id.btn_save).performClick();
        MyInfo.finish(self, edit);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
    }

    /** Opens an edit screen, saves it with a blank field and expects the message. */
    private static void refuse(SelfActivity self, int row, Class<? extends Activity> screen, int field, String message) {
        self.findViewById(row).performClick();
        Activity edit = follow(self, screen);
        type(edit, field, "  ");
        edit.findViewById(R.id.btn_save).performClick();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }

    private static Activity openPassword(SelfActivity self) {
        self.findViewById(R.id.rlayout_pwd).performClick();
        // The password screen is started without asking for a result, so it is taken with
        // getNextStartedActivity rather than follow.
        return Robolectric.buildActivity(ModifyPwdActivity.class, shadowOf(self).getNextStartedActivity()).setup().get();
    }

    /**
     * Fills the three fields and submits; the caller reads the resulting toast.
     */
    private static void enterPasswords(Activity pwd, String old, String new1, String new2) {
        type(pwd, R.id.et_old_pwd, old);
        type(pwd, R.id.et_pwd01, new1);
        type(pwd, R.id.et_pwd02, new2);
        pwd.findViewById(R.id.btn_commit).performClick();
    }
}
