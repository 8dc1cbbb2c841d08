/*
 * Keeps customers, products and orders in step with a server. Each kind has an AsyncTask that
 * works in two steps. On a background thread it turns local rows into upload models with free-text
 * fields URL-encoded, writes them as JSON with Gson, and sends them for the session user. Back on
 * the main thread, a 200 result's returned models are added to the uploaded list, and every entry
 * is written back with upload set to 1, or removed when del is 2. Registered SyncListeners hear
 * onStart and onResult from each task. init must run before getInstance returns an object, and
 * release drops it again.
 */
package com.ld.order.server;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.google.gson.Gson;
import com.ld.order.data.ApiClient;
import com.ld.order.data.UserSession;
import com.ld.order.data.model.Result;
import com.ld.order.db.BaseDao;
import com.ld.order.db.BaseModel;
import com.ld.order.db.Customer;
import com.ld.order.db.CustomerDao;
import com.ld.order.db.Order;
import com.ld.order.db.OrderDao;
import com.ld.order.db.OrderProduct;
import com.ld.order.db.OrderProductDao;
import com.ld.order.db.PayInfo;
import com.ld.order.db.PayInfoDao;
import com.ld.order.db.Product;
import com.ld.order.db.ProductDao;
import com.ld.order.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class SyncManager {
    /**
     * Set by init and cleared by release. getInstance returns null before init and after release.
     */
    private static SyncManager instance;
    private CustomerDao customerDao;
    private ProductDao productDao;
    private PayInfoDao payInfoDao;
    private OrderDao orderDao;
    private OrderProductDao orderProductDao;
    /**
     * Only the latest task of each kind is referenced. Starting a new sync replaces the reference
     * without cancelling the older task.
     */
    private CustomerSyncTask customerTask;
    private ProductSyncTask productTask;
    private OrderSyncTask orderTask;

    /**
     * All five DAOs are built from the context given to init and shared by the three tasks.
     */
    private SyncManager(Context ctx) {
        customerDao = new CustomerDao(ctx);
        productDao = new ProductDao(ctx);
        payInfoDao = new PayInfoDao(ctx);
        orderDao = new OrderDao(ctx);
        orderProductDao = new OrderProductDao(ctx);
    }

    public static void init(Context ctx) {
        instance = new SyncManager(ctx);
    }

    public static void release() {
        instance = null;
    }

    public static SyncManager getInstance() {
        return instance;
    }

    /**
     * silent is false here. The flag is only forwarded to listeners and does not change what is
     * sent.
     */
    public void syncAll() {
        startCustomerSync(false);
        startProductSync(false);
        startOrderSync(false);
    }

    /**
     * Same as syncAll, but every task and listener call gets silent set to true.
     */
    public void syncAllForced() {
        startCustomerSync(true);
        startProductSync(true);
        startOrderSync(true);
    }

    private void startCustomerSync(boolean silent) {
        customerTask = new CustomerSyncTask(silent);
        // On Honeycomb and later, execute() queues tasks on one serial executor. The thread pool
        // lets the customer, product and order syncs overlap, and older versions fall back to
        // execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            customerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            customerTask.execute();
        }
    }

    private void startProductSync(boolean silent) {
        productTask = new ProductSyncTask(silent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            productTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            productTask.execute();
        }
    }

    private void startOrderSync(boolean silent) {
        orderTask = new OrderSyncTask(silent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            orderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            orderTask.execute();
        }
    }

    /**
     * Returns null when customerDao.findNotUploaded() returns null, and an empty list when it is empty.
     * toJson turns both into an empty string.
     */
    private List<com.ld.order.data.model.Customer> loadCustomersForUpload() {
        List<com.ld.order.data.model.Customer> customers = null;
        List<Customer> customersDb = customerDao.findNotUploaded();
        if (customersDb != null) {
            customers = new ArrayList<>();
            for (Customer customerDb : customersDb) {
                com.ld.order.data.model.Customer customer = new com.ld.order.data.model.Customer();
                customer.uid = customerDb.uid;
                // Free-text fields are URL-encoded here and decoded again by the save methods.
                // Ids, phone, del and the pay account number are sent unchanged.
                customer.name = CommonUtils.urlEncode(customerDb.name);
                customer.phone = customerDb.phone;
                customer.provinceId = customerDb.provinceId;
                customer.cityId = customerDb.cityId;
                customer.areaId = customerDb.areaId;
                customer.detailAddr = CommonUtils.urlEncode(customerDb.detailAddr);
                customer.extra = CommonUtils.urlEncode(customerDb.extra);
                customer.extraContactInfo = CommonUtils.urlEncode(customerDb.extraContactInfo);
                customer.del = customerDb.del;
                // Pay records are looked up by the customer's uid. A null result leaves payInfos
                // unset, while an empty one gives an empty list.
                List<PayInfo> payInfosDb = payInfoDao.listByCustomerId(customer.uid);
                if(payInfosDb != null) {
                    List<com.ld.order.data.model.PayInfo> payInfos = new ArrayList<>();
                    for (PayInfo payInfoDb : payInfosDb) {
                        com.ld.order.data.model.PayInfo payInfo = new com.ld.order.data.model.PayInfo();
                        payInfo.payType = payInfoDb.payType;
                        payInfo.accountName = CommonUtils.urlEncode(payInfoDb.accountName);
                        payInfo.accountNo = payInfoDb.accountNo;
                        payInfo.bankName = CommonUtils.urlEncode(payInfoDb.bankName);
                        payInfo.bankAddr = CommonUtils.urlEncode(payInfoDb.bankAddr);
                        payInfos.add(payInfo);
                    }
                    customer.payInfos = payInfos;
                }
                customers.add(customer);
            }
        }
        return customers;
    }

    private List<com.ld.order.data.model.Product> loadProductsForUpload() {
        List<com.ld.order.data.model.Product> products = null;
        // A null result gives null and an empty one gives an empty list. toJson turns both into an
        // empty string.
        List<Product> productsDb = productDao.listNotUploaded();
        if (productsDb != null) {
            products = new ArrayList<>();
            for (Product productDb : productsDb) {
                com.ld.order.data.model.Product product = new com.ld.order.data.model.Product();
                product.uid = productDb.uid;
                product.name = CommonUtils.urlEncode(productDb.name);
                product.count = productDb.count;
                product.price = productDb.price;
                product.del = productDb.del;
                products.add(product);
            }
        }
        return products;
    }

    private List<com.ld.order.data.model.Order> loadOrdersForUpload() {
        List<com.ld.order.data.model.Order> orders = null;
        // Uses orderDao.findAll, unlike the customer and product loaders, which load the rows not uploaded.
        List<Order> ordersDb = orderDao.findAll();
        if(ordersDb != null) {
            orders = new ArrayList<>();
            for (Order orderDb : ordersDb) {
                com.ld.order.data.model.Order order = new com.ld.order.data.model.Order();
                order.uid = orderDb.uid;
                order.type = orderDb.type;
                order.consignorType = orderDb.consignorType;
                order.mailComNo = orderDb.mailComNo;
                order.mailCompany = CommonUtils.urlEncode(orderDb.mailCompany);
                order.mailNumber = orderDb.mailNumber;
                order.postage = orderDb.postage;
                order.debts = orderDb.debts;
                order.remarks = CommonUtils.urlEncode(orderDb.remarks);
                order.orderTime = orderDb.orderTime;
                order.del = orderDb.del;
                // Supplier and customer are sent as stubs holding only a uid. A uid with no local
                // customer leaves that field null.
                Customer supplierDb = customerDao.findByUid(orderDb.supplierId);
                Customer customerDb = customerDao.findByUid(orderDb.customerId);
                if(supplierDb != null) {
                    com.ld.order.data.model.Customer supplier = new com.ld.order.data.model.Customer();
                    supplier.uid = supplierDb.uid;
                    order.supplier = supplier;
                }
                if(customerDb != null) {
                    com.ld.order.data.model.Customer customer = new com.ld.order.data.model.Customer();
                    customer.uid = customerDb.uid;
                    order.customer = customer;
                }
                List<OrderProduct> orderProductsDb = orderProductDao.listByOrderId(order.uid);
                if (orderProductsDb != null) {
                    List<com.ld.order.data.model.OrderProduct> orderProducts = new ArrayList<>();
                    for (OrderProduct orderProductDb : orderProductsDb) {
                        // An order line whose product uid is not found locally is left out of the
                        // upload.
                        Product productDb = productDao.findByUid(orderProductDb.productId);
                        if(productDb != null) {
                            com.ld.order.data.model.Product product = new com.ld.order.data.model.Product();
                            product.uid = productDb.uid;
                            com.ld.order.data.model.OrderProduct orderProduct = new com.ld.order.data.model.OrderProduct();
                            orderProduct.uid = orderProductDb.uid;
                            orderProduct.count = orderProductDb.count;
                            orderProduct.product = product;
                            orderProducts.add(orderProduct);
                        }
                    }
                    order.orderProductList = orderProducts;
                }
                orders.add(order);
            }
        }
        return orders;
    }

    /**
     * Stores a row taken from the server with its upload mark as set. The DAOs' save would reset
     * upload on an existing row and so upload it again at the next sync.
     */
    private static <T extends BaseModel> void store(BaseDao<T> dao, T row) {
        // isNewRecord picks between insert and update, so the upload mark set by the caller is
        // written as it stands.
        if (row.isNewRecord()) {
            dao.insert(row);
        } else {
            dao.update(row);
        }
    }

    private <T> String toJson(List<T> list) {
        String json = "";
        // Null and empty lists both become the empty string, and the server is still called with
        // it. Otherwise Gson writes a JSON array of the models.
        if (list != null && list.size() > 0) {
            json = new Gson().toJson(list);
        }
        return json;
    }

    /**
     * Keeps the list it uploaded in customers, so onPostExecute can save those rows together with
     * the ones the server sends back.
     */
    private class CustomerSyncTask extends AsyncTask<Void, Void, Result> {
        private boolean silent;
        private List<com.ld.order.data.model.Customer> customers;

        public CustomerSyncTask(boolean silent) {
            this.silent = silent;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread before doInBackground, so listeners are told of
            // the start there.
            notifyStart(silent);
        }

        @Override
        protected Result doInBackground(Void... params) {
            return uploadCustomers(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            onCustomersSynced(result);
        }

        protected Result uploadCustomers(Void... params) {
            customers = loadCustomersForUpload();
            String customersJson = toJson(customers);
            // Requires UserSession to hold a user, since its id is read without a null check. The
            // call runs on the background thread.
            return new ApiClient().syncCustomer(UserSession.getInstance().getUser().id, customersJson);
        }

        protected void onCustomersSynced(Result result) {
            // A cancelled task skips both the save and the listener call.
            if (!isCancelled()) {
                // Only code 200 saves. The local rows just sent are written back as well, which
                // marks them uploaded. For example, 2 unsent local customers plus 3 returned ones
                // give 5 saves.
                if (result != null && result.code == 200) {
                    if (result.customers != null) {
                        if (customers == null) {
                            customers = new ArrayList<>();
                        }
                        customers.addAll(result.customers);
                    }
                    saveCustomers();
                }
                // Listeners are called for every outcome of a task that was not cancelled,
                // including a null result or a code other than 200.
                notifyResult(result, silent);
            }
        }

        private void saveCustomers() {
            if (customers != null) {
                for (com.ld.order.data.model.Customer customer : customers) {
                    // Entries with del 2 are deleted instead of being saved. For other values,
                    // del itself is not copied into customerDb.
                    if(customer.del == 2) {
                        customerDao.deleteByUid(customer.uid);
                    } else {
                        // 将指定的customer保存到数据表
                        Customer customerDb = customerDao.findByUidOrNew(customer.uid);
                        customerDb.name = CommonUtils.urlDecode(customer.name);
                        customerDb.phone = customer.phone;
                        customerDb.provinceId = customer.provinceId;
                        customerDb.cityId = customer.cityId;
                        customerDb.areaId = customer.areaId;
                        customerDb.detailAddr = CommonUtils.urlDecode(customer.detailAddr);
                        customerDb.extra = CommonUtils.urlDecode(customer.extra);
                        customerDb.extraContactInfo = CommonUtils.urlDecode(customer.extraContactInfo);
                        // The mark is set before store, which keeps it on both new and existing
                        // rows.
                        customerDb.upload = 1;
                        if (customer.payInfos != null) {
                            for (com.ld.order.data.model.PayInfo payInfo : customer.payInfos) {
                                // Pay records are matched by account number, not by customer, and
                                // their customerId is set to this customer's uid. They are written
                                // with payInfoDao.save, not store.
                                PayInfo payInfoDb = payInfoDao.getOrCreateByAccountNo(payInfo.accountNo);
                                payInfoDb.payType = payInfo.payType;
                                payInfoDb.accountName = CommonUtils.urlDecode(payInfo.accountName);
                                payInfoDb.bankName = CommonUtils.urlDecode(payInfo.bankName);
                                payInfoDb.bankAddr = CommonUtils.urlDecode(payInfo.bankAddr);
                                payInfoDb.customerId = customer.uid;
                                payInfoDao.save(payInfoDb);
                            }
                        }
                        store(customerDao, customerDb);
                    }
                }
            }
        }
    }

    /**
     * Same flow as CustomerSyncTask. The products field holds the uploaded rows, and the server's
     * rows are added to it before saving.
     */
    private class ProductSyncTask extends AsyncTask<Void, Void, Result> {
        private boolean silent;
        private List<com.ld.order.data.model.Product> products;

        public ProductSyncTask(boolean silent) {
            this.silent = silent;
        }

        @Override
        protected void onPreExecute() {
            notifyStart(silent);
        }

        @Override
        protected Result doInBackground(Void... params) {
            return uploadProducts(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            onProductsSynced(result);
        }

        /**
         * listNotUploaded and the JSON conversion run on the background thread, together with the
         * network call.
         */
        protected Result uploadProducts(Void... params) {
            products = loadProductsForUpload();
            String productsJson = toJson(products);
            return new ApiClient().syncProduct(UserSession.getInstance().getUser().id, productsJson);
        }

        protected void onProductsSynced(Result result) {
            if (!isCancelled()) {
                if (result != null && result.code == 200) {
                    // A null list from loadProductsForUpload is replaced with a new one, so
                    // returned products are still saved. For example, 0 local and 4 returned
                    // products give 4 saves.
                    if (result.products != null) {
                        if (products == null) {
                            products = new ArrayList<>();
                        }
                        products.addAll(result.products);
                    }
                    saveProducts();
                }
                notifyResult(result, silent);
            }
        }

        private void saveProducts() {
            if(products != null) {
                for (com.ld.order.data.model.Product product : products) {
                    // As with customers, del 2 is deleted, and del is not copied for the
                    // other rows.
                    if(product.del == 2) {
                        productDao.deleteByUid(product.uid);
                    } else {
                        // Matched by uid. Name, count and price from the model replace the local
                        // values.
                        Product productDb = productDao.getOrCreateByUid(product.uid);
                        productDb.name = CommonUtils.urlDecode(product.name);
                        productDb.count = product.count;
                        productDb.price = product.price;
                        productDb.upload = 1;
                        store(productDao, productDb);
                    }
                }
            }
        }
    }

    /**
     * Same flow as the other two tasks. Each order in orders is saved with its lines.
     */
    private class OrderSyncTask extends AsyncTask<Void, Void, Result> {
        private boolean silent;
        private List<com.ld.order.data.model.Order> orders;

        public OrderSyncTask(boolean silent) {
            this.silent = silent;
        }

        @Override
        protected void onPreExecute() {
            notifyStart(silent);
        }

        @Override
        protected Result doInBackground(Void... params) {
            return uploadOrders(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            onOrdersSynced(result);
        }

        protected Result uploadOrders(Void... params) {
            orders = loadOrdersForUpload();
            String ordersJson = toJson(orders);
            return new ApiClient().syncOrder(UserSession.getInstance().getUser().id, ordersJson);
        }

        protected void onOrdersSynced(Result result) {
            if (!isCancelled()) {
                // As with the other tasks, every local order just sent is written back on success
                // along with the server's orders.
                if(result != null && result.code == 200) {
                    if(result.orders != null) {
                        if(orders == null) {
                            orders = new ArrayList<>();
                        }
                        orders.addAll(result.orders);
                    }
                    saveOrders();
                }
                notifyResult(result, silent);
            }
        }

        private void saveOrders() {
            if(orders != null) {
                for (com.ld.order.data.model.Order order : orders) {
                    // Orders with del 2 are removed by their uid column.
                    if (order.del == 2) {
                        orderDao.deleteByColumn("uid", order.uid);
                    } else {
                        Order orderDb = orderDao.getOrCreateByUid(order.uid);
                        orderDb.type = order.type;
                        orderDb.consignorType = order.consignorType;
                        // Customer and supplier ids change only when the model carries the stub,
                        // so a missing stub keeps the local link.
                        if(order.customer != null) {
                            orderDb.customerId = order.customer.uid;
                        }
                        if(order.supplier != null) {
                            orderDb.supplierId = order.supplier.uid;
                        }
                        orderDb.mailComNo = order.mailComNo;
                        orderDb.mailCompany = CommonUtils.urlDecode(order.mailCompany);
                        orderDb.mailNumber = order.mailNumber;
                        orderDb.postage = order.postage;
                        orderDb.debts = order.debts;
                        orderDb.remarks = CommonUtils.urlDecode(order.remarks);
                        orderDb.orderTime = order.orderTime;
                        orderDb.upload = 1;
                        // The order row is stored first, and then its lines are written.
                        store(orderDao, orderDb);

                        if(order.orderProductList != null) {
                            for(com.ld.order.data.model.OrderProduct orderProduct : order.orderProductList) {
                                // Lines are matched by order uid and product uid, so each line's
                                // product stub must be present. The server's line uid then
                                // replaces the local one before orderProductDao.save.
                                OrderProduct orderProductDb = orderProductDao.getOrCreate(order.uid, orderProduct.product.uid);
                                orderProductDb.uid = orderProduct.uid;
                                orderProductDb.productId = orderProduct.product.uid;
                                orderProductDb.orderId = order.uid;
                                orderProductDb.count = orderProduct.count;
                                orderProductDb.upload = 1;
                                orderProductDao.save(orderProductDb);
                            }
                        }
                    }
                }
            }
        }
    }

    public interface SyncListener {
        void onStart(boolean silent);
        void onResult(Result result, boolean silent);
    }

    /**
     * notifyStart and notifyResult are called from onPreExecute and onPostExecute, which run on
     * the main thread.
     */
    private List<SyncListener> listeners = new ArrayList<>();

    public void addListener(SyncListener l) {
        // Duplicates are ignored, so each listener is called at most once per event.
        if(!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(SyncListener l) {
        if(listeners.contains(l)) {
            listeners.remove(l);
        }
    }

    private void notifyStart(boolean silent) {
        // Called once per task, so one full sync gives each listener three onStart calls.
        for(SyncListener l : listeners) {
            l.onStart(silent);
        }
    }

    private void notifyResult(Result result, boolean silent) {
        // With three tasks, each listener gets three onResult calls per sync, in whatever order
        // the tasks finish.
        for(SyncListener l : listeners) {
            l.onResult(result, silent);
        }
    }
}
