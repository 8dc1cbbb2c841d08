/*
 * Shows a paged list of orders from the local database, grouped under date headers, with a detail
 * dialog on tap and deletion through multi-select. onCreate builds the DAOs and an OrderAdapter
 * and registers the update receiver; onActivityCreated wires up the pull-to-refresh list and
 * starts loading page 1. Each load runs loadOrders in a background AsyncTask, which turns one page
 * of database orders into model orders plus header rows, and the task appends them to the adapter
 * on the main thread. Pulling from the end loads the next page, an update resets the list to page
 * 1, and deleting marks the selected orders with del 2 and removes their rows.
 */
package com.ld.order.queryorder;

import android.app.AlertDialog;
import android.os.AsyncTask;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ld.order.BaseFragment;
import com.ld.order.R;
import com.ld.order.data.model.Order;
import com.ld.order.db.Customer;
import com.ld.order.db.CustomerDao;
import com.ld.order.db.OrderDao;
import com.ld.order.db.OrderProduct;
import com.ld.order.db.OrderProductDao;
import com.ld.order.db.Product;
import com.ld.order.db.ProductDao;
import com.ld.order.edit.EditOrderActivity;
import com.ld.order.log.Logger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Subclasses can narrow the list by overriding queryOrders, getNewOrderType and getOrderType.
 * getOrderType also decides whether rows show a type label.
 */
public class OrderListFragment extends BaseFragment {

    private static final Logger LOG = Logger.forClass(OrderListFragment.class);
    private PullToRefreshListView pullToRefresh;
    private ListView listView;
    private OrderAdapter adapter;
    /**
     * The load in progress, or null; startLoad replaces it, and the pull handler reads it so that
     * no new page starts while one is still loading.
     */
    private LoadOrdersTask loadTask;
    private LayoutInflater inflater;
    /**
     * Non-null while the multi-select mode is active; during that time the item click handler
     * checks rows instead of opening the detail dialog.
     */
    private ActionMode actionMode;
    protected OrderDao orderDao;
    private ProductDao productDao;
    private CustomerDao customerDao;
    private OrderProductDao orderProductDao;

