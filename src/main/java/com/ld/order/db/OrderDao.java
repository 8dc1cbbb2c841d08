/*
 * Data access for the order table, built on BaseDao. Lookups by id or uid fall back to a fresh
 * unsaved Order. save chooses update or insert through isNewRecord. isReferenced checks whether
 * any non-deleted order names a party. The two paging methods return 25 rows per page, newest
 * order_time first.
 */
package com.ld.order.db;

import android.content.Context;

import com.ld.order.log.Logger;

import java.util.List;

public class OrderDao extends BaseDao<Order> {
    private static final Logger LOG = Logger.forClass(OrderDao.class);

    public OrderDao(Context context) {
        super(context, Order.class);
    }

    public Order getByIdOrNew(long orderId) {
        Order order = findById(orderId);
        if (order == null) {
            order = new Order();
        }
        return order;
    }

    public Order getOrCreateByUid(String uid) {
        Order order = findByUid(uid);
        if (order == null) {
            order = new Order();
            order.uid = uid;
        }
        return order;
    }

    public long save(Order order) {
        long orderId = 0;
        if (!order.isNewRecord()) {
            // Before an edited order is written, its upload flag is set back to 0.
            order.upload = 0;
            update(order);
            orderId = order.id;
        } else {
            // A new record returns the result of insert, and an updated one returns its existing
            // id.
            orderId = insert(order);
        }
        return orderId;
    }

    public boolean isReferenced(String partyId) {
        // Checks the customer_id column first and supplier_id only if that finds nothing, so a
        // party counts as referenced in either role.
        Order order = findFirst("del=0 and customer_id=?", new String[] { partyId }, null);
        if (order == null) {
            order = findFirst("del=0 and supplier_id=?", new String[] { partyId }, null);
        }
        return order != null;
    }

    public Order findByUid(String uid) {
        return findByColumn("uid", uid);
    }

    public List<Order> pageByType(int orderType, int pageIndex) {
        List<Order> orders = null;
        // pageIndex starts at 1. For page 2, start is 25 and end is 49.
        int start = (pageIndex - 1) * 25;
        int end = pageIndex * 25 - 1;

        int total = count();
        // With a total of 30, end is clamped to 30 and the LIMIT becomes 25, 6. With a total of
        // 25, end becomes 25, start < end fails, and the method returns null.
        if (end > total) {
            end = total;
        }

        if (start < end) {
            LOG.warn("start = {}, end = {}", start, end);
            // LIMIT takes an offset and a row count
            orders = query("del=? and type=?",
                    new String[] { String.valueOf(0), String.valueOf(orderType) }, null, null,
                    String.format("`order_time` DESC limit %d, %d", start, end - start + 1));
        }
        // Null, not an empty list, when the page lies past the end. Callers must check for it.
        return orders;
    }

    /**
     * Uses the same page arithmetic as pageByType, but filters only on del=0 and covers every
     * type.
     */
    public List<Order> pageNotDeleted(int pageIndex) {
        List<Order> orders = null;
        int start = (pageIndex - 1) * 25;
        int end = pageIndex * 25 - 1;

        int total = count();
        if (end > total) {
            end = total;
        }

        if (start < end) {
            LOG.warn("start = {}, end = {}", start, end);
            // LIMIT takes an offset and a row count
            orders = query("del=?",
                    new String[] { String.valueOf(0) }, null, null,
                    String.format("`order_time` DESC limit %d, %d", start, end - start + 1));
        }
        return orders;
    }

    public List<Order> listByTypeInPeriod(int orderType, long startTime, long endTime) {
        // Note that the type condition is "!=", so this returns orders of every other type. The
        // time window is half-open, [startTime, endTime), in ascending order.
        return query("type!=? and order_time>=? and order_time<?",
                new String[] { String.valueOf(orderType), String.valueOf(startTime), String.valueOf(endTime) }, null,
                null, "`order_time` ASC");
    }
}
