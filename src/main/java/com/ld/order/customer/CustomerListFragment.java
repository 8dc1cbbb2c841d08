/*
 * Reads customers that are not deleted from the local database, together with their pay records,
 * copies them into model objects and hands them to CustomerAdapter. Tapping a row builds a detail
 * dialog whose address text is resolved through the province, city and area tables. From Honeycomb
 * on, the list uses modal multi-choice, and the delete action marks each checked customer deleted,
 * removes its pay records and drops it from the adapter. All DAOs are created in onCreate, before
 * onActivityCreated runs the first load.
 */
package com.ld.order.customer;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuInflater;
import com.ld.order.R;
import com.ld.order.SyncBaseFragment;
import com.ld.order.data.model.Customer;
import com.ld.order.db.Area;
import com.ld.order.db.AreaDao;
import com.ld.order.db.City;
import com.ld.order.db.CityDao;
import com.ld.order.db.CustomerDao;
import com.ld.order.db.OrderDao;
import com.ld.order.db.PayInfo;
import com.ld.order.db.PayInfoDao;
import com.ld.order.db.Province;
import com.ld.order.db.ProvinceDao;
import com.ld.order.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists locally stored customers, shows one customer's details in a dialog, and marks selected
 * customers deleted. It reloads on an update broadcast or when the editor returns result code 3.
 */
public class CustomerListFragment extends SyncBaseFragment {
    private static final Logger logger = Logger.forClass(CustomerListFragment.class);

    private CustomerAdapter adapter;
    private ListView listView;
    /**
     * An inflater from the activity, used for the dialog and pay rows; it is separate from the one
     * onCreateView receives.
     */
    private LayoutInflater inflater;

