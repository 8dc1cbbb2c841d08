/*
 * Edits one payout account. It is either the Alipay type (payType 1: holder and account) or a bank
 * card (payType 2: holder, card number, bank name and a province/city pair). A passed-in account
 * prefills the form, and the way, province and city are picked in child activities whose replies
 * arrive in onActivityResult. On save, the matching validate method stores the trimmed inputs in
 * accountName and accountNo. The matching prepare method then builds pendingInfo from them and
 * compares it with the original, and SaveTask sends only a changed record, on a background thread.
 * A successful reply updates the in-memory user and leaves the screen.
 */
package com.ld.order.self;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ld.order.R;
import com.ld.order.UserFragment;
import com.ld.order.addr.CityListActivity;
import com.ld.order.addr.ProvinceListActivity;
import com.ld.order.data.UserApi;
import com.ld.order.data.model.PayInfo;
import com.ld.order.data.model.Result;
import com.ld.order.db.City;
import com.ld.order.db.Province;
import com.ld.order.log.Logger;
import com.ld.order.widget.AddressWidget;

public class AddPayInfoFragment extends UserFragment {
    private static final Logger logger = Logger.forClass(AddPayInfoFragment.class);

    /**
     * Account being edited, or null when a new one is added. It is also the baseline that each new
     * record is compared against.
     */
    private PayInfo payInfo;

    private LinearLayout wayLayout;
    private TextView payWayText;
    private LinearLayout payLayout;
    private EditText payAccountNameEdit;
    private EditText payAccountNoEdit;
    private LinearLayout bankInfoLayout;
    private EditText bankAccountNameEdit;
    private EditText bankAccountNoEdit;
    private AddressWidget addressWidget;
    private Button saveButton;

    /**
     * Trimmed inputs written by validatePayee or validateBankCard and read by the prepare methods
     * right after, so they always hold the form validated last.
     */
    private String accountName;
    private String accountNo;

    /**
     * Province chosen last, kept so the city list can be scoped to it. It stays null until a
     * province is picked or restored from a saved bank address.
     */
    private Province province;

    /**
     * Record built by a prepare method, read by SaveTask on its background thread and again when
     * the save finishes. It is replaced only when the form differs from payInfo.
     */
    private PayInfo pendingInfo;

    /**
     * Running save, if any, kept so that a new save or onDestroy can cancel it.
     */
    private SaveTask saveTask;

