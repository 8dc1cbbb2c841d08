/*
 * Edits one customer, or creates one when no customer is passed, together with its list of pay
 * infos, and writes both to the database only when save is chosen. Pay infos are edited in memory
 * first: additions get temporary negative ids, and removals of stored entries are queued in
 * deletedPayInfos. saveCustomer writes the customer row, then every listed pay info, then the
 * queued removals. Province, city and area come from three chained picker screens whose results
 * arrive in onActivityResult and end in the address widget. After a save, goBack and onBackPressed
 * both set activity result 3.
 */
package com.ld.order.customer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ld.order.BaseActivity;
import com.ld.order.BaseFragment;
import com.ld.order.R;
import com.ld.order.addr.AreaListActivity;
import com.ld.order.addr.CityListActivity;
import com.ld.order.addr.ProvinceListActivity;
import com.ld.order.data.model.Customer;
import com.ld.order.data.model.PayInfo;
import com.ld.order.db.Area;
import com.ld.order.db.City;
import com.ld.order.db.CustomerDao;
import com.ld.order.db.PayInfoDao;
import com.ld.order.db.Province;
import com.ld.order.log.Logger;
import com.ld.order.widget.AddressWidget;
import com.ld.order.widget.EditableSpinner;

import java.util.ArrayList;
import java.util.List;

public class EditCustomerFragment extends BaseFragment implements BaseActivity.BackPressListener{

    private static final Logger logger = Logger.forClass(EditCustomerFragment.class);

    private EditText nameEditText;
    private EditText phoneEditText;
    private RelativeLayout payAddLayout;
    private LinearLayout payInfosLayout;
    private EditableSpinner otherSpinner;
    private EditText contactInfoEditText;
    private EditText addressEditText;
    private LayoutInflater inflater;
    private AddressWidget addressWidget;

    private Customer customer;
    /**
     * Pay infos shown on screen and written on save: loaded entries whose del is 0, plus new ones
     * with negative ids.
     */
    private List<PayInfo> payInfos;
    /**
     * Stored pay infos (id above zero) removed in this session; saveCustomer sets del to 2 on each
     * instead of dropping the row.
     */
    private List<PayInfo> deletedPayInfos;
    private PayInfoDao payInfoDao;

    // negative ids mark pay infos that are not stored yet
    private int tempPayInfoId = -1;
    /**
     * Set only after a successful save; goBack and onBackPressed read it to decide whether to set
     * the activity result.
     */
    private boolean saved;

