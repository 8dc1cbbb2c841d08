/*
 * Specializes the order list to type 3: pages come from orderDao.pageByType(3, page) and both type
 * getters return 3.
 */
package com.ld.order.queryorder;

import com.ld.order.db.Order;

import java.util.List;

public class SubstituteOrderFragment extends OrderListFragment {

    @Override
    protected List<Order> queryOrders(int page) {
        return orderDao.pageByType(3, page);
    }

    @Override
    protected int getNewOrderType() {
        return 3;
    }

    @Override
    protected int getOrderType() {
        return 3;
    }

}
