/*
 * Backs a ListView of orders in which rows with id -1 are date headers and all other rows are real
 * orders, each header placed before the orders of its date as matched by the extra field. Callers
 * append pages with addOrders, empty the list with clear and drop rows with removeOrder. getView
 * picks a header or order layout for each row, and header counts come from countSameDay at bind
 * time, using the current list. The listType given at construction decides whether rows show a
 * type label and is passed on when a row's edit area opens EditOrderActivity.
 */
package com.ld.order.queryorder;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ld.order.R;
import com.ld.order.data.model.Order;
import com.ld.order.data.model.OrderProduct;
import com.ld.order.edit.EditOrderActivity;
import com.ld.order.log.Logger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class OrderAdapter extends BaseAdapter {

    private static final Logger LOG = Logger.forClass(OrderAdapter.class);
    private Context context;
    private LayoutInflater inflater;
    /**
     * Formats amounts with at most one decimal digit and no trailing zero, so 12.0 shows as 12 and
     * 12.5 as 12.5.
     */
    private DecimalFormat moneyFormat;
    /**
     * Header rows (id -1) and order rows mixed in display order; every method here reads it by
     * position.
     */
    private List<Order> orders;
    /**
     * Passed through to EditOrderActivity; when it is 4, bindOrder also shows each order's type
     * label.
     */
    private int listType;

    public OrderAdapter(Context context, int listType) {
        this.context = context;
        this.listType = listType;
        this.inflater = LayoutInflater.from(context);
        this.orders = new ArrayList<Order>();
        this.moneyFormat = new DecimalFormat("0.#");
    }

    /**
     * Empties the rows and redraws at once; the fragment calls this before reloading from the
     * first page.
     */
    public void clear() {
        orders.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends at the end without sorting or merging, so the caller must supply the header rows
     * itself; null or empty input changes nothing and skips the redraw.
     */
    public void addOrders(List<Order> orders) {
        if (orders != null && orders.size() > 0) {
            this.orders.addAll(orders);
            notifyDataSetChanged();
        }
    }

    /**
     * Removes one order row, then the header for its date if no real order of that date is left.
     * It does not call notifyDataSetChanged, so the caller must redraw after one or more removals.
     */
    public void removeOrder(Order order) {
        if (orders.contains(order)) {
            orders.remove(order);
            // Counted after the removal, so 0 means this was the last order under its header.
            // Example: rows [H(d), A(d)] with A removed leave [H(d)]; countSameDay(A) is then 0,
            // so H(d) is dropped as well.
            int count = countSameDay(order);
            // drop the date header once its last order is gone
            if (count == 0) {
                for (int i = 0; i < orders.size(); i++) {
                    Order row = orders.get(i);
                    if (row.id == -1 && row.extra.equals(order.extra)) {
                        orders.remove(row);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Matches on date only, not on id: it is true when any real order row has the same extra as
     * the given order. The loader relies on this to avoid a second header for a date already shown
     * from an earlier page.
     */
    public boolean containsOrder(Order order) {
        boolean contains = false;
        for (int i = 0; i < orders.size(); i++) {
            Order row = orders.get(i);
            if (row.id != -1 && row.extra.equals(order.extra)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    // counts the consecutive real orders (id != -1) sharing the given order's date
    private int countSameDay(Order order) {
        int count = 0;
        int startPos = -1;
        for (int i = 0; i < orders.size(); i++) {
            Order row = orders.get(i);
            if (row.id != -1 && row.extra.equals(order.extra)) {
                startPos = i;
                break;
            }
        }
        // The run starts at the first real order of that date and stops at the first row that is a
        // header or has another date. Example: [H(d), A(d), B(d), H(e), C(e)] gives 2 for d and 1
        // for e.
        if (startPos != -1) {
            for (int i = startPos; i < orders.size(); i++) {
                Order row = orders.get(i);
                if (row.id != -1 && row.extra.equals(order.extra)) {
                    count++;
                } else {
                    break;
                }
            }
        }
        return count;
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int i) {
        return getOrder(i);
    }

    public Order getOrder(int i) {
        return orders.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions double as ids, so an id stops matching its row after an insert or removal
        // shifts the list.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        Order order = getOrder(i);
        if (order.id == -1) {
            HeaderHolder holder;
            if (convertView != null && (convertView.getTag() instanceof HeaderHolder)) {
                holder = (HeaderHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.calendar_item, null);

                holder = new HeaderHolder();
                initHeaderViews(convertView, holder);

                convertView.setTag(holder);
            }

            bindHeader(holder, order);
        } else {
            OrderHolder holder;
            if (convertView != null && (convertView.getTag() instanceof OrderHolder)) {
                holder = (OrderHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.order_item, null);

                holder = new OrderHolder();
                initOrderViews(convertView, holder);

                convertView.setTag(holder);
            }

            bindOrder(holder, i);
        }
        return convertView;
    }

    private void initHeaderViews(View convertView, HeaderHolder holder) {
        holder.dateText = (TextView) convertView.findViewById(R.id.tv_calendar);
        holder.countText = (TextView) convertView.findViewById(R.id.tv_order_count);
    }

    private void initOrderViews(View convertView, OrderHolder holder) {
        holder.customerName = (TextView) convertView.findViewById(R.id.tv_customer_name);
        holder.sumText = (TextView) convertView.findViewById(R.id.tv_sum);
        holder.payStatusText = (TextView) convertView.findViewById(R.id.tv_pay_status);
        holder.mailStatusText = (TextView) convertView.findViewById(R.id.tv_mail_status);
        holder.productsLayout = (LinearLayout) convertView.findViewById(R.id.layout_products);
        holder.editLayout = (LinearLayout) convertView.findViewById(R.id.layout_edit);
        // One listener serves every row; bindOrder stores the row's Order as this view's tag so
        // the listener knows which order to edit.
        holder.editLayout.setOnClickListener(editClickListener);
        holder.typeText = (TextView) convertView.findViewById(R.id.tv_order_type);
        holder.divider = convertView.findViewById(R.id.divider);
    }

    /**
     * Shows the date and the number of orders listed under it. The count is computed again on each
     * bind, so removals show up once the list redraws.
     */
    private void bindHeader(HeaderHolder holder, Order order) {
        holder.dateText.setText(order.extra);
        int count = countSameDay(order);
        holder.countText.setText(String.valueOf(count));
    }

    private void bindOrder(OrderHolder holder, int i) {
        Order order = getOrder(i);
        holder.editLayout.setTag(order);
        // The divider is hidden on the first order under a header, so no line separates that order
        // from its header.
        Order lastOrder = getOrder(i - 1);
        if (lastOrder.id == -1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }
        // The customer's name wins over the supplier's; an order with neither shows an empty name
        // instead of keeping a recycled row's text.
        if (order.customer != null) {
            holder.customerName.setText(order.customer.name);
        } else if (order.supplier != null) {
            holder.customerName.setText(order.supplier.name);
        } else {
            holder.customerName.setText("");
        }
        holder.sumText.setText(moneyFormat.format(order.getSum()) + "元");
        // debts encodes the payment state: -1 means unpaid, 0 means paid, and any other value is
        // the amount still owed, e.g. 30.5 shows as 欠款30.5元. The sum text takes the same color as
        // the status text.
        if (order.debts == -1) {
            holder.payStatusText.setText("未付款");
            holder.payStatusText.setTextColor(0xfff1504e);
            holder.sumText.setTextColor(0xfff1504e);
        } else if (order.debts == 0) {
            holder.payStatusText.setText("已付款");
            holder.payStatusText.setTextColor(0xff1bcde5);
            holder.sumText.setTextColor(0xff1bcde5);
        } else {
            holder.payStatusText.setText("欠款" + moneyFormat.format(order.debts) + "元");
            holder.payStatusText.setTextColor(0xff7d38c2);
            holder.sumText.setTextColor(0xff7d38c2);
        }
        // An empty mailCompany counts as not shipped even if a tracking number is set; otherwise
        // the company and the number are shown with a space between them.
        if (TextUtils.isEmpty(order.mailCompany)) {
            holder.mailStatusText.setText("未发贷");
            holder.mailStatusText.setTextColor(0xfff1504e);
        } else {
            holder.mailStatusText.setText(String.format("%s %s", order.mailCompany,
                    order.mailNumber));
            holder.mailStatusText.setTextColor(0xff333333);
        }
        // Clears products left from a recycled view, then adds rows for at most the first three
        // products; the layout stays hidden for an order that has none.
        holder.productsLayout.removeAllViews();
        holder.productsLayout.setVisibility(View.GONE);
        int maxSize = Math.min(3, order.orderProductList.size());
        for (int j = 0; j < maxSize; j++) {
            OrderProduct product = order.orderProductList.get(j);
            View productView = inflater.inflate(R.layout.order_product_item, null);
            TextView nameText = (TextView) productView.findViewById(R.id.tv_product_name);
            TextView countText = (TextView) productView.findViewById(R.id.tv_product_count);
            nameText.setText(product.product.name);
            countText.setText(String.valueOf(product.count));
            holder.productsLayout.addView(productView);
            holder.productsLayout.setVisibility(View.VISIBLE);
        }
        // Only the combined list (listType 4) labels rows by order type 1, 2 or 3; the other lists
        // blank the label.
        if (listType == 4) {
            if (order.type == 1) {
                holder.typeText.setText("销售");
            } else if (order.type == 2) {
                holder.typeText.setText("采购");
            } else if (order.type == 3) {
                holder.typeText.setText("代发");
            }
        } else {
            holder.typeText.setText("");
        }
    }

    /**
     * Opens the editor for the Order tagged on the clicked edit area, passing this adapter's
     * listType.
     */
    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Order order = (Order) view.getTag();
            EditOrderActivity.start(context, order, listType);
        }
    };

    /**
     * Cached views of a date header row, kept as the row view's tag.
     */
    static final class HeaderHolder {
        TextView dateText;
        TextView countText;
    }

    /**
     * Cached views of an order row, kept as the row view's tag so getView can tell the two kinds
     * apart when it recycles views.
     */
    static final class OrderHolder {
        TextView customerName;
        TextView sumText;
        TextView payStatusText;
        TextView mailStatusText;
        LinearLayout productsLayout;
        LinearLayout editLayout;
        TextView typeText;
        View divider;
    }
}