    /**
     * Province and city picked so far; onCityClick and onAreaClick do nothing while the value they
     * depend on is null.
     */
    private Province province;
    private City city;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires an arguments bundle; a missing or null "customer" entry means a new customer is
        // being added, which also picks the title below.
        customer = (Customer) getArguments().getSerializable("customer");
        if (customer == null) {
            setTitle("添加客户");
        } else {
            setTitle("编辑客户");
        }
        inflater = LayoutInflater.from(getActivity());
        payInfos = new ArrayList<PayInfo>();
        deletedPayInfos = new ArrayList<PayInfo>();
        payInfoDao = new PayInfoDao(getActivity());
        ((EditCustomerActivity)getActivity()).setBackPressListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_customer, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the view exists; it fills the form and the pay info list from the fields set
        // in onCreate.
        initViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null intent, as from a cancelled picker, is ignored, and resultCode is not checked. If
        // the city picker is cancelled after a province was picked, province is updated, city
        // stays null and the widget keeps its old address.
        if (data != null) {
            switch (requestCode) {
                // Code 1 comes from the pay info screen for both adding and editing; savePayInfo
                // tells them apart by id.
                case 1:
                    PayInfo payInfo = (PayInfo) data.getSerializableExtra("pay_info");
                    savePayInfo(payInfo);
                    refreshPayInfos();
                    break;
                case 11:
                    province = (Province) data.getSerializableExtra("province");
                    // The old city belongs to another province; a city is picked again first.
                    city = null;
                    CityListActivity.start(this, province, 12);
                    break;
                case 12:
                    city = (City) data.getSerializableExtra("city");
                    // Chain is 11 province, then 12 city, then 13 area; only the final area result
                    // writes all three to the widget.
                    AreaListActivity.start(this, city, 13);
                    break;
                case 13:
                    Area area = (Area) data.getSerializableExtra("area");
                    addressWidget.setAddress(province, city, area);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, 0, 0, getString(R.string.save))
            .setIcon(R.drawable.abs__ic_cab_done_holo_dark)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Item id 0 is the save item added in onCreateOptionsMenu.
            case 0:
                if (validateInput()) {
                    showToast("保存成功", Toast.LENGTH_SHORT);
                    saveCustomer();
                    // saved must be true before goBack runs, or goBack would not set the result.
                    saved = true;
                    goBack();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void initViews() {
        findViews();
        fillCustomer();
        refreshPayInfos();
    }

    private void findViews() {
        nameEditText = findView(R.id.et_customer_name);
        phoneEditText = findView(R.id.et_phone);
        addressEditText = findView(R.id.et_addr);
        payAddLayout = findView(R.id.rlayout_pay_add);
        payAddLayout.setOnClickListener(addPayInfoClickListener);
        payInfosLayout = findView(R.id.layout_pay_infos);
        addressWidget = findView(R.id.aw_address);
        addressWidget.setOnClickAddressListener(addressListener);
        otherSpinner = findView(R.id.cs_other);
        contactInfoEditText = findView(R.id.et_contact_information);
    }

    private void fillCustomer() {
        if (customer == null) {
            return;
        }
        nameEditText.setText(customer.name);
        // Puts the cursor after the last character of the name.
        nameEditText.setSelection(customer.name.length());
        phoneEditText.setText(customer.phone);
        addressEditText.setText(customer.detailAddr);
        addressWidget.setAddressIds(customer.provinceId, customer.cityId, customer.areaId);
        // Province and city are read back from the widget so the city and area pickers can open
        // for an existing customer without picking a province first.
        province = addressWidget.getProvince();
        city = addressWidget.getCity();
        otherSpinner.setContentText(customer.extra);
        contactInfoEditText.setText(customer.extraContactInfo);
        List<PayInfo> payInfos = customer.payInfos;
        if (payInfos != null) {
            for (PayInfo payInfo : payInfos) {
                // Entries with del other than 0 are left out, so they are neither shown nor saved
                // again.
                if (payInfo.del == 0) {
                    this.payInfos.add(payInfo);
                }
            }
        }
    }

    /**
     * Returns false and shows a toast for the first empty field, name checked before phone; text
     * is trimmed, so whitespace alone counts as empty.
     */
    private boolean validateInput() {
        boolean valid;
        String customerName = nameEditText.getText().toString().trim();
        String customerPhone = phoneEditText.getText().toString().trim();
        if (TextUtils.isEmpty(customerName)) {
            showToast("请输入客户姓名", Toast.LENGTH_SHORT);
            valid = false;
        } else if (TextUtils.isEmpty(customerPhone)) {
            showToast("请输入手机号码", Toast.LENGTH_SHORT);
            valid = false;
        } else {
            valid = true;
        }
        return valid;
    }

    private void saveCustomer() {
        String customerName = nameEditText.getText().toString().trim();
        String customerPhone = phoneEditText.getText().toString().trim();
        String customerAddr = addressEditText.getText().toString().trim();
        String customerContactInfo = contactInfoEditText.getText().toString().trim();
        CustomerDao cd = new CustomerDao(getActivity());
        com.ld.order.db.Customer cust;
        // An existing customer is loaded by id so columns not set below keep their stored values;
        // otherwise a new row is built.
        if (customer != null) {
            cust = cd.findByIdOrNew(customer.id);
        } else {
            cust = new com.ld.order.db.Customer();
        }
        cust.name = customerName;
        cust.phone = customerPhone;
        cust.provinceId = addressWidget.getProvinceId();
        cust.cityId = addressWidget.getCityId();
        cust.areaId = addressWidget.getAreaId();
        cust.detailAddr = customerAddr;
        // extra keeps the spinner text only when an entry is selected; an index of -1 stores an
        // empty string.
        cust.extra = otherSpinner.getContentIndex() != -1
                ? otherSpinner.getContentText().toString()
                        : "";
        cust.extraContactInfo = customerContactInfo;
        cust.del = 0;
        cd.save(cust);
        // customerId is read from cust only after cd.save(cust) has run. Every listed pay info,
        // including ones with temporary negative ids, goes through getByIdOrNew with its own id.
        for (PayInfo payInfo: payInfos) {
            com.ld.order.db.PayInfo p = payInfoDao.getByIdOrNew(payInfo.id);
            p.payType = payInfo.payType;
            p.customerId = cust.uid;
            p.accountName = payInfo.accountName;
            p.accountNo = payInfo.accountNo;
            p.bankName = payInfo.bankName;
            p.bankAddr = payInfo.bankAddr;
            payInfoDao.save(p);
        }
        // Removed stored entries are not erased; each is loaded by id and saved again with del set
        // to 2.
        for (PayInfo payInfo: deletedPayInfos) {
            com.ld.order.db.PayInfo p = payInfoDao.getByIdOrNew(payInfo.id);
            p.del = 2;
            payInfoDao.save(p);
        }
    }

    /**
     * Linear search by id; returns null when no listed pay info has that id.
     */
    private PayInfo findPayInfo(long id) {
        PayInfo p = null;
        for (PayInfo pf : payInfos) {
            if (pf.id == id) {
                p = pf;
                break;
            }
        }
        return p;
    }

    /**
     * An entry already listed under pi's id keeps its object and id and takes pi's fields;
     * otherwise pi gets the next temporary id and is appended. Example: two new entries in a row
     * get -1 and then -2.
     */
    private void savePayInfo(PayInfo pi) {
        PayInfo payInfo = findPayInfo(pi.id);
        if (payInfo != null) {
            payInfo.payType = pi.payType;
            payInfo.accountName = pi.accountName;
            payInfo.accountNo = pi.accountNo;
            payInfo.bankName = pi.bankName;
            payInfo.bankAddr = pi.bankAddr;
        } else {
            pi.id = tempPayInfoId--;
            payInfos.add(pi);
        }
    }

    private void refreshPayInfos() {
        // Rebuilds every row from payInfos, so each change to the list must be followed by this
        // call.
        payInfosLayout.removeAllViews();
        int size = payInfos.size();
        for (int i = 0; i < size; i++) {
            PayInfo payInfo = payInfos.get(i);
            View layout;
            // payType 1 uses the pay_item layout with account name and number; every other value
            // uses bank_item.
            if (payInfo.payType == 1) {
                layout = inflater.inflate(R.layout.pay_item, null);
                TextView accountNameText = (TextView) layout.findViewById(R.id.tv_pay_account_name);
                TextView accountNoText = (TextView) layout.findViewById(R.id.tv_pay_account_no);
                accountNameText.setText(payInfo.accountName);
                accountNoText.setText(payInfo.accountNo);
            } else {
                layout = inflater.inflate(R.layout.bank_item, null);
                TextView accountNameText = (TextView) layout.findViewById(R.id.tv_bank_account_name);
                TextView accountNoText = (TextView) layout.findViewById(R.id.tv_bank_account_no);
                TextView bankNameText = (TextView) layout.findViewById(R.id.tv_bank_name);
                TextView bankAddrText = (TextView) layout.findViewById(R.id.tv_bank_addr);
                accountNameText.setText(payInfo.accountName);
                accountNoText.setText(String.format("卡号：%s", payInfo.accountNo));
                bankNameText.setText(payInfo.bankName);
                // parse bank address
                if (!TextUtils.isEmpty(payInfo.bankAddr)) {
                    // bankAddr holds whitespace-separated ids: the first is shown as a province
                    // name and the second as a city name, so "3 45" shows the names for province 3
                    // and city 45. Fewer than two parts leaves the text empty.
                    String[] bankAddr = payInfo.bankAddr.split("\\s+");
                    if (bankAddr != null && bankAddr.length > 1) {
                        bankAddrText.setText(String.format("%s %s",
                                addressWidget.getProvinceName(Long.parseLong(bankAddr[0])),
                                addressWidget.getCityName(Long.parseLong(bankAddr[1]))));
                    }
                }
            }
            // A divider goes before every row except the first, so n rows get n - 1 dividers.
            if (i != 0) {
                ImageView lineView = new ImageView(getActivity());
                lineView.setScaleType(ImageView.ScaleType.FIT_XY);
                lineView.setImageResource(R.drawable.divider);
                LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                payInfosLayout.addView(lineView, lineParams);
            }
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PayInfo payInfo = (PayInfo) v.getTag();
                    AddCustomerPayInfoActivity.start(EditCustomerFragment.this, 1, payInfo);
                }
            });
            layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final PayInfo payInfo = (PayInfo) v.getTag();
                    confirmDelete(payInfo);
                    return true;
                }
            });
            // The click handlers read the pay info from this tag rather than from the loop
            // variable.
            layout.setTag(payInfo);
            payInfosLayout.addView(layout);
        }
        // Hidden when the list is empty so no blank section shows.
        if (size > 0) {
            payInfosLayout.setVisibility(View.VISIBLE);
        } else {
            payInfosLayout.setVisibility(View.GONE);
        }
    }

    private void confirmDelete(final PayInfo payInfo) {
        String[] items = { "删除" };
        new AlertDialog.Builder(getActivity()).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removePayInfo(payInfo);
            }
        }).show();
    }

    /**
     * Only entries with an id above zero are queued for deletion; an entry with a temporary
     * negative id was never stored, so dropping it from the list is enough.
     */
    private void removePayInfo(PayInfo payInfo) {
        payInfos.remove(payInfo);
        if (payInfo.id > 0) {
            deletedPayInfos.add(payInfo);
        }
        refreshPayInfos();
    }

    private View.OnClickListener addPayInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AddCustomerPayInfoActivity.start(EditCustomerFragment.this, 1);
        }
    };

    private AddressWidget.OnAddressClickListener addressListener = new AddressWidget.OnAddressClickListener() {
        @Override
        public void onProvinceClick() {
            // Request codes 11, 12 and 13 match the cases handled in onActivityResult.
            ProvinceListActivity.start(EditCustomerFragment.this, 11);
        }
        @Override
        public void onCityClick() {
            if (province != null) {
                CityListActivity.start(EditCustomerFragment.this, province, 12);
            }
        }
        @Override
        public void onAreaClick() {
            if (city != null) {
                AreaListActivity.start(EditCustomerFragment.this, city, 13);
            }
        }
    };

    @Override
    protected void goBack() {
        if (saved) {
            getActivity().setResult(3);
        }
        super.goBack();
    }

    @Override
    public boolean onBackPressed() {
        if (saved) {
            getActivity().setResult(3);
        }
        // Sets result 3 only after a save, the same as goBack, and always returns false.
        return false;
    }

}