    /**
     * Set in onCreate; loadCustomers and formatAddress use them and would fail if called before
     * onCreate.
     */
    private CustomerDao customerDao;
    private PayInfoDao payInfoDao;
    private ProvinceDao provinceDao;
    private CityDao cityDao;
    private AreaDao areaDao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(getActivity());
        // The adapter gets this fragment, so an editor launched from a row reports its result
        // here.
        adapter = new CustomerAdapter(this);
        customerDao = new CustomerDao(getActivity());
        payInfoDao = new PayInfoDao(getActivity());
        provinceDao = new ProvinceDao(getActivity());
        cityDao = new CityDao(getActivity());
        areaDao = new AreaDao(getActivity());
        // Paired with unregisterUpdateReceiver in onDestroy.
        registerUpdateReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_customer_manage, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views are wired and the adapter attached before the first load, so setCustomers can
        // redraw the list right away.
        initViews();
        loadCustomers();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is ignored: only result code 3 reloads, so any other result, including
        // RESULT_CANCELED from a back press, leaves the list as it is.
        if (resultCode == 3) {
            loadCustomers();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterUpdateReceiver();
    }

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item id 1 is matched in onOptionsItemSelected, which opens the editor with no customer.
        menu.add(0, 1, 1, "添加客户").setIcon(R.drawable.menu_add).setShowAsAction(
                com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case 1: {
                EditCustomerActivity.start(this);
                result = true;
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onDataUpdated() {
        loadCustomers();
    }

    private void initViews() {
        LinearLayout emptyView = findView(R.id.layout_empty_view);
        TextView tvAddCustomer = findView(R.id.tv_add_customer);
        tvAddCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditCustomerActivity.start(CustomerListFragment.this);
            }
        });
        listView = findView(R.id.lv_customers);
        // Below Honeycomb only the long-click listener is set; from Honeycomb on, a long press
        // starts the action mode handled by multiChoiceListener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            listView.setOnItemLongClickListener(itemLongClickListener);
        } else {
            listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(multiChoiceListener);
        }
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
        // The empty layout, which holds the add-customer link, shows whenever the adapter has no
        // rows.
        listView.setEmptyView(emptyView);
    }

    private void loadCustomers() {
        // A null result leaves the adapter's current rows in place, while an empty list clears
        // them.
        List<com.ld.order.db.Customer> customers = customerDao.findUndeleted();
        if (customers != null) {
            List<com.ld.order.data.model.Customer> models = new ArrayList<com.ld.order.data.model.Customer>();
            for (com.ld.order.db.Customer customer : customers) {
                // Each database row is copied field by field into the model type that the adapter
                // and the dialog use.
                com.ld.order.data.model.Customer model = new com.ld.order.data.model.Customer();
                model.id = customer.id;
                model.uid = customer.uid;
                model.name = customer.name;
                model.phone = customer.phone;
                model.provinceId = customer.provinceId;
                model.cityId = customer.cityId;
                model.areaId = customer.areaId;
                model.detailAddr = customer.detailAddr;
                model.extra = customer.extra;
                model.extraContactInfo = customer.extraContactInfo;
                // Pay records are looked up by the customer's uid, not its id, and only rows with
                // del 0 are copied.
                List<PayInfo> payInfos = payInfoDao.listByCustomerId(model.uid);
                // When the DAO returns null, payInfos is not assigned here.
                if (payInfos != null) {
                    List<com.ld.order.data.model.PayInfo> infos = new ArrayList<com.ld.order.data.model.PayInfo>();
                    for (PayInfo info : payInfos) {
                        if (info.del == 0) {
                            com.ld.order.data.model.PayInfo i = new com.ld.order.data.model.PayInfo();
                            i.id = info.id;
                            i.uid = info.uid;
                            i.payType = info.payType;
                            i.accountName = info.accountName;
                            i.accountNo = info.accountNo;
                            i.bankName = info.bankName;
                            i.bankAddr = info.bankAddr;
                            infos.add(i);
                        }
                    }
                    model.payInfos = infos;
                }
                models.add(model);
            }
            adapter.setCustomers(models);
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A fresh dialog layout is inflated on each tap, so the pay rows added by
            // addPayInfoViews never pile up across taps.
            View dialogView = inflater.inflate(R.layout.dialog_query_customer, null);
            Customer customer = adapter.getCustomer(position);
            fillCustomerView(customer, dialogView);
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(dialogView).create();
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    };

    // 在 2.x 中使用
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returning false leaves the long press unconsumed.
            return false;
        }
    };

    // 在 3.x 以上中使用
    private final AbsListView.MultiChoiceModeListener multiChoiceListener = new AbsListView.MultiChoiceModeListener() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            /* Inflate the menu to use in the action mode */
            android.view.MenuInflater menuInflater = getActivity().getMenuInflater();
            menuInflater.inflate(R.menu.menu_delete, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the framework that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            boolean changed = false;
            switch (menuItem.getItemId()) {
                case R.id.menu_delete: {
                    List<Customer> customers = new ArrayList<Customer>();
                    // Maps list positions to checked state; unchecked rows can remain as false
                    // entries, so only true values are collected.
                    SparseBooleanArray sparseBooleanArray = listView.getCheckedItemPositions();
                    // Example: checking rows 0 and 2 and then unchecking 0 leaves keys 0 (false)
                    // and 2 (true), so only the customer at position 2 is deleted.
                    for (int i = 0; i < sparseBooleanArray.size(); i++) {
                        boolean value = sparseBooleanArray.valueAt(i);
                        if (value) {
                            Customer customer = adapter.getCustomer(sparseBooleanArray.keyAt(i));
                            customers.add(customer);
                        }
                    }
                    CustomerDao customerDao = new CustomerDao(getActivity());
                    PayInfoDao payInfoDao = new PayInfoDao(getActivity());
                    OrderDao orderDao = new OrderDao(getActivity());
                    for (Customer customer : customers) {
                        // Loads the stored row by id and sets del to 1, raising it to 2 when no
                        // order references the customer's uid.
                        com.ld.order.db.Customer dbc = customerDao.findByIdOrNew(customer.id);
                        dbc.del = 1;
                        if (!orderDao.isReferenced(dbc.uid)) {
                            dbc.del = 2;
                        }
                        customerDao.save(dbc);

                        // Pay records are removed by the customer's uid, matching how
                        // loadCustomers looks them up.
                        payInfoDao.deleteByCustomerId(dbc.uid);
                        // removeCustomer already redraws after each removal; the notify after the
                        // loop redraws once more when anything was deleted.
                        adapter.removeCustomer(customer);
                        changed = true;
                    }
                    if (changed) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
            }
            // The mode is finished after any action item, which ends the selection.
            actionMode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {

        }

        @Override
        public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
            // The title shows the list's total checked count, not just the row whose state
            // changed.
            int checkCount = listView.getCheckedItemCount();
            updateTitle(actionMode, checkCount);
        }
    };

    /**
     * The address and extra lines are made visible only when they have content; otherwise they
     * keep the visibility set in the dialog layout.
     */
    private void fillCustomerView(Customer customer, View view) {
        TextView nameView = (TextView) view.findViewById(R.id.tv_customer_name);
        TextView phoneView = (TextView) view.findViewById(R.id.tv_phone);
        TextView addrView = (TextView) view.findViewById(R.id.tv_addr);
        TextView extraView = (TextView) view.findViewById(R.id.tv_extra);
        LinearLayout payInfosView = (LinearLayout) view.findViewById(R.id.layout_pay_infos);
        nameView.setText(customer.name);
        phoneView.setText(String.format("电话：%s", customer.phone));
        // Example: all three ids at 0 and a null detailAddr give an empty addr, so the address
        // line is left as laid out.
        String addr = String.format("%s%s", formatAddress(customer.provinceId, customer.cityId, customer.areaId),
                customer.detailAddr == null ? "" : customer.detailAddr);
        if (!TextUtils.isEmpty(addr)) {
            addrView.setText(String.format("地址：%s", addr));
            addrView.setVisibility(View.VISIBLE);
        }
        // Both the label and its value must be non-empty before the extra line is shown.
        if (!TextUtils.isEmpty(customer.extra) && !TextUtils.isEmpty(customer.extraContactInfo)) {
            extraView.setText(String.format("%s：%s", customer.extra, customer.extraContactInfo));
            extraView.setVisibility(View.VISIBLE);
        }
        addPayInfoViews(customer, payInfosView);
    }

    /**
     * Ids of 0 or less are skipped, and ids not found in their table add nothing; the result joins
     * the names found, with no separators, and may be empty.
     */
    private String formatAddress(long provinceId, long cityId, long areaId) {
        StringBuilder addr = new StringBuilder();
        if (provinceId > 0) {
            Province province = provinceDao.getByProvinceId(provinceId);
            if (province != null) {
                addr.append(province.province);
            }
        }
        if (cityId > 0) {
            City city = cityDao.findByCityId(cityId);
            if (city != null) {
                addr.append(city.city);
            }
        }
        if (areaId > 0) {
            Area area = areaDao.findByAreaId(areaId);
            if (area != null) {
                addr.append(area.area);
            }
        }
        return addr.toString();
    }

    /**
     * A payType of 1 gets the account row layout; every other value gets the bank layout.
     */
    private void addPayInfoViews(Customer customer, LinearLayout layout) {
        if (customer.payInfos != null) {
            int size = customer.payInfos.size();
            for (int i = 0; i < size; i++) {
                com.ld.order.data.model.PayInfo payInfo = customer.payInfos.get(i);
                View view = null;
                if (payInfo.payType == 1) {
                    view = inflater.inflate(R.layout.dialog_pay_item, null);
                    TextView txtAccountName = (TextView) view.findViewById(R.id.tv_pay_account_name);
                    TextView txtAccountNo = (TextView) view.findViewById(R.id.tv_pay_account_no);
                    txtAccountName.setText(String.format("(%s)", payInfo.accountName));
                    txtAccountNo.setText(payInfo.accountNo);
                } else {
                    view = inflater.inflate(R.layout.dialog_bank_item, null);
                    TextView txtAccountName = (TextView) view.findViewById(R.id.tv_bank_account_name);
                    TextView txtBankName = (TextView) view.findViewById(R.id.tv_bank_name);
                    TextView txtBankAddr = (TextView) view.findViewById(R.id.tv_bank_addr);
                    txtBankName.setText(String.format("%s：%s", payInfo.bankName, payInfo.accountNo));
                    txtAccountName.setText("账户名：" + payInfo.accountName);

                    // bankAddr holds the province id and city id separated by whitespace
                    if (!TextUtils.isEmpty(payInfo.bankAddr)) {
                        // Example: a bankAddr of "12 34" yields province 12 and city 34, and area
                        // 0 is passed so formatAddress skips it; a single token leaves the bank
                        // address line unset.
                        String[] splits = payInfo.bankAddr.split("\\s+");
                        if (splits != null && splits.length > 1) {
                            txtBankAddr.setText("开户地：" + formatAddress(Long.parseLong(splits[0]),
                                    Long.parseLong(splits[1]), 0));
                        }
                    }
                }
                layout.addView(view);
            }
            // A non-null but empty list hides the section; a null list leaves it as laid out.
            if (size > 0) {
                layout.setVisibility(View.VISIBLE);
            } else {
                layout.setVisibility(View.GONE);
            }
        }
    }

    private void updateTitle(ActionMode actionMode, int count) {
        // Example: 3 checked rows give "选中3个客户".
        actionMode.setTitle("选中" + count + "个客户");
    }
}
