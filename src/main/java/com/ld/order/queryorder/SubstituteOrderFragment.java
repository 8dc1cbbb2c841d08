package com.ld.order.queryorder;

import com.ld.order.db.Order;

import java.util.List;

public class SubstituteOrderFragment extends OrderListFragment {

    @Override
    protected List<Order> queryOrders(int lastId) {
        return orderDao.pageByType(3, lastId);
    }

    @Override
    protected int getFirstPage() {
        return 3;
    }

    @Override
    protected int getOrderType() {
        return 3;
    }

}
