/*
 * Robolectric tests of the payment accounts listed on My info. They cover adding an account with
 * the default pay way and a bank account, editing and deleting through a row's long-press menu,
 * copying and sharing, and refusing blank fields. Each test logs in a newly registered user.
 * openWithBankAccount first stores one bank account through UserApi so it is loaded on login.
 * Results are checked on the rows of layout_pay_infos and on the payInfos the server returns at
 * login.
 */
package com.ld.order.self;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.ld.order.R;
import com.ld.order.Wait;
import com.ld.order.addr.CityListActivity;
import com.ld.order.addr.ProvinceListActivity;
import com.ld.order.data.UserApi;
import com.ld.order.data.model.PayInfo;
import com.ld.order.data.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.ld.order.self.MyInfo.follow;
import static com.ld.order.self.MyInfo.text;
import static com.ld.order.self.MyInfo.type;
import static com.ld.order.self.ProfileTest.payInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayInfoTest {

    @Test
    public void addsAlipayAndBankAccounts() throws Exception {
        MyInfo.register("13900000031");
        SelfActivity self = MyInfo.open(MyInfo.login("13900000031"));

        // The first account keeps the screen's default pay way, which needs an account name and an
        // account number.
        Activity add = openAdd(self);
        type(add, R.id.et_pay_account_name, "王五");
        type(add, R.id.et_pay_account_no, "ww@pay.example");
        saveAndReturn(self, add);

        add = openAdd(self);
        add.findViewById(R.id.layout_pay_way).performClick();
        // Picking a bank from the bank list shows the bank fields, which also need a province and
        // a city.
        MyInfo.pick(add, BankListActivity.class, "招商银行");
        assertEquals(View.VISIBLE, add.findViewById(R.id.layout_bank_info).getVisibility());
        add.findViewById(R.id.layout_province).performClick();
        MyInfo.pick(add, ProvinceListActivity.class, "江苏省");
        MyInfo.pick(add, CityListActivity.class, "南京市");
        type(add, R.id.et_bank_account_name, "赵六");
        type(add, R.id.et_bank_account_no, "6225");
        saveAndReturn(self, add);

        ViewGroup rows = (ViewGroup) self.findViewById(R.id.layout_pay_infos);
        // Two saved accounts make three children here, and the bank account is the one at index 2.
        assertEquals(3, rows.getChildCount());
        assertEquals("ww@pay.example", text(rows.getChildAt(0), R.id.tv_pay_account_no));
        assertEquals("赵六", text(rows.getChildAt(2), R.id.tv_bank_account_name));
        assertEquals("江苏省南京市", text(rows.getChildAt(2), R.id.tv_bank_addr));
        List<PayInfo> saved = MyInfo.serverUser("13900000031").payInfos;
        assertEquals(2, saved.size());
        assertEquals("招商银行", saved.get(1).bankName);
        // The bank address is stored as the province and city ids joined by a space, and the row
        // shows their names.
        assertEquals("320000 320100", saved.get(1).bankAddr);
    }

    @Test
    public void editsAnAccount() throws Exception {
        SelfActivity self = openWithBankAccount("13900000032");

        View row = ((ViewGroup) self.findViewById(R.id.layout_pay_infos)).getChildAt(0);
        row.performLongClick();
        // Item 0 of the long-press menu edits. The edit screen opens filled with the stored bank,
        // province and holder.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Activity edit = follow(self, AddPayInfoActivity.class);
        assertEquals("招商银行", text(edit, R.id.tv_pay_way));
        assertEquals("江苏省", text(edit, R.id.tv_province));
        assertEquals("李四", text(edit, R.id.et_bank_account_name));
        type(edit, R.id.et_bank_account_name, "李四四");
        saveAndReturn(self, edit);

        row = ((ViewGroup) self.findViewById(R.id.layout_pay_infos)).getChildAt(0);
        assertEquals("李四四", text(row, R.id.tv_bank_account_name));
        List<PayInfo> saved = MyInfo.serverUser("13900000032").payInfos;
        // Editing replaces the account instead of adding one, so the list still holds one.
        assertEquals(1, saved.size());
        assertEquals("李四四", saved.get(0).accountName);
    }

    @Test
    public void deletesAnAccount() throws Exception {
        SelfActivity self = openWithBankAccount("13900000033");

        ((ViewGroup) self.findViewById(R.id.layout_pay_infos)).getChildAt(0).performLongClick();
        // Item 1 deletes, and the test waits for the delete's toast.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        Wait.until(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((ViewGroup) self.findViewById(R.id.layout_pay_infos)).getChildCount());
        // With no accounts left, the whole container is hidden.
        assertEquals(View.GONE, self.findViewById(R.id.layout_pay_container).getVisibility());
        assertTrue(MyInfo.serverUser("13900000033").payInfos.isEmpty());
    }

    @Test
    public void copiesToTheClipboardAndSharesAnAccount() throws Exception {
        SelfActivity self = openWithBankAccount("13900000034");

        self.findViewById(R.id.rlayout_nickname).performLongClick();
        // The long-press menu's first item copies the row's value. The expected nickname is the
        // one register builds from the phone.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) self.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("昵称13900000034", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ((ViewGroup) self.findViewById(R.id.layout_pay_infos)).getChildAt(0).performClick();
        // Tapping an account row starts a chooser whose inner intent carries the account as text.
        // Only the start of the text is checked, with bank and holder, card number and city each
        // on its own line.
        Intent chooser = shadowOf(self).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("招商银行账户：李四\n卡号：6222\n开户地：江苏省南京市\n"));
    }

    @Test
    public void emptyAccountFieldsAreRefused() throws Exception {
        MyInfo.register("13900000035");
        SelfActivity self = MyInfo.open(MyInfo.login("13900000035"));
        Activity add = openAdd(self);

        // A blank holder is reported first, then the account number once the holder is filled.
        // After switching to a bank, the same two checks come with the bank field messages.
        refuse(add, "请输入收款人");
        type(add, R.id.et_pay_account_name, "王五");
        refuse(add, "请输入支付宝账号");

        add.findViewById(R.id.layout_pay_way).performClick();
        MyInfo.pick(add, BankListActivity.class, "中国银行");
        refuse(add, "请输入持卡人");
        type(add, R.id.et_bank_account_name, "赵六");
        refuse(add, "请输入卡号");
        // None of the refused saves reached the server.
        assertTrue(MyInfo.serverUser("13900000035").payInfos.isEmpty());
    }

    private static SelfActivity openWithBankAccount(String phone) throws Exception {
        User user = MyInfo.register(phone);
        // payInfo comes from ProfileTest. The account is stored before login, so My info lists it
        // on opening.
        UserApi.getInstance().updatePayInfo(user.id, payInfo(2, "李四", "6222", "招商银行", "320000 320100"));
        return MyInfo.open(MyInfo.login(phone));
    }

    private static Activity openAdd(SelfActivity self) {
        self.findViewById(R.id.rlayout_pay_add).performClick();
        return follow(self, AddPayInfoActivity.class);
    }

    /**
     * Saves, hands the closed form's result to My info, and expects the success toast.
     */
    private static void saveAndReturn(SelfActivity self, Activity form) throws Exception {
        form.findViewById(R.id.btn_save).performClick();
        MyInfo.finish(self, form);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A refused save shows the message and leaves the form open.
     */
    private static void refuse(Activity form, String message) {
        form.findViewById(R.id.btn_save).performClick();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
    }
}
