/*
 * Builds the app's slide-out menu list: a header row at position 0 showing the account's login
 * state together with today's stock value and sales, followed by five plain rows.
 * onActivityCreated fills a MenuAdapter of MenuEntry rows, and onListItemClick sends each click by
 * matching the row's title text: some open screens, one shares the app, and the rest start the
 * entry's own target. updateAccountState and refreshMenu change the header state or redraw the
 * rows, so they can only be called after onActivityCreated has created the adapter. getSales is
 * static and computes a period's sales figure straight from the order, order-product and product
 * tables.
 */
package com.ld.order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ld.order.analytics.AnalyticsCenterActivity;
import com.ld.order.app.OrderApplication;
import com.ld.order.cache.DataManager;
import com.ld.order.cache.ImageCache;
import com.ld.order.data.UserSession;
import com.ld.order.db.Order;
import com.ld.order.db.OrderDao;
import com.ld.order.db.OrderProduct;
import com.ld.order.db.OrderProductDao;
import com.ld.order.db.Product;
import com.ld.order.db.ProductDao;
import com.ld.order.feedback.FeedbackActivity;
import com.ld.order.log.Logger;
import com.ld.order.self.SelfActivity;
import com.ld.order.setting.SettingActivity;
import com.ld.order.widget.LoginStatusView;
import com.ld.order.widget.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.List;

public class MenuFragment extends ListFragment {

    private static final Logger LOG = Logger.forClass(MenuFragment.class);
    private MenuAdapter menuAdapter;
    public int menuState = 1;
    public int loginState = 0;
    /**
     * Null until setClickListener is called; it only receives clicks on the header row while that
     * row is not in state 2, and gets the row position.
     */
    private MenuClickListener clickListener;

    public static interface MenuClickListener {
        void onItemClick(int position);
    }

    /**
     * One menu row. Its type is used directly as the list view type: 0 for the header and 1 for
     * plain rows. Only the header's state is ever changed here, and that state drives both
     * isEnabled and the header view.
     */
    private class MenuEntry {
        public CharSequence title;
        public int iconRes;
        public int secondIconRes;
        public int state = 0;
        public Class<? extends Activity> target;
        public Bundle extras;
        public int type;

        public MenuEntry(int titleRes, int type) {
            this.title = getText(titleRes);
            this.type = type;
        }

        /**
         * Writes the title into the given extras bundle under "title", so a caller's bundle is
         * changed. Every entry built in this class passes null.
         */
        public MenuEntry(CharSequence title, int iconRes, int secondIconRes, Class<? extends Activity> target, Bundle extras,
                int type) {
            this.title = title;
            this.iconRes = iconRes;
            this.secondIconRes = secondIconRes;
            this.target = target;
            this.extras = extras;
            this.type = type;

            if (extras != null) {
                extras.putCharSequence("title", title);
            }
        }

        /**
         * Resolves the title string resource, then delegates to the CharSequence constructor.
         */
        public MenuEntry(int titleRes, int iconRes, int secondIconRes, Class<? extends Activity> target, Bundle extras,
                int type) {
            this(getText(titleRes), iconRes, secondIconRes, target, extras, type);
        }

        public int getType() {
            return type;
        }

        /**
         * Only reached from the last branch of onListItemClick, which means the analytics and
         * feedback rows. Both have a target set, and the intent carries no extras.
         */
        public void launch() {
            Intent intent = new Intent(getActivity(), target);
            startActivity(intent);
        }
    }

    private class MenuAdapter extends ArrayAdapter<MenuEntry> {
        /**
         * Loads the avatar shown in the header, with the default avatar drawable as its loading
         * image.
         */
        private DataManager avatarWorker;

        public MenuAdapter(Context context) {
            super(context, 0);
            avatarWorker = createAvatarWorker(R.drawable.default_avater);
        }

        @Override
        public int getViewTypeCount() {
            // This count must exceed every value getItemViewType returns. With the types 0 and 1,
            // ListView recycles a LoginStatusView only into the header and a menu_item view only
            // into plain rows.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            MenuEntry entry = getItem(position);
            return entry.getType();
        }
        