    private View.OnClickListener wayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The payment way is picked from a list, and the chosen name comes back under request
            // code 14.
            BankListActivity.startForResult(AddPayInfoFragment.this, 14);
        }
    };

    private AddressWidget.OnAddressClickListener addressListener = new AddressWidget.OnAddressClickListener() {
        @Override
        public void onProvinceClick() {
            ProvinceListActivity.start(AddPayInfoFragment.this, 11);
        }

        @Override
        public void onCityClick() {
            // The city list needs a province, so a tap before any province is known does nothing.
            if (province != null) {
                CityListActivity.start(AddPayInfoFragment.this, province, 12);
            }
        }

        @Override
        public void onAreaClick() {

        }
    };

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The shown way text chooses the path: the Alipay label takes the Alipay checks, and
            // any other text, such as a bank name, is handled as a bank card.
            if ("支付宝".equals(payWayText.getText().toString())) {
                if (validatePayee()) {
                    // A false return means nothing differs from payInfo, so the screen closes
                    // without sending a request.
                    if (prepareAlipayInfo()) {
                        saveInfo(pendingInfo);
                    } else {
                        goBack();
                    }
                }
            } else {
                if (validateBankCard()) {
                    if (prepareBankInfo()) {
                        saveInfo(pendingInfo);
                    } else {
                        goBack();
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "account" value gives null and puts the form in add mode, but getArguments
        // itself must not be null here.
        payInfo = (PayInfo) getArguments().getSerializable("account");
        setTitle("支付信息");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_pay_info, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are bound before fillForm writes into them.
        initViews();
        fillForm();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels an unfinished save so its result is not applied after the fragment is gone.
        cancelSave();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the presence of data decides whether a reply is handled; a picker closed without a
        // choice changes nothing.
        if (data != null) {
            switch (requestCode) {
                case 11:
                    province = (Province) data.getSerializableExtra("province");
                    // A chosen province leads straight to its city list, so province and city are
                    // picked in one pass.
                    CityListActivity.start(this, province, 12);
                    break;
                case 12:
                    City city = (City) data.getSerializableExtra("city");
                    // Combines the province kept from code 11, or restored by fillForm, with this
                    // city.
                    addressWidget.setAddress(province, city);
                    break;
                case 14:
                    String bank = data.getStringExtra("bank");
                    payWayText.setText(bank);
                    // The Alipay label shows the account fields and hides the bank ones; any bank
                    // name does the reverse.
                    if ("支付宝".equals(bank)) {
                        showAlipayLayout();
                    } else {
                        showBankLayout();
                    }
                    break;
                default:
            }
        }
    }

    private void initViews() {
        wayLayout = findView(R.id.layout_pay_way);
        wayLayout.setOnClickListener(wayClickListener);
        payWayText = findView(R.id.tv_pay_way);
        payLayout = findView(R.id.layout_pay);
        bankInfoLayout = findView(R.id.layout_bank_info);
        payAccountNameEdit = findView(R.id.et_pay_account_name);
        payAccountNoEdit = findView(R.id.et_pay_account_no);
        bankAccountNameEdit = findView(R.id.et_bank_account_name);
        bankAccountNoEdit = findView(R.id.et_bank_account_no);
        addressWidget = findView(R.id.aw_address);
        addressWidget.setOnClickAddressListener(addressListener);
        saveButton = findView(R.id.btn_save);
        saveButton.setOnClickListener(saveClickListener);
    }

    private void fillForm() {
        if (payInfo != null) {
            // payType 1 fills the Alipay fields; every other type is filled as a bank card.
            if (payInfo.payType == 1) {
                payAccountNameEdit.setText(payInfo.accountName);
                // Puts the cursor after the name; an empty or null name gives position 0.
                payAccountNameEdit.setSelection(
                    TextUtils.isEmpty(payInfo.accountName) ? 0 : payInfo.accountName.length());
                payAccountNoEdit.setText(payInfo.accountNo);
            } else {
                payWayText.setText(payInfo.bankName);
                if (!TextUtils.isEmpty(payInfo.bankAddr)) {
                    // bankAddr holds "provinceId cityId" as written by prepareBankInfo. For
                    // example, "3 45" splits into ["3","45"] and restores province 3 and city 45;
                    // a non-numeric part makes Long.parseLong throw.
                    String[] addrs = payInfo.bankAddr.split("\\s+");
                    if (addrs != null && addrs.length > 1) {
                        addressWidget.setAddressIds(Long.parseLong(addrs[0]), Long.parseLong(addrs[1]));
                        // Taken back from the widget so that a later city tap can open the list
                        // without picking the province again.
                        province = addressWidget.getProvince();
                    }
                }
                bankAccountNameEdit.setText(payInfo.accountName);
                bankAccountNameEdit.setSelection(
                    TextUtils.isEmpty(payInfo.accountName) ? 0 : payInfo.accountName.length());
                bankAccountNoEdit.setText(payInfo.accountNo);
                showBankLayout();
            }
        }
    }

    /**
     * Checks the holder before the account and returns false with a toast at the first empty one.
     * On success it stores both trimmed values for prepareAlipayInfo.
     */
    private boolean validatePayee() {
        boolean valid = false;
        String payeeName = payAccountNameEdit.getText().toString().trim();
        String payeeAccount = payAccountNoEdit.getText().toString().trim();
        if (TextUtils.isEmpty(payeeName)) {
            showToast("请输入收款人", Toast.LENGTH_SHORT);
        } else if (TextUtils.isEmpty(payeeAccount)) {
            showToast("请输入支付宝账号", Toast.LENGTH_SHORT);
        } else {
            this.accountName = payeeName;
            this.accountNo = payeeAccount;
            valid = true;
        }
        return valid;
    }

    /**
     * Same order for bank cards: holder first, then card number, with the trimmed values stored
     * only when both are filled.
     */
    private boolean validateBankCard() {
        boolean valid = false;
        String name = bankAccountNameEdit.getText().toString().trim();
        String account = bankAccountNoEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            showToast("请输入持卡人", Toast.LENGTH_SHORT);
        } else if (TextUtils.isEmpty(account)) {
            showToast("请输入卡号", Toast.LENGTH_SHORT);
        } else {
            this.accountName = name;
            this.accountNo = account;
            valid = true;
        }
        return valid;
    }

    /**
     * Returns true when a save is needed. The new record is compared with payInfo before the ids
     * are copied and before bankAddr is set.
     */
    private boolean prepareAlipayInfo() {
        boolean changed = true;
        PayInfo pendingInfo = new PayInfo();
        pendingInfo.payType = 1;
        pendingInfo.accountName = accountName;
        pendingInfo.accountNo = accountNo;
        pendingInfo.bankName = payWayText.getText().toString();
        // An unchanged record leaves the pendingInfo field as it was.
        if (pendingInfo.equals(payInfo)) {
            changed = false;
        } else {
            if (payInfo != null) {
                // Editing carries the original's accountId and id into the record that is sent.
                pendingInfo.accountId = payInfo.accountId;
                pendingInfo.id = payInfo.id;
            }
            pendingInfo.bankAddr = "";
            this.pendingInfo = pendingInfo;
        }
        return changed;
    }

    private boolean prepareBankInfo() {
        boolean changed = false;
        PayInfo pendingInfo = new PayInfo();
        pendingInfo.payType = 2;
        pendingInfo.accountName = accountName;
        pendingInfo.accountNo = accountNo;
        pendingInfo.bankName = payWayText.getText().toString();
        // Both ids must be positive to be stored; for example, province 3 with city 0 gives an
        // empty bankAddr.
        long provinceId = addressWidget.getProvinceId();
        long cityId = addressWidget.getCityId();
        if (provinceId > 0 && cityId > 0) {
            // Written as "3 45", the same form fillForm splits back apart.
            pendingInfo.bankAddr = String.format("%d %d", provinceId, cityId);
        } else {
            pendingInfo.bankAddr = "";
        }
        // bankAddr is set before this comparison, so a new province or city on its own counts as a
        // change.
        if (!pendingInfo.equals(payInfo)) {
            if (payInfo != null) {
                pendingInfo.accountId = payInfo.accountId;
                pendingInfo.id = payInfo.id;
            }
            this.pendingInfo = pendingInfo;
            changed = true;
        }
        return changed;
    }

    protected void saveInfo(PayInfo pendingInfo) {
        startSave();
    }

    private void startSave() {
        // Cancelling first keeps at most one save running.
        cancelSave();
        saveTask = new SaveTask();
        // From Honeycomb on, plain execute runs tasks one at a time; the thread pool lets this
        // save run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            saveTask.execute();
        }
    }

    private void cancelSave() {
        if (saveTask != null) {
            saveTask.cancel(true);
            saveTask = null;
        }
    }

    /**
     * Shows a loading dialog, sends pendingInfo for the current user off the main thread, then
     * applies the reply on the main thread.
     */
    private class SaveTask extends AsyncTask<Void, Void, Result> {
        @Override
        protected void onPreExecute() {
            showLoading("正在保存...");
        }

        @Override
        protected Result doInBackground(Void... params) {
            return request(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            onSaveFinished(result);
        }

        protected Result request(Void[] params) {
            UserApi api = UserApi.getInstance();
            // Runs on the background thread and reads the fragment's user and pendingInfo fields.
            return api.updatePayInfo(user.id, pendingInfo);
        }

        protected void onSaveFinished(Result result) {
            // A cancelled task changes nothing.
            if (!isCancelled()) {
                dismissLoading();
                if (result != null) {
                    // Code 200 means success. A new entry is added from the payInfo carried in the
                    // result, while an edit stores pendingInfo in the user.
                    if (result.code == 200) {
                        if (payInfo == null) {
                            user.addPayInfo(result.payInfo);
                        } else {
                            user.updatePayInfo(pendingInfo);
                        }
                        goBack();
                    }
                    // The server message is shown on success and failure alike; a null result gets
                    // a fixed failure toast instead.
                    showToast(result.msg, Toast.LENGTH_SHORT);
                } else {
                    showToast("保存失败", Toast.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * Alipay shows only payLayout; showBankLayout below hides it and shows the address and bank
     * fields.
     */
    private void showAlipayLayout() {
        payLayout.setVisibility(View.VISIBLE);
        addressWidget.setVisibility(View.GONE);
        bankInfoLayout.setVisibility(View.GONE);
    }

    private void showBankLayout() {
        payLayout.setVisibility(View.GONE);
        addressWidget.setVisibility(View.VISIBLE);
        bankInfoLayout.setVisibility(View.VISIBLE);
    }
}
