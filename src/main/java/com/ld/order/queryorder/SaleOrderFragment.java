package com.ld.order.queryorder;

import com.ld.order.db.Order;

import java.util.List;

public class SaleOrderFragment extends OrderListFragment {

    @Override
    protected List<Order> queryOrders(int lastId) {
        return orderDao.pageByType(1, lastId);
    }

    @Override
    protected int getFirstPage() {
        return 1;
    }

    @Override
    protected int getOrderType() {
        return 1;
    }

}