        @Override
        public boolean isEnabled(int position) {
            // Rows in state 0 or 2 can be clicked, and any other state disables the row. Plain
            // rows keep the default 0.
            int state = getItem(position).state;
            return state == 0 || state == 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            MenuEntry entry = getItem(position);

            // The header is picked by position rather than by type, which relies on the account
            // entry being the first one added.
            if (position == 0) {
                if (convertView instanceof LoginStatusView) {
                    view = convertView;
                } else {
                    view = new LoginStatusView(getContext());
                }
                LoginStatusView loginView = (LoginStatusView) view;
                loginView.setStatus(entry.state, avatarWorker);
                // Both figures are recomputed from the database each time the header is bound, so
                // every notifyDataSetChanged reads them again.
                loginView.setStorageAndSaleInfo(getStockValue(), getTotalSales());
            } else {
                // A recycled view only arrives for the same view type, so here it is a menu_item
                // row. The TextView casts below need that layout's root to be a TextView.
                if (convertView == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.menu_item, null);
                } else {
                    view = convertView;
                }

                Drawable drawable = getResources().getDrawable(entry.iconRes);
                // setCompoundDrawables only draws a drawable inside the bounds it already has, so
                // each icon is given its minimum size first.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                Drawable secondIcon = null;
                // A value of -1 means the row has no right-hand icon.
                if (entry.secondIconRes != -1) {
                    secondIcon = getResources().getDrawable(entry.secondIconRes);
                    secondIcon.setBounds(0, 0, secondIcon.getMinimumWidth(), secondIcon.getMinimumHeight());
                }
                ((TextView) view).setCompoundDrawables(drawable, null, secondIcon, null);
                ((TextView) view).setText(entry.title);
            }

            return view;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The account entry must be added first, because getView and updateAccountState treat
        // position 0 as the header.
        menuAdapter = new MenuAdapter(getActivity());
        menuAdapter.add(new MenuEntry(R.string.account_info, 0));
        menuAdapter.add(new MenuEntry(R.string.my_info, R.drawable.sliding_menu_myinfo, -1, SelfActivity.class, null, 1));
        menuAdapter.add(new MenuEntry(R.string.analytics_center, R.drawable.sliding_menu_analytics, -1, AnalyticsCenterActivity.class, null, 1));
        menuAdapter.add(new MenuEntry(R.string.setup, R.drawable.sliding_menu_setting, -1, SettingActivity.class, null, 1));
        menuAdapter.add(new MenuEntry(R.string.share, R.drawable.sliding_menu_share, -1, null, null, 1));
        menuAdapter.add(new MenuEntry(R.string.feedback, R.drawable.sliding_menu_feedback, -1, FeedbackActivity.class, null, 1));
        setListAdapter(menuAdapter);
        // State 2 marks a signed-in user. A header click then opens SelfActivity instead of
        // calling the click listener.
        if (UserSession.getInstance().getUser() != null) {
            updateAccountState(2);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LOG.debug("onResume. [{}]", getClass().getSimpleName());
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        LOG.debug("onPause. [{}]", getClass().getSimpleName());
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 15 is the one passed to SelfActivity.startForResult in onListItemClick. A
        // successful return redraws the header with fresh account data and figures.
        if (requestCode == 15 && resultCode == Activity.RESULT_OK) {
            refreshMenu();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        MenuEntry entry = menuAdapter.getItem(position);

        // Rows are told apart by comparing their titles with string resources. Any row without its
        // own branch here falls through to entry.launch().
        if (entry.title.equals(getText(R.string.account_info))) {
            if (entry.state == 2) {
                SelfActivity.startForResult(this, 15);
            } else {
                if (clickListener != null) {
                    clickListener.onItemClick(position);
                }
            }
        } else if (entry.title.equals(getText(R.string.my_info))) {
            if (UserSession.getInstance().getUser() == null) {
                ToastUtils.showToast(getActivity(), "您尚未登录，请先登录", Toast.LENGTH_SHORT);
            } else {
                SelfActivity.startForResult(this, 15);                
            }
        } else if (entry.title.equals(getText(R.string.setup))) {
            // This starts SettingActivity with request code 5, which onActivityResult does not act
            // on.
            SettingActivity.launch(this, 5);
        } else if (entry.title.equals(getText(R.string.share))) {
            shareApp();
        } else {
            entry.launch();
        }
    }

    /**
     * Changes only the header row's state, then rebinds the rows so the LoginStatusView and
     * isEnabled pick up the new state.
     */
    public void updateAccountState(int state) {
        MenuEntry entry = menuAdapter.getItem(0);
        entry.state = state;
        menuAdapter.notifyDataSetChanged();
    }

    public void refreshMenu() {
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the header's avatar loader from the application's image cache, shows the given
     * drawable while loading, and turns off the fade-in.
     */
    protected DataManager createAvatarWorker(int defaultDrawableID) {
        DataManager worker = DataManager.create(getActivity());
        worker.setImageCache(getImageCache());
        worker.setLoadingImage(defaultDrawableID);
        worker.setFadeIn(false);
        return worker;
    }

    protected ImageCache getImageCache() {
        // This needs the fragment to be attached, because getActivity() is dereferenced here.
        OrderApplication application = (OrderApplication) getActivity().getApplication();
        return application != null ? application.getImageCache() : null;
    }
    
    private void shareApp() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "发现一款微商小鲜肉，立马小微变大微，不信你试试：www.orderapp.example");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(shareIntent, "分享"));
    }

