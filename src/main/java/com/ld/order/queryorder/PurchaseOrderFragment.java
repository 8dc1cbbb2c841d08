/*
 * Specializes the order list to type 2: pages come from orderDao.pageByType(2, page) and both type
 * getters return 2.
 */
package com.ld.order.queryorder;

import com.ld.order.db.Order;

import java.util.List;

public class PurchaseOrderFragment extends OrderListFragment {

    @Override
    protected List<Order> queryOrders(int page) {
        return orderDao.pageByType(2, page);
    }

    @Override
    protected int getNewOrderType() {
        return 2;
    }

    @Override
    protected int getOrderType() {
        return 2;
    }

}
