/*
 * Builds the screen for creating or editing one order of type 1, 2 or 3, then writes the order,
 * its parties, its product links and product stock through the DAO classes. onCreate reads the
 * order, its type and the mode from the arguments, initViews wires the views, and fillOrderData
 * copies an existing order into them, adding one row per OrderProduct through addProductRow. While
 * the user edits, text watchers and the postage spinner keep totalPrice in step with the rows and
 * the postage, and picker activities send their picks back to onActivityResult, told apart by
 * request codes 6 to 13. The Save item runs validateForm and then saveOrder, which reads the
 * fields for currentType and uses orderType, the type the order was opened with, to undo earlier
 * stock changes before applying new ones.
 */
package com.ld.order.edit;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ld.order.BaseFragment;
import com.ld.order.R;
import com.ld.order.addr.AreaListActivity;
import com.ld.order.addr.CityListActivity;
import com.ld.order.addr.ProvinceListActivity;
import com.ld.order.data.model.Customer;
import com.ld.order.data.model.ExpressCom;
import com.ld.order.data.model.Order;
import com.ld.order.data.model.OrderProduct;
import com.ld.order.data.model.Product;
import com.ld.order.db.Area;
import com.ld.order.db.City;
import com.ld.order.db.CustomerDao;
import com.ld.order.db.OrderDao;
import com.ld.order.db.OrderProductDao;
import com.ld.order.db.Province;
import com.ld.order.db.ProductDao;
import com.ld.order.log.Logger;
import com.ld.order.picker.ItemList;
import com.ld.order.picker.ItemPopup;
import com.ld.order.picker.ListItem;
import com.ld.order.util.CommonUtils;
import com.ld.order.widget.AddressWidget;
import com.ld.order.widget.CalendarPicker;
import com.ld.order.widget.CustomSpinner;
import com.zbar.lib.CaptureActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 新建或编辑订单
 * 订单类型：1-销售 2-采购 3-代发
 */
public class OrderEditFragment extends BaseFragment {
    private static final Logger logger = Logger.forClass(OrderEditFragment.class);
    //产品品名框
    private ProductRow selectedRow;
    /**
     * The type from the "order_type" argument, 1 when absent; it never changes after onCreate, so
     * saveOrder can tell which stock change the stored order made, while currentType follows the
     * type popup and is what gets saved.
     */
    private int orderType;
    private int currentType;
    /**
     * Running sum of count times price over all rows, plus postage while it is counted; every
     * watcher and listener removes the old contribution and adds the new one, so it is never
     * recomputed from scratch after fillOrderData.
     */
    private float totalPrice = 0;
    /**
     * One OrderProduct per row on screen, in the order the rows were added; the row watchers write
     * into these objects, and validateForm and saveOrder read them instead of the EditTexts.
     */
    private List<OrderProduct> products;
    /**
     * Rows deleted on screen; saveOrder uses them to give stock back and drop their links to the
     * order.
     */
    private List<OrderProduct> removedProducts;
    private Order order;
    /**
     * From the "refer" argument, 0 when absent; here it only picks the title, 0 meaning a new
     * order.
     */
    private int editMode;
    /**
     * The delete button of the newest row; before the next row is added this button is set
     * visible, so the newest row's button alone keeps whatever visibility its layout gives.
     */
    private ImageButton lastDeleteButton;
    /**
     * At most one decimal and no trailing zero: 40.0 shows as "40" and 12.34 as "12.3".
     */
    private DecimalFormat priceFormat;

    private LinearLayout postageLayout;
    private ImageButton addProductButton;
    private LinearLayout supplierLayout;
    private RelativeLayout customerLayout;
    private ImageButton addSupplierButton;
    private ImageButton addCustomerButton;
    private TextView expressComText;
    private RelativeLayout expressComLayout;
    private CustomSpinner freeStatusSpinner;
    private CustomSpinner payStatusSpinner;
    private LinearLayout debtsLayout;

    private RelativeLayout orderTypeLayout;
    private TextView orderTypeText;

    private TextView dateText;
    private RelativeLayout calendarLayout;
    private LinearLayout productContainer;
    private TextView sumText;

    private EditText supplierNameInput;
    private EditText supplierPhoneInput;
    private EditText customerNameInput;
    private EditText customerPhoneInput;
    private AddressWidget addressWidget;
    private EditText customerAddressInput;
    private EditText mailNumberInput;
    private EditText postageInput;
    private EditText debtInput;
    private EditText remarksInput;

    private RadioGroup consignorGroup;
    private ItemPopup popupMenu;
    /**
     * Kept in step with addressWidget so the city and area lists can be opened for the chosen
     * province and city.
     */
    private Province province;
    private City city;
    /**
     * The postage amount last added to totalPrice by postageTextWatcher; freeStatusItemListener
     * adds or removes this same amount when postage is switched on or off.
     */
    private int postage;
    /**
     * Set only when the express company list returns (code 10); while it stays null, saveOrder
     * leaves mailComNo and mailCompany of the stored order as they were.
     */
    private ExpressCom expressCom;
    private CalendarPicker datePicker;
    private LayoutInflater inflater;
    private ImageButton cameraButton;

