package com.ld.order.analytics;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ld.order.BaseActivity;
import com.ld.order.R;
import com.ld.order.db.Order;
import com.ld.order.db.OrderDao;
import com.ld.order.db.OrderProduct;
import com.ld.order.db.OrderProductDao;
import com.ld.order.db.Product;
import com.ld.order.db.ProductDao;
import com.ld.order.log.Logger;
import com.ld.order.view.BarChart;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Shows the sales of the last seven days, today last, as a bar chart. A day's sales are counted
 * as on the menu: the product prices times counts plus the postage of its orders of types other
 * than 2.
 */
public class AnalyticsCenterActivity extends BaseActivity {

    private static final Logger logger = Logger.forClass(AnalyticsCenterActivity.class);

    private static final int DAYS = 7;

    private BarChart barChart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.analytics_center);

        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);

        // The chart draws its labels and values in white, so the screen is dark.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0xff333333);
        layout.setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(this);
        titleView.setText("最近七天销售额");
        titleView.setTextColor(0xffffffff);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(titleView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        barChart = new BarChart(this);
        LinearLayout.LayoutParams chartParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) (300 * density));
        chartParams.topMargin = padding;
        layout.addView(barChart, chartParams);

        setContentView(layout);

        loadSales();
    }

    /**
     * Fills the chart with one bar per day, labelled MM-dd.
     */
    private void loadSales() {
        List<Integer> values = new ArrayList<Integer>();
        List<String> labels = new ArrayList<String>();

        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DATE, -(DAYS - 1));

        OrderDao orderDao = new OrderDao(this);
        OrderProductDao orderProductDao = new OrderProductDao(this);
        ProductDao productDao = new ProductDao(this);

        for (int i = 0; i < DAYS; i++) {
            long start = day.getTimeInMillis();
            labels.add(String.format(Locale.getDefault(), "%02d-%02d",
                    day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE)));
            day.add(Calendar.DATE, 1);
            long end = day.getTimeInMillis();

            float sales = getSales(orderDao, orderProductDao, productDao, start, end);
            values.add(Math.round(sales));
        }

        logger.debug("sales of last days. values={}", values);

        barChart.setData(values, labels);
    }

    /**
     * Sales of the orders in [start, end).
     */
    private float getSales(OrderDao orderDao, OrderProductDao orderProductDao, ProductDao productDao,
            long start, long end) {
        float sales = 0f;
        List<Order> orders = orderDao.listByTypeInPeriod(2, start, end);
        if (orders != null) {
            for (Order order : orders) {
                float totalPriceOfProducts = 0;
                List<OrderProduct> orderProducts = orderProductDao.listByOrderId(order.uid);
                for (OrderProduct orderProduct : orderProducts) {
                    Product product = productDao.findByUid(orderProduct.productId);
                    totalPriceOfProducts += product.price * orderProduct.count;
                }
                sales = sales + totalPriceOfProducts + order.postage;
            }
        }
        return sales;
    }
}
