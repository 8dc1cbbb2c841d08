/*
 * Data access for order-product link rows, keyed by the pair of an order uid and a product uid. It
 * covers save by isNewRecord, get-or-create by that pair, an existence check by product, listing
 * by order, and deletion by pair.
 */
package com.ld.order.db;

import android.content.Context;

import java.util.List;

public class OrderProductDao extends BaseDao<OrderProduct> {
    public OrderProductDao(Context context) {
        super(context, OrderProduct.class);
    }

    public void save(OrderProduct orderProduct) {
        if (orderProduct.isNewRecord()) {
            insert(orderProduct);
        } else {
            update(orderProduct);
        }
    }

    public OrderProduct getOrCreate(String orderUid, String productUid) {
        OrderProduct orderProduct = findByOrderAndProduct(orderUid, productUid);
        if (orderProduct == null) {
            orderProduct = new OrderProduct();
            // A new row gets only the two keys. The orderId and productId fields hold uid strings
            // here, not numeric row ids.
            orderProduct.orderId = orderUid;
            orderProduct.productId = productUid;
        }
        return orderProduct;
    }

    public boolean existsByProductId(String productId) {
        // Only rows with del=0 count, so a product that appears only in deleted rows reports
        // false.
        return findFirst("del=0 and product_id=?", new String[] { productId }, null) != null;
    }

    public OrderProduct findByOrderAndProduct(String orderUid, String productUid) {
        // There is no del filter here, unlike existsByProductId, so deleted rows are matched too.
        return findFirst("order_id = ? and product_id = ?", new String[] { orderUid, productUid }, null);
    }

    public List<OrderProduct> listByOrderId(String orderUid) {
        // Rows are returned with deleted ones included and with no ordering.
        return query("order_id = ?", new String[] { orderUid }, null, null, null);
    }

    public int deleteByOrderAndProduct(String orderUid, String productUid) {
        // Returns the number of rows removed for the pair.
        return delete("order_id = ? and product_id = ?", new String[] { orderUid, productUid });
    }
}
