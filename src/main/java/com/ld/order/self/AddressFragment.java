/*
 * Edits the user's delivery address: province, city and area, picked through three chained list
 * activities, plus a free-text detail line. The values stored on user prefill the widget. On save,
 * all three ids and the detail must be set, and the request is skipped when nothing differs from
 * user. Otherwise SaveTask sends the address on a background thread, and on success the same
 * values are written back into user and the screen closes.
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
import android.widget.Toast;

import com.ld.order.R;
import com.ld.order.UserFragment;
import com.ld.order.addr.AreaListActivity;
import com.ld.order.addr.CityListActivity;
import com.ld.order.addr.ProvinceListActivity;
import com.ld.order.data.UserApi;
import com.ld.order.data.model.Result;
import com.ld.order.db.Area;
import com.ld.order.db.City;
import com.ld.order.db.Province;
import com.ld.order.log.Logger;
import com.ld.order.widget.AddressWidget;

public class AddressFragment extends UserFragment {
    private static final Logger logger = Logger.forClass(AddressFragment.class);

    private AddressWidget addressWidget;
    private EditText detailEdit;
    private Button saveButton;
    /**
     * Kept so that each list can be scoped to the level above; prefilled from the widget after
     * setAddressIds.
     */
    private Province province;
    private City city;

    /**
     * Trimmed detail text, set by validateInput and read by isAddressChanged and SaveTask.
     */
    private String detailAddr;

    private SaveTask saveTask;

    private AddressWidget.OnAddressClickListener addressListener = new AddressWidget.OnAddressClickListener() {
        @Override
        public void onProvinceClick() {
            ProvinceListActivity.start(AddressFragment.this, 11);
        }

        @Override
        public void onCityClick() {
            // City and area lists need their parent, so a tap before the parent is known does
            // nothing.
            if (province != null) {
                CityListActivity.start(AddressFragment.this, province, 12);
            }
        }

        @Override
        public void onAreaClick() {
            if (city != null) {
                AreaListActivity.start(AddressFragment.this, city, 13);
            }
        }
    };

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Order matters: validateInput sets detailAddr, which isAddressChanged reads.
            if (validateInput()) {
                if (isAddressChanged()) {
                    startSave();
                } else {
                    goBack();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("收货地址");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_address, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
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
                    // The old city belongs to another province; a city is picked again first.
                    city = null;
                    CityListActivity.start(this, province, 12);
                    break;
                case 12:
                    city = (City) data.getSerializableExtra("city");
                    // A city opens its area list, so all three levels are chosen in one chain
                    // after a province tap.
                    AreaListActivity.start(this, city, 13);
                    break;
                case 13:
                    Area area = (Area) data.getSerializableExtra("area");
                    // The widget changes only when the area arrives, using the province and city
                    // kept from the earlier steps.
                    addressWidget.setAddress(province, city, area);
                    break;
                default:
            }
        }
    }

    private void initViews() {
        addressWidget = findView(R.id.aw_address);
        addressWidget.setOnClickAddressListener(addressListener);
        // The widget resolves the stored ids; province and city are read back so the pickers work
        // without choosing again.
        addressWidget.setAddressIds(user.provinceId, user.cityId, user.areaId);
        province = addressWidget.getProvince();
        city = addressWidget.getCity();
        detailEdit = findView(R.id.et_addr);
        String detail = user.detailAddr;
        if (!TextUtils.isEmpty(detail)) {
            detailEdit.setText(detail);
            detailEdit.setSelection(detail.length());
        }
        saveButton = findView(R.id.btn_save);
        saveButton.setOnClickListener(saveClickListener);
    }

    private boolean validateInput() {
        boolean valid = false;
        long provinceId = addressWidget.getProvinceId();
        long cityId = addressWidget.getCityId();
        long areaId = addressWidget.getAreaId();
        String detail = detailEdit.getText().toString().trim();
        // An id of 0 counts as unset. For example, province 3, city 45 and area 0 show the toast
        // and return false.
        if (provinceId == 0 || cityId == 0 || areaId == 0 || TextUtils.isEmpty(detail)) {
            showToast("请输入收货地址", Toast.LENGTH_SHORT);
        } else {
            detailAddr = detail;
            valid = true;
        }
        return valid;
    }

    private boolean isAddressChanged() {
        long provinceId = addressWidget.getProvinceId();
        long cityId = addressWidget.getCityId();
        long areaId = addressWidget.getAreaId();
        // detailAddr is not null here because validateInput set it. A null user.detailAddr makes
        // equals false, so the save goes ahead.
        return provinceId != user.provinceId || cityId != user.cityId || areaId != user.areaId || !detailAddr.equals(user.detailAddr);
    }

    private void startSave() {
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
            // Reads the widget ids on the background thread; these are the same values
            // isAddressChanged compared.
            return api.updateAddress(user.id, addressWidget.getProvinceId(), addressWidget.getCityId(), addressWidget.getAreaId(), detailAddr);
        }

        protected void onSaveFinished(Result result) {
            // A cancelled task changes nothing.
            if (!isCancelled()) {
                dismissLoading();
                if (result != null) {
                    if (result.code == 200) {
                        // The in-memory user changes only after a 200 reply, so a failed save
                        // keeps the old address on user.
                        user.provinceId = addressWidget.getProvinceId();
                        user.cityId = addressWidget.getCityId();
                        user.areaId = addressWidget.getAreaId();
                        user.detailAddr = detailAddr;
                        goBack();
                    }
                    // The server message is shown on success and failure alike; a null result gets
                    // a fixed failure toast.
                    showToast(result.msg, Toast.LENGTH_SHORT);
                } else {
                    showToast("保存失败", Toast.LENGTH_SHORT);
                }
            }
        }
    }
}