    /**
     * Page number passed to queryOrders; it starts at 1, goes up by one per accepted pull and
     * returns to 1 on a data update.
     */
    private int page = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customerDao = new CustomerDao(getActivity());
        productDao = new ProductDao(getActivity());
        orderProductDao = new OrderProductDao(getActivity());
        orderDao = new OrderDao(getActivity());
        inflater = LayoutInflater.from(getActivity());
        // The adapter reads getOrderType only once, here, so later changes to what it returns have
        // no effect on the rows.
        adapter = new OrderAdapter(getActivity(), getOrderType());
        // Paired with the unregister call in onDestroy, so the receiver lives as long as the
        // fragment.
        registerUpdateReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_all, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        // The views must exist before the first load, because the load's completion calls
        // pullToRefresh.
        startLoad();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterUpdateReceiver();
    }

    @Override
    protected void onDataUpdated() {
        // An update broadcast starts over from page 1 with an empty list. Clearing first stops the
        // new page 1 from being appended after rows already shown.
        page = 1;
        adapter.clear();
        // startLoad cancels any earlier load first, so an older page still in progress is not
        // appended after this reload.
        startLoad();
    }

    private void initViews() {
        LinearLayout emptyViewLayout = findView(R.id
                .layout_empty_view);
        TextView addOrderText = findView(R.id.tv_add_order);
        addOrderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // New orders started from the empty state use getNewOrderType, so a subclass can
                // create its own kind of order here.
                EditOrderActivity.start(getActivity(), getNewOrderType(), 0);
            }
        });
        pullToRefresh = findView(R.id.lv_orders);
        // Only pulling from the bottom is enabled, so the gesture serves only to load the next
        // page.
        pullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(
                    PullToRefreshBase<ListView> pullToRefreshBase) {
                // A pull while a page is still loading waits for that page, which ends the pull.
                if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                    page++;
                    startLoad();
                }
            }
        });
        listView = pullToRefresh.getRefreshableView();
        // Multi-select with an action mode needs Honeycomb or later; older versions get a
        // long-click listener that does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            listView.setOnItemLongClickListener(itemLongClickListener);
        } else {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            listView.setMultiChoiceModeListener(multiChoiceListener);
        }
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
        // The empty layout, with its add-order link, is shown whenever the adapter has no rows.
        listView.setEmptyView(emptyViewLayout);
    }

    /**
     * Runs on the background thread. It fetches the current page, copies each database order into
     * a model order, and adds a header row before each date that is new both to this page and to
     * the rows already in the adapter. It returns null when the query returns null, and addOrders
     * ignores that.
     */
    private List<Order> loadOrders() {
        List<Order> orders = null;
        List<com.ld.order.db.Order> orderList = queryOrders(page);
        if (orderList != null) {
            orders = new ArrayList<>();
            List<String> dateList = new ArrayList<>();
            for (com.ld.order.db.Order order : orderList) {
                Order orderModel = new Order();
                orderModel.id = order.id;
                orderModel.uid = order.uid;
                orderModel.type = order.type;
                orderModel.consignorType = order.consignorType;
                orderModel.mailComNo = order.mailComNo;
                orderModel.mailCompany = order.mailCompany;
                orderModel.mailNumber = order.mailNumber;
                orderModel.postage = order.postage;
                orderModel.debts = order.debts;
                orderModel.remarks = order.remarks;
                orderModel.orderTime = order.orderTime;
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(orderModel.orderTime);
                // extra holds the local calendar date as yyyy-MM-dd, built from orderTime in
                // milliseconds. Calendar.MONTH counts from 0, hence the +1, so January gives 01.
                // This string is the key that groups orders under their headers.
                orderModel.extra = String.format("%04d-%02d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DAY_OF_MONTH));
                // insert a date header row (id == -1) before the first order of each day
                if (!dateList.contains(orderModel.extra) && !adapter.containsOrder(orderModel)) {
                    // Reaching here means the date is new to this page (dateList) and to earlier
                    // pages (containsOrder), so a date spread over two pages keeps one header: if
                    // page 1 ends with day d and page 2 starts with d, page 2's d orders are
                    // appended with no header of their own.
                    dateList.add(orderModel.extra);
                    Order header = new Order();
                    header.id = -1;
                    header.extra = orderModel.extra;
                    orders.add(header);
                }
                // Both parties are looked up by uid; when a record is missing, that field stays
                // unset, and the list row then shows the other party's name or a blank.
                Customer dbSupplier = customerDao.findByUid(order.supplierId);
                Customer dbCustomer = customerDao.findByUid(order.customerId);
                if (dbSupplier != null) {
                    com.ld.order.data.model.Customer supplier = new com.ld.order.data.model.Customer();
                    supplier.id = dbSupplier.id;
                    supplier.uid = dbSupplier.uid;
                    supplier.name = dbSupplier.name;
                    supplier.phone = dbSupplier.phone;
                    supplier.provinceId = dbSupplier.provinceId;
                    supplier.cityId = dbSupplier.cityId;
                    supplier.areaId = dbSupplier.areaId;
                    supplier.detailAddr = dbSupplier.detailAddr;
                    orderModel.supplier = supplier;
                }
                if (dbCustomer != null) {
                    com.ld.order.data.model.Customer customer = new com.ld.order.data.model.Customer();
                    customer.id = dbCustomer.id;
                    customer.uid = dbCustomer.uid;
                    customer.name = dbCustomer.name;
                    customer.phone = dbCustomer.phone;
                    customer.provinceId = dbCustomer.provinceId;
                    customer.cityId = dbCustomer.cityId;
                    customer.areaId = dbCustomer.areaId;
                    customer.detailAddr = dbCustomer.detailAddr;
                    orderModel.customer = customer;
                }
                // Products whose Product record is missing are skipped, so the list can be shorter
                // than the stored rows; a null result leaves orderProductList at the model's
                // default.
                List<OrderProduct> products = orderProductDao.listByOrderId(orderModel.uid);
                if (products != null) {
                    List<com.ld.order.data.model.OrderProduct> orderProducts = new ArrayList<com.ld.order.data.model.OrderProduct>();
                    for (OrderProduct orderProduct : products) {
                        Product product = productDao.findByUid(orderProduct.productId);
                        if (product != null) {
                            com.ld.order.data.model.Product productModel = new com.ld.order.data.model.Product();
                            productModel.id = product.id;
                            productModel.uid = product.uid;
                            productModel.name = product.name;
                            productModel.price = product.price;
                            com.ld.order.data.model.OrderProduct orderProductModel = new com.ld.order.data.model.OrderProduct();
                            orderProductModel.id = orderProduct.id;
                            orderProductModel.uid = orderProduct.uid;
                            orderProductModel.count = orderProduct.count;
                            orderProductModel.product = productModel;
                            orderProducts.add(orderProductModel);
                        }
                    }
                    orderModel.orderProductList = orderProducts;
                }
                orders.add(orderModel);
            }
        }
        return orders;
    }

    /**
     * Default query: one page of orders that are not marked deleted, with paging done by OrderDao.
     */
    protected List<com.ld.order.db.Order> queryOrders(int page) {
        return orderDao.pageNotDeleted(page);
    }

    /**
     * Default for the add-order link; bindOrderDetail shows type 1 as a sale.
     */
    protected int getNewOrderType() {
        return 1;
    }

    /**
     * The default 4 makes the adapter label each row with its order type, since this list mixes
     * all types.
     */
    protected int getOrderType() {
        return 4;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                                int i, long l) {
            // The code treats list positions as one ahead of adapter indexes: it shifts them down
            // by one and clamps position 0 to the first row. The delete handler does the same.
            i = i - 1;
            if (i < 0) {
                i = 0;
            }
            Order order = adapter.getOrder(i);
            LOG.info("onItemClick. order.id={}", order.id);
            // Taps on header rows are ignored. Outside selection mode a tap opens a cancelable
            // dialog with the order's details; inside it, the tap checks the row.
            if (order.id != -1) {
                if (actionMode == null) {
                    View detailView = inflater.inflate(R.layout.dialog_query_order, null);
                    bindOrderDetail(order, detailView);
                    AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(detailView).create();
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                } else {
                    listView.setItemChecked(i, true);
                }
            }
        }
    };

    private AdapterView.OnItemLongClickListener itemLongClickListener = new
            AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(
                        AdapterView<?> adapterView, View view, int i, long l) {
                    // Returning false leaves the long press unconsumed, so it has no effect on
                    // these older versions.
                    return false;
                }
            };

    private final AbsListView.MultiChoiceModeListener multiChoiceListener = new
            AbsListView.MultiChoiceModeListener() {
                @Override
                public boolean onCreateActionMode(ActionMode mode,
                                                  Menu menu) {
                    // Kept so that item clicks know a selection is active; onDestroyActionMode
                    // sets it back to null.
                    actionMode = mode;
                    getActivity().getMenuInflater().inflate(R.menu
                            .menu_delete, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode actionMode,
                                                   Menu menu) {
                    // The menu never changes here, so there is nothing to update.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    boolean refresh = false;
                    switch (item.getItemId()) {
                        case R.id.menu_delete:
                            List<Order> checkedOrders = new ArrayList<>();
                            // Positions are shifted by one as in the click handler, and checked
                            // header rows are skipped so that only real orders get deleted.
                            SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
                            for (int i = 0; i < checkedPositions.size(); i++) {
                                if (checkedPositions.valueAt(i)) {
                                    int position = checkedPositions.keyAt(i) - 1;
                                    if (position < 0) {
                                        position = 0;
                                    }
                                    Order order = adapter.getOrder(position);
                                    if (order.id != -1) {
                                        checkedOrders.add(order);
                                    }
                                }
                            }
                            // Each order is soft-deleted: its record is fetched by id, del is set
                            // to 2 and saved, and its row leaves the adapter, together with its
                            // date header once that header is empty. A single redraw follows all
                            // the removals.
                            OrderDao dao = new OrderDao(getActivity());
                            for (Order order : checkedOrders) {
                                com.ld.order.db.Order dbOrder = dao.getByIdOrNew(order.id);
                                dbOrder.del = 2;
                                dao.save(dbOrder);
                                adapter.removeOrder(order);
                                refresh = true;
                            }
                            if (refresh) {
                                adapter.notifyDataSetChanged();
                            }
                            break;
                    }
                    // The mode ends after any action, and onDestroyActionMode then resets
                    // actionMode.
                    mode.finish();
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    actionMode = null;
                }

                @Override
                public void onItemCheckedStateChanged(ActionMode mode,
                                                      int position, long id, boolean checked) {
                    // The title shows the list's total count of checked rows after each change.
                    int count = listView.getCheckedItemCount();
                    updateTitle(mode, count);
                }
            };

    private void updateTitle(ActionMode mode, int count) {
        mode.setTitle("选中" + count + "个订单");
    }

    /**
     * Appends one row with name, count and unit price to the dialog's product table; the price is
     * the raw value from String.valueOf, not formatted like the sum.
     */
    private void addProductRow(com.ld.order.data.model.OrderProduct orderProduct, LinearLayout table) {
        View view = inflater.inflate(R.layout.query_product_item, null);
        TextView nameText = (TextView) view.findViewById(R.id.tv_product_name);
        TextView countText = (TextView) view.findViewById(R.id.tv_product_count);
        TextView priceText = (TextView) view.findViewById(R.id.tv_product_price);
        nameText.setText(orderProduct.product.name);
        countText.setText(String.valueOf(orderProduct.count));
        priceText.setText(String.valueOf(orderProduct.product.price));
        table.addView(view);
    }

    /**
     * Fills the detail dialog. Which parties appear depends on the type: 1 shows the customer and
     * address, 2 only the supplier, 3 both, labeled as recipient and sender. The type label treats
     * every type other than 1 and 2 as the third kind.
     */
    private void bindOrderDetail(Order order, View rootView) {
        if (order != null) {
            LinearLayout productTable = (LinearLayout) rootView.findViewById(R.id.layout_product);
            TextView orderTypeText = (TextView) rootView.findViewById(R.id.tv_order_type);
            TextView orderDateText = (TextView) rootView.findViewById(R.id.tv_calendar);
            TextView sumText = (TextView) rootView.findViewById(R.id.tv_sum);
            TextView supplierText = (TextView) rootView.findViewById(R.id.tv_supplier);
            TextView customerText = (TextView) rootView.findViewById(R.id.tv_customer);
            TextView addrText = (TextView) rootView.findViewById(R.id.tv_addr);
            TextView payStatusText = (TextView) rootView.findViewById(R.id.tv_pay_status);
            TextView remarkText = (TextView) rootView.findViewById(R.id.tv_remarks);
            TextView mailIdText = (TextView) rootView.findViewById(R.id.tv_mail_number);
            RelativeLayout mailLayout = (RelativeLayout) rootView.findViewById(R.id.rlayout_mail_no);
            // The tracking row carries its Order as a tag and opens ExpressDetailActivity with
            // mailComNo as the type and mailNumber as the id.
            mailLayout.setTag(order);
            mailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Order taggedOrder = (Order) v.getTag();
                    ExpressDetailActivity.start(OrderListFragment.this, taggedOrder.mailComNo,
                            taggedOrder.mailNumber);
                }
            });
            if (order.type == 1) {
                orderTypeText.setText(R.string.order_sale);
            } else if (order.type == 2) {
                orderTypeText.setText(R.string.order_purchase);
            } else {
                orderTypeText.setText(R.string.order_substitude);
            }
            orderDateText.setText(order.extra);
            DecimalFormat decimalFormat = new DecimalFormat("0.#");
            // With no product list, neither the product rows nor the sum are filled in.
            if (order.orderProductList != null) {
                for (com.ld.order.data.model.OrderProduct orderProduct : order.orderProductList) {
                    addProductRow(orderProduct, productTable);
                }
                sumText.setText(String.format(getString(R.string.price_sum),
                        decimalFormat.format(order.getSum())));
            }
            if (order.type == 1) {
                customerText.setText(String.format("%s %s", order.customer.name, order.customer.phone));
                if (!TextUtils.isEmpty(order.customer.detailAddr)) {
                    addrText.setText(order.customer.detailAddr);
                } else {
                    addrText.setVisibility(View.GONE);
                }
                supplierText.setVisibility(View.GONE);
            } else if (order.type == 2) {
                supplierText.setText(String.format("%s %s", order.supplier.name, order.supplier.phone));
                customerText.setVisibility(View.GONE);
                addrText.setVisibility(View.GONE);
            } else if (order.type == 3) {
                customerText.setText(String.format("收件人：%s %s", order.customer.name, order.customer.phone));
                supplierText.setText(String.format("寄件人：%s %s", order.supplier.name, order.supplier.phone));
                if (!TextUtils.isEmpty(order.customer.detailAddr)) {
                    addrText.setText(order.customer.detailAddr);
                } else {
                    addrText.setVisibility(View.GONE);
                }
            }
            // Uses the same debts encoding as the list rows: -1 unpaid, 0 paid, any other value
            // the amount owed.
            if (order.debts == -1) {
                payStatusText.setText("未付款");
            } else if (order.debts == 0) {
                payStatusText.setText("已付款");
            } else {
                payStatusText.setText("欠款" + decimalFormat.format(order.debts) + "元");
            }
            if (!TextUtils.isEmpty(order.remarks)) {
                remarkText.setText("备注：" + order.remarks);
            } else {
                remarkText.setVisibility(View.GONE);
            }
            // Shows the company with the number, or the number alone, or hides the tracking row
            // when there is no number; a company without a number hides the row as well.
            if (!TextUtils.isEmpty(order.mailCompany) && !TextUtils.isEmpty(order.mailNumber)) {
                mailIdText.setText(String.format("%s：%s", order.mailCompany, order.mailNumber));
            } else if (!TextUtils.isEmpty(order.mailNumber)) {
                mailIdText.setText("快递单号：" + order.mailNumber);
            } else {
                mailLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Cancels any running load first, so at most one load is active. The thread pool executor is
     * named explicitly so the load does not wait behind other AsyncTasks on the serial executor.
     */
    private void startLoad() {
        cancelLoad();
        loadTask = new LoadOrdersTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void cancelLoad() {
        if (loadTask != null) {
            // A cancelled AsyncTask does not run onPostExecute, so a page that was still loading
            // is dropped instead of appended.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Loads one page off the main thread and appends it on the main thread. The pull indicator
     * ends in both cases, even when the page is null or empty.
     */
    private class LoadOrdersTask extends AsyncTask<Void, Void, List<Order>> {
        @Override
        protected List<Order> doInBackground(Void... voids) {
            return loadInBackground(voids);
        }

        @Override
        protected void onPostExecute(List<Order> orders) {
            onOrdersLoaded(orders);
        }

        protected List<Order> loadInBackground(Void... params) {
            return loadOrders();
        }

        protected void onOrdersLoaded(List<Order> result) {
            adapter.addOrders(result);
            pullToRefresh.onRefreshComplete();
        }
    }
}