    /**
     * Reads everything from getArguments(), so the fragment must be given arguments or the first
     * call throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflater = LayoutInflater.from(getActivity());
        priceFormat = new DecimalFormat("0.#");
        products = new ArrayList<OrderProduct>();
        removedProducts = new ArrayList<OrderProduct>();
        // Null means a new order; fillOrderData and saveOrder both branch on this.
        order = (Order) getArguments().getSerializable("order");
        orderType = getArguments().getInt("order_type", 1);
        currentType = orderType;
        editMode = getArguments().getInt("refer", 0);

        if (editMode == 0) {
            setTitle("新建订单");
        } else {
            setTitle("编辑订单");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_edit,container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Views are looked up here, after onCreateView has inflated the layout.
        super.onActivityCreated(savedInstanceState);

        initViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without an Intent, such as a list left with Back, change nothing; resultCode is
        // not checked, so any result carrying data is applied.
        if (data == null) {
            return ;
        }
        switch (requestCode) {
            // 从客户列表返回
            case 7:
                // Code 7 comes from the customer list opened by the supplier button, so the pick
                // fills only the supplier fields.
                Customer supplier = (Customer) data.getSerializableExtra("customer");
                supplierNameInput.setText(supplier.name);
                supplierPhoneInput.setText(supplier.phone);
                break;
            case 6:
                // Code 6 fills the customer fields and address; province and city are read back
                // from the widget so later city or area taps open lists for this address.
                Customer customer = (Customer) data.getSerializableExtra("customer");
                customerNameInput.setText(customer.name);
                customerPhoneInput.setText(customer.phone);
                customerAddressInput.setText(customer.detailAddr);
                addressWidget.setAddressIds(customer.provinceId, customer.cityId, customer.areaId);
                province = addressWidget.getProvince();
                city = addressWidget.getCity();
                break;
            // 从产品列表返回
            case 8:
                Product product = (Product) data.getSerializableExtra("product");
                // Setting the texts fires this row's name and price watchers, which store them on
                // the row's OrderProduct. selectedRow is set when the pick button is clicked.
                selectedRow.nameInput.setText(product.name);
                selectedRow.priceInput.setText(String.valueOf(product.price));
                break;
            // 扫描条码返回
            case 9:
                // 用扫描结果打开快递公司列表
                ExpressComListActivity.start(this, 10, data.getStringExtra("scan"));
                break;
            // 从快递公司列表返回
            case 10:
                // An empty express number leaves any number already typed; the number field is
                // shown and focused either way so the user can enter or check it.
                String expressNo = data.getStringExtra("express_no");
                expressCom = (ExpressCom) data.getSerializableExtra("express_com");

                if (!TextUtils.isEmpty(expressNo)) {
                    mailNumberInput.setText(expressNo);
                }

                mailNumberInput.setVisibility(View.VISIBLE);
                mailNumberInput.requestFocus();

                // Shows the name through getExpressComName, so a leading '*' is not shown.
                expressComText.setText(getExpressComName());
                break;
            // 从省份列表返回
            case 11:
                province = (Province) data.getSerializableExtra("province");
                // The old city belongs to another province; a city is picked again first.
                city = null;
                // The address is picked as a chain: each result opens the next list, and only the
                // area result (code 13) writes the full address into the widget.
                CityListActivity.start(this, province, 12);
                break;
            // 从城市列表返回
            case 12:
                city = (City) data.getSerializableExtra("city");
                AreaListActivity.start(this, city, 13);
                break;
            // 从区域列表返回
            case 13:
                Area area = (Area) data.getSerializableExtra("area");
                // Uses the province and city kept from codes 11 and 12 together with the area just
                // returned.
                addressWidget.setAddress(province, city, area);
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A single Save item with id 0, which onOptionsItemSelected handles.
        menu.add(0, 0, 0, getString(R.string.save))
                .setIcon(R.drawable.abs__ic_cab_done_holo_dark)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = true;

        switch (item.getItemId()) {
            case 0:
                // If validation fails it has already shown its own toast and the screen stays
                // open; on success the order is saved, the screen closes and an update broadcast
                // is sent.
                if (validateForm()) {
                    showToast("保存成功", Toast.LENGTH_SHORT);
                    saveOrder();
                    goBack();
                    // Sent after saving so a receiver of this action sees the stored order.
                    getActivity().sendBroadcast(new Intent("com.ld.order.ACTION_UPDATE"));
                }
                break;
            default:
                rc = super.onOptionsItemSelected(item);
        }

        return rc;
    }

    /**
     * Runs once per created view; the type popup, listeners and watchers are attached before
     * fillOrderData writes texts, so the postage watcher sees the stored postage.
     */
    private void initViews() {
        orderTypeLayout = findView(R.id.rlayout_order_type);
        orderTypeLayout.setOnClickListener(orderTypeClickListener);

        orderTypeText = findView(R.id.tv_order_type);
        // Any type other than 1 or 2 shows the third label.
        if (orderType == 1) {
            orderTypeText.setText(R.string.order_sale);
        } else if (orderType == 2) {
            orderTypeText.setText(R.string.order_purchase);
        } else {
            orderTypeText.setText(R.string.order_substitude);
        }
        setupOrderTypeMenu(orderTypeLayout);
        dateText = findView(R.id.tv_calendar);

        calendarLayout = findView(R.id.layout_calendar);
        calendarLayout.setOnClickListener(calendarClickListener);

        productContainer = findView(R.id.layout_product);

        sumText = findView(R.id.tv_sum);
        sumText.setText(String.format(getString(R.string.price_sum), totalPrice));

        addProductButton = findView(R.id.btn_add);
        addProductButton.setOnClickListener(addProductClickListener);

        supplierLayout = findView(R.id.layout_supplier);
        customerLayout = findView(R.id.rlayout_customer);
        addSupplierButton = findView(R.id.ib_add_supplier);
        addCustomerButton = findView(R.id.ib_add_customer);
        addSupplierButton.setOnClickListener(addSupplierClickListener);
        addCustomerButton.setOnClickListener(addCustomerClickListener);

        supplierNameInput = findView(R.id.et_supplier_name);
        supplierPhoneInput = findView(R.id.et_supplier_phone);
        customerNameInput = findView(R.id.et_customer_name);
        customerPhoneInput = findView(R.id.et_customer_phone);
        addressWidget = findView(R.id.aw_address);
        addressWidget.setOnClickAddressListener(addressClickListener);
        customerAddressInput = findView(R.id.et_customer_address);
        expressComText = findView(R.id.tv_express_com);
        expressComLayout = findView(R.id.rlayout_express_com);
        expressComLayout.setOnClickListener(expressComClickListener);
        freeStatusSpinner = findView(R.id.cs_free_status);
        payStatusSpinner = findView(R.id.cs_pay_status);
        freeStatusSpinner.setOnItemClickListener(freeStatusItemListener);
        payStatusSpinner.setOnItemClickListener(payStatusItemListener);

        postageLayout = findView(R.id.layout_postage);
        debtsLayout = findView(R.id.layout_debts);
        mailNumberInput = findView(R.id.et_mail_number);
        postageInput = findView(R.id.et_postage);
        postageInput.addTextChangedListener(postageTextWatcher);

        debtInput = findView(R.id.et_pay_debt);
        remarksInput = findView(R.id.et_remarks);
        cameraButton = findView(R.id.ib_camera);
        cameraButton.setOnClickListener(scanClickListener);

        consignorGroup = findView(R.id.rg_consignor);
        consignorGroup.setOnCheckedChangeListener(consignorChangeListener);

        // Fields are shown or hidden for the type first, then filled, so hidden fields still
        // receive the stored values.
        updateFieldsForType();
        fillOrderData();

        datePicker = new CalendarPicker(getActivity());
        // Created after fillOrderData so the picker starts at the date just written, the order's
        // date or today.
        datePicker.setDate(dateText.getText().toString());
        datePicker.setOnConfirmListener(dateSelectedListener);
    }