    /**
     * 获取库存金额
     */
    private float getStockValue() {
        // Sums price times count over the products that are not deleted. For example, a price of
        // 2.5 with a count of 4 adds 10. A null list gives 0.
        float stockValue = 0;
        ProductDao productDao = new ProductDao(getActivity());

        List<Product> products = productDao.listNotDeleted();
        if (products != null) {
            for (Product product : products) {
                stockValue += product.price * product.count;
            }
        }

        return stockValue;
    }

    /**
     * 今日总销售额
     */
    public float getTotalSales() {
        Calendar curCalendar = Calendar.getInstance();
        // Integer division drops the milliseconds, so a clock reading of 1234567 ms becomes
        // 1234000.
        long end = curCalendar.getTimeInMillis() / 1000 * 1000;
        curCalendar.set(Calendar.HOUR_OF_DAY, 0);
        curCalendar.set(Calendar.MINUTE, 0);
        curCalendar.set(Calendar.SECOND, 0);
        // This is midnight of the current day. MILLISECOND is never reset on the calendar, so the
        // same division clears it.
        long start = curCalendar.getTimeInMillis() / 1000 * 1000;
        return getSales(getActivity(), start, end);
    }

    /**
     * Sales of the orders that listByTypeInPeriod(2, ...) gives for the period (types other than
     * 2): each order's products at their prices, plus its postage. The analytics center's days
     * use it too.
     */
    public static float getSales(Context context, long start, long end) {
        float totalSalesValue = 0f;
        OrderDao orderDao = new OrderDao(context);
        OrderProductDao orderProductDao = new OrderProductDao(context);
        ProductDao productDao = new ProductDao(context);
        List<Order> orders = orderDao.listByTypeInPeriod(2, start, end);
        if (orders != null) {
            for (Order order : orders) {
                float totalPriceOfProducts = 0;
                List<OrderProduct> orderProducts = orderProductDao.listByOrderId(order.uid);
                for (OrderProduct orderProduct : orderProducts) {
                    Product product = productDao.findByUid(orderProduct.productId);
                    // The price comes from the product's current record, looked up by id for each
                    // order line.
                    totalPriceOfProducts += product.price * orderProduct.count;
                }
                // For example, 2 units at 3 plus a postage of 5 adds 11 to the total.
                totalSalesValue = totalSalesValue + totalPriceOfProducts + order.postage;
            }
        }
        return totalSalesValue;
    }

    public void setClickListener(MenuClickListener listener) {
        clickListener = listener;
    }
}
