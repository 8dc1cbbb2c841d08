package com.ld.order.queryorder;

import com.ld.order.db.Order;

import java.util.List;

public class PurchaseOrderFragment extends OrderListFragment {

    @Override
    protected List<Order> queryOrders(int lastId) {
        return orderDao.pageByType(2, lastId);
    }

    @Override
    protected int getFirstPage() {
        return 2;
    }

    @Override
    protected int getOrderType() {
        return 2;
    }

}
