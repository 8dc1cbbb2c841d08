/*
 * Robolectric tests of the profile screen and of the logged-out guard in front of it. The first
 * test stores a user's contacts, address, two pay records and a 12×12 avatar through the server
 * APIs. It then logs in, opens SelfActivity and reads each field back from the views. The second
 * test taps the main list while no one is logged in and expects a toast instead of a new screen.
 * payInfo only fills a PayInfo model for those server calls.
 */
package com.ld.order.self;

import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ld.order.MainActivity;
import com.ld.order.R;
import com.ld.order.Wait;
import com.ld.order.data.UserApi;
import com.ld.order.data.model.PayInfo;
import com.ld.order.data.model.User;
import com.ld.order.widget.RoundImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static com.ld.order.self.MyInfo.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

    @Test
    public void showsTheUsersDataAndAvatarFromTheServer() throws Exception {
        User user = MyInfo.register("13900000001");
        UserApi api = UserApi.getInstance();
        api.updateWeixin(user.id, "wx001");
        api.updateQq(user.id, "10001");
        // The three numeric codes and the street are combined by the screen into the single
        // address line checked at tv_addr.
        api.updateAddress(user.id, 320000, 320100, 320106, "中山路1号");
        // Pay type 1 with no bank address.
        api.updatePayInfo(user.id, payInfo(1, "张三", "zs@pay.example", "支付宝", null));
        // Pay type 2 carries a bank and a space-separated region, which the screen turns into the
        // bank row checked below.
        api.updatePayInfo(user.id, payInfo(2, "李四", "6222", "招商银行", "320000 320100"));
        MyInfo.uploadAvatar(user.id, MyInfo.image(12, 12));

        final SelfActivity self = MyInfo.open(MyInfo.login("13900000001"));

        assertEquals("昵称13900000001", text(self, R.id.tv_nickname));
        assertEquals("13900000001", text(self, R.id.tv_phone));
        assertEquals("wx001", text(self, R.id.tv_weixin));
        assertEquals("10001", text(self, R.id.tv_qq));
        assertEquals("江苏省南京市鼓楼区中山路1号", text(self, R.id.tv_addr));
        // The 支付宝 row, a divider, then the bank row with its region.
        ViewGroup rows = (ViewGroup) self.findViewById(R.id.layout_pay_infos);
        // Two pay records give two rows plus one divider between them, hence three children, with
        // the bank row at index 2.
        assertEquals(3, rows.getChildCount());
        assertEquals("张三", MyInfo.text(rows.getChildAt(0), R.id.tv_pay_account_name));
        assertEquals("zs@pay.example", MyInfo.text(rows.getChildAt(0), R.id.tv_pay_account_no));
        assertEquals("招商银行", MyInfo.text(rows.getChildAt(2), R.id.tv_bank_name));
        // The bank account number is shown with the "账号：" prefix, unlike the plain account number
        // in row 0.
        assertEquals("账号：6222", MyInfo.text(rows.getChildAt(2), R.id.tv_bank_account_no));
        assertEquals("江苏省南京市", MyInfo.text(rows.getChildAt(2), R.id.tv_bank_addr));

        final RoundImageView avatar = (RoundImageView) self.findViewById(R.id.iv_avatar);
        // The avatar loads asynchronously, so the test polls until it is a BitmapDrawable whose
        // width matches the 12-pixel image uploaded above.
        Wait.until(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 12);
    }

    @Test
    public void loggedOutMyInfoShowsTheToast() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 1, 1);

        assertEquals("您尚未登录，请先登录", ShadowToast.getTextOfLatestToast());
        // The guard must stop navigation as well as show the toast, so no activity may have been
        // started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    static PayInfo payInfo(int type, String name, String no, String bank, String addr) {
        PayInfo info = new PayInfo();
        info.payType = type;
        info.accountName = name;
        info.accountNo = no;
        info.bankName = bank;
        info.bankAddr = addr;
        return info;
    }
}
