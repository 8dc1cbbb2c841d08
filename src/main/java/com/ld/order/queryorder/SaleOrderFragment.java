/*
 * Specializes the order list to type 1: pages come from orderDao.pageByType(1, page) and both type
 * getters return 1.
 */
package com.ld.order.queryorder;

import com.ld.order.db.Order;

import java.util.List;

public class SaleOrderFragment extends OrderListFragment {

    @Override
    protected List<Order> queryOrders(int page) {
        return orderDao.pageByType(1, page);
    }

    @Override
    protected int getNewOrderType() {
        return 1;
    }

    @Override
    protected int getOrderType() {
        return 1;
    }

}
