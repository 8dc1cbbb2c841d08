/*
 * Hosts OrderEditFragment for creating or editing an order. The two start methods differ only in
 * whether an existing order is attached.
 */
package com.ld.order.edit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ld.order.BaseActivity;
import com.ld.order.data.model.Order;

/**
 * 新增或编辑订单页面
 */
public class EditOrderActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFragment(OrderEditFragment.class);
    }

    /**
     * 编辑现有的订单
     */
    public static void start(Context context, Order order, int refer) {
        Intent intent = new Intent(context, EditOrderActivity.class);
        // order must be non-null because order.type is read. The type is also sent separately as
        // "order_type", which matches what the new-order path sends.
        intent.putExtra("order", order);
        intent.putExtra("order_type", order.type);
        intent.putExtra("refer", refer);
        context.startActivity(intent);
    }

    /**
     * 新建订单
     */
    public static void start(Context context, int orderType, int refer) {
        Intent intent = new Intent(context, EditOrderActivity.class);
        // With no "order" extra, the screen starts a new order of the given type.
        intent.putExtra("order_type", orderType);
        intent.putExtra("refer", refer);
        context.startActivity(intent);
    }
}