    /**
     * 根据订单类型更新顾客、发件人的显示
     */
    private void updateFieldsForType() {
        // Changes only hints and visibility; text in hidden fields stays, and validateForm and
        // saveOrder read only the fields that belong to currentType. A type outside 1 to 3 changes
        // nothing.
        if (currentType == 1) {
            customerNameInput.setHint("客户");
            customerAddressInput.setHint("请输入地址");

            consignorGroup.setVisibility(View.GONE);
            customerLayout.setVisibility(View.VISIBLE);
            supplierLayout.setVisibility(View.GONE);
        } else if (currentType == 2) {
            supplierNameInput.setHint("供应商");

            consignorGroup.setVisibility(View.GONE);
            customerLayout.setVisibility(View.GONE);
            supplierLayout.setVisibility(View.VISIBLE);
        } else if (currentType == 3) {
            supplierNameInput.setHint("寄件人");
            customerNameInput.setHint("收件人");
            customerAddressInput.setHint("请输入收件地址");

            consignorGroup.setVisibility(View.VISIBLE);
            customerLayout.setVisibility(View.VISIBLE);
            supplierLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 根据订单数据填充View，并填充产品行数据
     */
    private void fillOrderData() {
        // Defaults to the current time; an existing order replaces it with its orderTime below.
        Calendar calendar = Calendar.getInstance();

        if (order != null) {
            // The consignor radios are filled only for an order opened as type 3; a consignorType
            // other than 1 or 2 leaves both unchecked.
            if (orderType == 3) {
                if (order.consignorType == 1) {
                    consignorGroup.check(R.id.rb_self);
                } else if (order.consignorType == 2) {
                    consignorGroup.check(R.id.rb_other);
                }
            }

            // Each row sets its texts before its watchers are attached, so adding rows leaves
            // totalPrice alone, and the stored sum is then taken in one step.
            if (order.orderProductList != null) {
                for (OrderProduct orderProduct : order.orderProductList) {
                    addProductRow(orderProduct);
                }
                totalPrice = order.getSum();
                updateSumText();
            }

            if (order.supplier != null) {
                supplierNameInput.setText(order.supplier.name);
                supplierPhoneInput.setText(order.supplier.phone);
            }

            Customer modelCustomer = order.customer;
            if (modelCustomer != null) {
                customerNameInput.setText(modelCustomer.name);
                customerPhoneInput.setText(modelCustomer.phone);
                addressWidget.setAddressIds(modelCustomer.provinceId, modelCustomer.cityId, modelCustomer.areaId);
                province = addressWidget.getProvince();
                city = addressWidget.getCity();
                customerAddressInput.setText(modelCustomer.detailAddr);
            }

            // An order without a company shows the "not shipped" text, which validateForm compares
            // against to decide whether a mail number is required.
            if (!TextUtils.isEmpty(order.mailCompany)) {
                expressComText.setText(order.mailCompany);
                mailNumberInput.setText(order.mailNumber);
                mailNumberInput.setVisibility(View.VISIBLE);
            } else {
                expressComText.setText("未发贷");
            }

            // Assigned before the postage text is set, so postageTextWatcher computes totalPrice -
            // postage + newPostage with equal values and the stored sum stays unchanged.
            postage = order.postage;
            if (order.postage == 0) {
                freeStatusSpinner.setContentIndex(0);
            } else {
                freeStatusSpinner.setContentIndex(1);
                postageInput.setText(String.valueOf(order.postage));
                postageLayout.setVisibility(View.VISIBLE);
            }

            // Debts are encoded as -1 for pay index 0, 0 for index 1, and any other amount for
            // index 2 with the amount shown; saveOrder writes the same encoding back.
            if (order.debts == -1f) {
                payStatusSpinner.setContentIndex(0);
            } else if (order.debts == 0f) {
                payStatusSpinner.setContentIndex(1);
            } else {
                payStatusSpinner.setContentIndex(2);
                debtInput.setText(priceFormat.format(order.debts));
                debtsLayout.setVisibility(View.VISIBLE);
            }

            remarksInput.setText(order.remarks);

            calendar.setTimeInMillis(order.orderTime);
        } else {
            // 第一次进来填充一个row
            addProductRow(null);
        }

        // Calendar.MONTH counts from 0, hence the +1: month 0 is written as "01"; saveOrder parses
        // this text back with the pattern "yyyy-MM-dd".
        dateText.setText(String.format("%04d-%02d-%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE)));
    }

    /**
     * This returns the company name without its leading '*' if it has one, and "" without a
     * company. Example: "*Abc" gives "Abc", and "Abc" gives "Abc".
     */
    private String getExpressComName() {
        if (expressCom != null && !TextUtils.isEmpty(expressCom.name) &&
                expressCom.name.charAt(0) == '*') {
            return expressCom.name.substring(1);
        }

        return expressCom != null && expressCom.name != null ? expressCom.name : "";
    }

    /**
     * 往页面中添加一行Product的view
     */
    private void addProductRow(OrderProduct rawData) {
        // A null argument gives a blank row, used for a new order and for the add button.
        if (rawData == null) {//新增数据
            rawData = new OrderProduct();
        }

        final OrderProduct data = rawData;
        // Added to products before the view is built so the watchers below and the delete tag
        // point at the same object that validateForm and saveOrder read.
        products.add(data);

        if (lastDeleteButton != null) {
            lastDeleteButton.setVisibility(View.VISIBLE);
        }
        //装配数据
        View productView = inflater.inflate(R.layout.edit_product_item, null);
        // The pick button carries the row's ProductRow as its tag (set below), which
        // productPickClickListener reads into selectedRow.
        ImageButton addImageButton = (ImageButton) productView.findViewById(R.id.ib_add);
        addImageButton.setOnClickListener(productPickClickListener);

        ImageButton deleteButton = (ImageButton) productView.findViewById(R.id.btn_delete);
        // The delete button carries this row's OrderProduct so the delete listener can remove
        // exactly this entry from products.
        deleteButton.setTag(data);
        deleteButton.setOnClickListener(deleteProductClickListener);
        lastDeleteButton = deleteButton;

        EditText nameInput = (EditText) productView.findViewById(R.id.et_product_name);
        EditText countInput = (EditText) productView.findViewById(R.id.et_product_count);
        EditText priceInput = (EditText) productView.findViewById(R.id.et_product_price);

        Product product = data.product;
        // Texts are set here, before the watchers are attached, so filling a row does not change
        // totalPrice; zero price and zero count leave their fields empty.
        if (product != null) {
            // Only when a product exists but has an empty name does its name field take the focus.
            if (TextUtils.isEmpty(product.name)) {
                nameInput.requestFocus();
            }
            nameInput.setText(product.name);
            if (product.price > 0) {
                priceInput.setText(String.valueOf(product.price));
            }
        }

        if (data.count > 0) {
            countInput.setText(String.valueOf(data.count));
        }

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke is copied into the row's product name, which validateForm and
                // saveOrder read.
                data.product.name = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        countInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Blank text counts as 0. The row's old share is taken out of totalPrice and the
                // new one put in: price 2.5, count 4 to 6 gives total -10 then +15.
                int newCount = 0;

                if (!"".equals(s.toString().trim())) {
                    newCount = Integer.parseInt(s.toString());
                }

                // Uses the old data.count, so it must run before data.count is replaced.
                totalPrice -= data.count * data.product.price;
                totalPrice += newCount * data.product.price;

                data.count = newCount;
                updateSumText();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        priceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Blank text counts as 0. With count 3 and price 2 changed to 2.5, totalPrice
                // drops by 6 and rises by 7.5.
                float newPrice = 0;

                if (!"".equals(s.toString().trim())) {
                    newPrice = CommonUtils.toFloat(s.toString());
                }

                // Uses the old data.product.price, so it must run before the price is replaced.
                totalPrice -= data.count * data.product.price;
                totalPrice += data.count * newPrice;

                data.product.price = newPrice;
                updateSumText();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //缓存控件以供处理事件
        ProductRow row = new ProductRow();
        row.nameInput = nameInput;
        row.priceInput = priceInput;
        addImageButton.setTag(row);

        productContainer.addView(productView);
    }

    /**
     * Formats through priceFormat, so 37.5 shows as "37.5" and 40.0 as "40".
     */
    private void updateSumText() {
        sumText.setText(String.format(getString(R.string.price_sum), priceFormat.format(totalPrice)));
    }

    /**
     * 校验保存order需要用到的数据
     */
    private boolean validateForm() {
        // Checks run in a fixed order and stop at the first failure, which shows a toast and
        // returns false. Because of ||, duplicates are checked only once every row has a name, a
        // count and a price.
        if (hasIncompleteProduct() || hasDuplicateProduct()) {
            return false;
        }

        boolean success = false;

        String supplierName = supplierNameInput.getText().toString().trim();
        String customerName = customerNameInput.getText().toString().trim();
        String supplierPhone = supplierPhoneInput.getText().toString().trim();
        String customerPhone = customerPhoneInput.getText().toString().trim();

        // 确认客户数据是否完成
        if (currentType == 1) {
            if (TextUtils.isEmpty(customerName)) {
                showToast("请输入客户名称", Toast.LENGTH_SHORT);
                return success;
            } else if (TextUtils.isEmpty(customerPhone)) {
                showToast("请输入联系方式", Toast.LENGTH_SHORT);
                return success;
            }
        } else if (currentType == 2) {
            if (TextUtils.isEmpty(supplierName)) {
                showToast("请输入供应商名称", Toast.LENGTH_SHORT);
                return success;
            } else if (TextUtils.isEmpty(supplierPhone)) {
                showToast("请输入联系方式", Toast.LENGTH_SHORT);
                return success;
            }
        } else if (currentType == 3) {
            if (consignorGroup.getCheckedRadioButtonId() == -1) {
                showToast("请选择发贷人", Toast.LENGTH_SHORT);
                return success;
            } else if (TextUtils.isEmpty(supplierName)) {
                showToast("请输入寄件人名称", Toast.LENGTH_SHORT);
                return success;
            } else if (TextUtils.isEmpty(supplierPhone)) {
                showToast("请输入寄件人联系方式", Toast.LENGTH_SHORT);
                return success;
            } else if (TextUtils.isEmpty(customerName)) {
                showToast("请输入收件人名称", Toast.LENGTH_SHORT);
                return success;
            } else if (TextUtils.isEmpty(customerPhone)) {
                showToast("请输入收件人联系方式", Toast.LENGTH_SHORT);
                return success;
            }
        }

        //发货信息是否完成
        String mailNumber = mailNumberInput.getText().toString().trim();
        // A mail number is required only when a company is shown, that is when the company text
        // differs from the "not shipped" text.
        if (!"未发贷".equals(expressComText.getText().toString()) && TextUtils.isEmpty(mailNumber)) {
            showToast("请输入快递单号", Toast.LENGTH_SHORT);
            return success;
        } else {
            // A local value read from the input, separate from the postage field; blank input
            // counts as 0.
            int postage = 0;
            String postageText = postageInput.getText().toString().trim();

            if (!TextUtils.isEmpty(postageText)) {
                postage = Integer.parseInt(postageText);
            }

            // With postage switched on (index 1) the amount must be above 0.
            if (freeStatusSpinner.getContentIndex() == 1 && postage <= 0) {
                showToast("请输入邮费", Toast.LENGTH_SHORT);
                return success;
            }
        }

        //欠款信息是否完成
        float debt = 0f;
        String debtText = debtInput.getText().toString().trim();
        if (!TextUtils.isEmpty(debtText)) {
            debt = CommonUtils.toFloat(debtText);
        }
        // Only pay index 2 needs a debt: it must be nonzero and not above totalPrice, which
        // includes counted postage. With a total of 100, a debt of 120 is refused.
        if (payStatusSpinner.getContentIndex() == 2) {
            if (debt == 0) {
                showToast("请输入欠款", Toast.LENGTH_SHORT);
                return success;
            } else if (debt > totalPrice) {
                showToast("欠款不能大于总额，请重新输入", Toast.LENGTH_SHORT);
                return success;
            }
        }

        return true;
    }

    /**
     * Saves parties first to get their ids, then the order, then each row's product and link, and
     * last the deleted rows; the links use orderModel.uid, read after the order is saved.
     */
    private void saveOrder() {
        String supplierId = "";
        String customerId = "";
        int consignorType = 0;

        // The party not used by the type keeps an empty id.
        if (currentType == 1) {
            customerId = saveCustomer();
        } else if (currentType == 2) {
            supplierId = saveSupplier();
        } else if (currentType == 3) {
            customerId = saveCustomer();
            supplierId = saveSupplier();

            // validateForm has ensured one radio is checked for type 3, so any choice other than
            // "self" is stored as 2.
            if (consignorGroup.getCheckedRadioButtonId() == R.id.rb_self) {
                consignorType = 1;
            } else {
                consignorType = 2;
            }
        }

        OrderDao orderDao = new OrderDao(getActivity());

        com.ld.order.db.Order orderModel;
        // An existing order is loaded by id so its stored fields are updated instead of a second
        // record being made.
        if (order != null) {
            orderModel = orderDao.getByIdOrNew(order.id);
        } else {
            orderModel = new com.ld.order.db.Order();
        }
        orderModel.consignorType = consignorType;
        orderModel.supplierId = supplierId;
        orderModel.customerId = customerId;
        orderModel.type = currentType;
        orderModel.orderTime = CommonUtils.parseDate("yyyy-MM-dd", dateText.getText().toString()).getTimeInMillis();
        // Without a newly picked company, the stored mailComNo and mailCompany are left as loaded.
        if (expressCom != null) {
            orderModel.mailComNo = expressCom.value;
            orderModel.mailCompany = getExpressComName();
        }

        orderModel.mailNumber = mailNumberInput.getText().toString().trim();

        // Postage is stored as 0 whenever the free status is index 0, even if the input still
        // holds a number.
        int postage = 0;
        String postageText = postageInput.getText().toString().trim();
        if (freeStatusSpinner.getContentIndex() != 0 && !TextUtils.isEmpty(postageText)) {
            postage = Integer.parseInt(postageText);
        }
        orderModel.postage = postage;

        // Reverse of the mapping in fillOrderData: index 0 is stored as -1, index 1 as 0, index 2
        // as the entered amount.
        int payIndex = payStatusSpinner.getContentIndex();
        if (payIndex == 1) {
            orderModel.debts = 0f;
        } else if (payIndex == 0) {
            orderModel.debts = -1f;//支付状态0记为 -1
        } else {
            float debt = 0f;
            String debtText = debtInput.getText().toString().trim();
            if (!TextUtils.isEmpty(debtText)) {
                debt = CommonUtils.toFloat(debtText);
            }
            orderModel.debts = debt;
        }

        orderModel.remarks = remarksInput.getText().toString().trim();

        // Saved before the product loop because every link below is keyed by orderModel.uid.
        orderDao.save(orderModel);

        //产品
        ProductDao productDao = new ProductDao(getActivity());
        OrderProductDao orderProductDao = new OrderProductDao(getActivity());
        // Names written in the loop below; the removed-rows loop skips these so a product deleted
        // and then re-entered is not reversed twice.
        Set<String> savedNames = new HashSet<String>();
        for (OrderProduct data : products) {
            Product product = data.product;

            // Rows with empty names are skipped and get no product or link.
            String name = data.product.name;
            if (TextUtils.isEmpty(name)) {
                continue;
            }

            // Products are matched by exact name; the row's price becomes the product's price.
            com.ld.order.db.Product productModel = productDao.getOrCreateByName(product.name);
            savedNames.add(name);
            productModel.price = product.price;

            com.ld.order.db.OrderProduct orderProductModel = null;
            // For an existing product the link is fetched first so its stored count, the count
            // this order last recorded, can be reversed.
            if (!productModel.isNewRecord()) {
                orderProductModel = orderProductDao.getOrCreate(orderModel.uid, productModel.uid);

                // New order: sale subtracts, purchase adds, type 3 subtracts only when the
                // consignor is "self". Stock 10 with a sale of 3 gives 7.
                if (order == null) { //产品新增加进来，根据订单类型加计或减计库存
                    switch (currentType) {
                        case 1:
                            productModel.count -= data.count;
                            break;
                        case 2:
                            productModel.count += data.count;
                            break;
                        case 3:
                            if (consignorType == 1) {
                                productModel.count -= data.count;
                            }
                            break;
                    }
                } else { //修改数据, 逆算掉原来的，再根据新的计算
                    // The outer switch is the new type, the inner checks orderType, the type the
                    // order was saved with. Sale kept as sale, 3 changed to 5, stock 7: 7 + 3 - 5
                    // = 5.
                    switch (currentType) {
                        case 1:
                            if (orderType == 1) { // 库存加上原来计的数，再减去现在要计的
                                productModel.count = productModel.count + orderProductModel.count - data.count;
                            } else if (orderType == 2) { // 库存减去原来计的数，再减去现在要计的
                                // Purchase changed to sale, old count 4, new count 2, stock 14: 14
                                // - 4 - 2 = 8.
                                productModel.count = productModel.count - orderProductModel.count - data.count;
                            } else {
                                // An order opened as type 3 had changed stock only if its
                                // consignor was "self", so only then is the old count given back.
                                if (order.consignorType == 1) {
                                    productModel.count = productModel.count + orderProductModel.count - data.count;
                                } else {
                                    productModel.count -= data.count;
                                }
                            }
                            break;
                        case 2:
                            if (orderType == 1) { // 库存加上原来计的数，再加上现在要计的
                                // Sale changed to purchase, old 3, new 5, stock 7: 7 + 3 + 5 = 15.
                                productModel.count = productModel.count + orderProductModel.count + data.count;
                            } else if (orderType == 2) { // 库存减去原来计的数，再加上现在要计的
                                productModel.count = productModel.count - orderProductModel.count + data.count;
                            } else {
                                if (order.consignorType == 1) {
                                    productModel.count = productModel.count + orderProductModel.count + data.count;
                                } else {
                                    productModel.count += data.count;
                                }
                            }
                            break;
                        // For a type 3 save, consignorType is the new choice and
                        // order.consignorType the stored one; a new "self" choice subtracts the
                        // new count.
                        case 3:
                            if (orderType == 1) { // 库存加上原来计的数
                                if (consignorType == 1) {
                                    productModel.count = productModel.count + orderProductModel.count - data.count;
                                } else {
                                    productModel.count += orderProductModel.count;
                                }
                            } else if (orderType == 2) { // 库存减去原来计的数
                                if (consignorType == 1) {
                                    productModel.count = productModel.count - orderProductModel.count - data.count;
                                } else {
                                    productModel.count -= orderProductModel.count;
                                }
                            } else {
                                // Type 3 kept as type 3: the old count is given back only if the
                                // stored consignor was "self", and the new count taken only if the
                                // new one is.
                                if (consignorType == 1) {
                                    if (order.consignorType == 1) {
                                        productModel.count = productModel.count + orderProductModel.count - data.count;
                                    } else {
                                        productModel.count -= data.count;
                                    }
                                } else {
                                    if (order.consignorType == 1) {
                                        productModel.count += orderProductModel.count;
                                    }
                                }
                            }
                            break;
                    }
                }
            } else { //新创建的商品
                // Purchase sets stock to the row count; sale and a "self" type 3 subtract from the
                // count the new record starts with.
                if (currentType == 1) {
                    productModel.count -= data.count;
                } else if (currentType == 2) {
                    productModel.count = data.count; // 新增产品的库存应该为采购产品的数量
                } else if (consignorType == 1) {
                    productModel.count -= data.count;
                }
            }

            // The product is saved before a link is made, so the link below reads productModel.uid
            // after saving.
            productDao.save(productModel);

            if (orderProductModel == null) { //新加的产品，需要建立订单与产品关联
                orderProductModel = orderProductDao.getOrCreate(orderModel.uid, productModel.uid);
            }

            // The link stores the row's count, which the next edit reads as the count to reverse.
            orderProductModel.count = data.count;
            orderProductDao.save(orderProductModel);
        }

        // Rows deleted on screen have their old link count given back to stock according to the
        // original orderType. The link is then deleted whether or not stock was changed. A
        // product that is still on the order was settled, link and stock, by the loop above.
        for (OrderProduct data : removedProducts) {
            // A name also saved by the loop above was fully settled there.
            Product product = data.product;
            if (savedNames.contains(product.name)) {
                continue;
            }

            com.ld.order.db.Product productModel = productDao.getOrCreateByName(product.name);
            // Stock is given back only for a product already stored and an order that existed
            // before; for a new order no stock was taken for the row.
            if (!productModel.isNewRecord() && order != null) {
                com.ld.order.db.OrderProduct orderProductModel = orderProductDao.getOrCreate(orderModel.uid, productModel.uid);

                switch (orderType) {
                    case 1:
                        productModel.count += orderProductModel.count;
                        break;
                    case 2:
                        productModel.count -= orderProductModel.count;
                        break;
                    case 3:
                        if (order.consignorType == 1) {
                            productModel.count += orderProductModel.count;
                        }
                        break;
                }

                productDao.save(productModel);
            }

            // Deletes by the row's own product uid, not by productModel's uid.
            orderProductDao.deleteByOrderAndProduct(orderModel.uid, product.uid);
        }
    }

    /**
     * Suppliers are kept through the same CustomerDao as customers, matched by exact name; the
     * phone is overwritten and the record's uid returned for the order.
     */
    private String saveSupplier() {
        CustomerDao customerDao = new CustomerDao(getActivity());

        String name = supplierNameInput.getText().toString().trim();
        com.ld.order.db.Customer customer = customerDao.findByNameOrNew(name);
        customer.phone = supplierPhoneInput.getText().toString().trim();

        customerDao.save(customer);

        return customer.uid;
    }

    /**
     * Matches by exact name like saveSupplier, overwrites phone and the whole address from the
     * widget and the detail field, and returns the uid.
     */
    private String saveCustomer() {
        CustomerDao customerDao = new CustomerDao(getActivity());

        String name = customerNameInput.getText().toString().trim();
        com.ld.order.db.Customer customer = customerDao.findByNameOrNew(name);
        customer.phone = customerPhoneInput.getText().toString().trim();
        customer.provinceId = addressWidget.getProvinceId();
        customer.cityId = addressWidget.getCityId();
        customer.areaId = addressWidget.getAreaId();
        customer.detailAddr = customerAddressInput.getText().toString().trim();

        customerDao.save(customer);

        return customer.uid;
    }

    /**
     * 初始化订单类型菜单
     */
    private void setupOrderTypeMenu(View anchorView) {
        // Items carry 0, 1 and 2, mapped in the callback to types 1, 2 and 3; only currentType
        // changes, orderType keeps the opened type for stock reversal.
        popupMenu = new ItemPopup(getActivity(), anchorView);
        ItemList items = popupMenu.getItems();
        items.addItem(0, 0, 0, getString(R.string.order_sale));
        items.addItem(0, 1, 1, getString(R.string.order_purchase));
        items.addItem(0, 2, 2, getString(R.string.order_substitude));
        popupMenu.refreshItems();

        popupMenu.setCallback(new ItemPopup.OnItemPickListener() {
            @Override
            public boolean onItemPicked(ListItem item) {
                orderTypeText.setText(item.text);

                if (item.start == 0) {
                    currentType = 1;
                } else if (item.start == 1) {
                    currentType = 2;
                } else {
                    currentType = 3;
                }

                // Fields already typed stay; only hints and visibility follow the new type.
                updateFieldsForType();

                return true;
            }
        });
    }

    private void showOrderTypeMenu() {
        if (popupMenu != null) {
            popupMenu.show();
        }
    }

    /**
     * Returns true at the first row with an empty name, a zero count or a zero price, after a
     * toast; an empty list gives false.
     */
    private boolean hasIncompleteProduct() {
        boolean result = false;
        int size = products.size();

        if (size > 0) {
            for (int i = 0; i < size; i++) {
                OrderProduct data = products.get(i);
                Product product = data.product;
                if (TextUtils.isEmpty(product.name)
                        || data.count == 0
                        || product.price == 0) {
                    showToast("请将产品信息填写完整", Toast.LENGTH_SHORT);
                    return true;
                }
            }
        }

        return result;
    }

    /**
     * Each row's name is compared with every earlier row's, by exact and case-sensitive equals:
     * names A, B, A match at i = 2, j = 0.
     */
    private boolean hasDuplicateProduct() {
        boolean result = false;
        int size = products.size();

        if (size > 1) {
            for (int i = 1; i < size; i++) {
                OrderProduct data = products.get(i);
                for (int j = 0; j < i; j++) {
                    OrderProduct data2 = products.get(j);
                    if (data.product.name.equals(data2.product.name)) {
                        showToast("产品名称重复，请重新输入", Toast.LENGTH_SHORT);
                        return true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * 产品名称与输入价格
     */
    static class ProductRow {
        EditText nameInput;
        EditText priceInput;
    }

    private View.OnClickListener orderTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showOrderTypeMenu();
        }
    };

    private RadioGroup.OnCheckedChangeListener consignorChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
        }
    };

    private View.OnClickListener calendarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            datePicker.show();
        }
    };

    /**
     * Writes the picked date as text; saveOrder parses this text with "yyyy-MM-dd".
     */
    private View.OnClickListener dateSelectedListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dateText.setText(datePicker.getDate());
        }
    };

    private View.OnClickListener scanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The scanner returns with code 9, whose "scan" text opens the express company list.
            Intent intent = new Intent(getActivity(), CaptureActivity.class);
            startActivityForResult(intent, 9);
        }
    };

    /**
     * 添加产品行
     */
    private View.OnClickListener addProductClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A new row is refused until every row is complete and unique, so the user finishes
            // one row before starting the next.
            if (hasIncompleteProduct() || hasDuplicateProduct()) {
                return;
            }

            addProductRow(null);
        }
    };

    private View.OnClickListener productPickClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Stored before the list opens so the code 8 result knows which row to fill.
            selectedRow = (ProductRow) view.getTag();
            ProductListActivity.start(OrderEditFragment.this, 8);
        }
    };

    private View.OnClickListener addSupplierClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same customer list as the customer button; code 7 makes the result fill the supplier
            // fields.
            CustomerListActivity.start(OrderEditFragment.this, 7);
        }
    };

    private View.OnClickListener addCustomerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CustomerListActivity.start(OrderEditFragment.this, 6);
        }
    };

    /**
     * 删除指定行
     */
    private View.OnClickListener deleteProductClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Takes the row's share out of totalPrice, removes the button's direct parent from the
            // container, and moves the data to removedProducts so saveOrder can give its stock
            // back.
            OrderProduct rawData = (OrderProduct) view.getTag();

            totalPrice -= rawData.count * rawData.product.price;
            productContainer.removeView((View) view.getParent());
            products.remove(rawData);
            removedProducts.add(rawData);
            updateSumText();
        }
    };

    private View.OnClickListener expressComClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the list without scan text; the result returns as code 10 like the scanned
            // path.
            ExpressComListActivity.start(OrderEditFragment.this, 10);
        }
    };

    private AddressWidget.OnAddressClickListener addressClickListener = new AddressWidget.OnAddressClickListener() {
        @Override
        public void onProvinceClick() {
            ProvinceListActivity.start(OrderEditFragment.this, 11);
        }

        @Override
        public void onCityClick() {
            // City and area lists open only once a province or city is known.
            if (province != null) {
                CityListActivity.start(OrderEditFragment.this, province, 12);
            }
        }

        @Override
        public void onAreaClick() {
            if (city != null) {
                AreaListActivity.start(OrderEditFragment.this, city, 13);
            }
        }
    };

    //邮费状态 1-填写邮费 0-不填写
    private CustomSpinner.OnItemSelectListener freeStatusItemListener = new CustomSpinner.OnItemSelectListener() {
        @Override
        public void onItemSelected(int index) {
            //选中邮费
            if (index == 1 && postageLayout.getVisibility() != View.VISIBLE) {
                postageLayout.setVisibility(View.VISIBLE);
                postageInput.requestFocus();

                totalPrice += postage;
                updateSumText();
            } else if (index == 0 && postageLayout.getVisibility() == View.VISIBLE) {
                postageLayout.setVisibility(View.GONE);
                totalPrice -= postage;
                updateSumText();
            }
        }
    };

    private CustomSpinner.OnItemSelectListener payStatusItemListener = new CustomSpinner.OnItemSelectListener() {
        @Override
        public void onItemSelected(int index) {
            // Only shows or hides the debt field; saveOrder ignores its text unless index 2 is
            // chosen.
            if (index == 2) { //显示欠款输入
                debtsLayout.setVisibility(View.VISIBLE);
                debtInput.requestFocus();
            } else {
                debtsLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * 输入邮费监听
     */
    private TextWatcher postageTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Blank text counts as 0. Total 50 with postage 8 changed to 10: 50 - 8 + 10 = 52, and
            // postage then holds 10.
            int newPostage = 0;

            if (!"".equals(s.toString().trim())) {
                newPostage = Integer.parseInt(s.toString());
            }

            totalPrice = totalPrice - postage + newPostage;
            postage = newPostage;
            updateSumText();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
}
