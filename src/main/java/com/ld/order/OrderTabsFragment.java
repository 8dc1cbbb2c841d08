/*
 * Builds the tabbed root screen. After the activity is created, it finds the pager and the
 * indicator in the inflated layout, fills the adapter with four tabs and binds the indicator to
 * the pager. Page selections reach the indicator's listener and are passed on to the single
 * listener set through setOnPageSelectedListener, which MainActivity uses to switch its sliding
 * menu on and off. OrderTabAdapter keeps a list of TabEntry records and builds each tab's fragment
 * on its first request.
 */
package com.ld.order;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ld.order.customer.CustomerListFragment;
import com.ld.order.log.Logger;
import com.ld.order.neworder.OrderNewFragment;
import com.ld.order.product.ProductFragment;
import com.ld.order.queryorder.QueryOrderFragment;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

/**
 * Fragment class which support sub-tabs. It's the root of all sub tabs.
 */
public class OrderTabsFragment extends BaseFragment {

    private static final Logger logger = Logger.forClass(OrderTabsFragment.class);

    private ViewPager viewPager;

    private TabPageIndicator tabIndicator;

    private OrderTabAdapter tabAdapter;

    /**
     * May be null, in which case page selections are ignored.
     */
    private OnPageSelectedListener pageListener;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if (pageListener != null) {
                pageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Does not call super, so BaseFragment's onCreateView debug log is skipped for this class.
        return inflater.inflate(R.layout.fragment_content, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup waits until here because findView reads getView(), which is only set after
        // onCreateView has returned.
        setupTabs();
    }

    private void setupTabs() {
        viewPager = findView(R.id.pager);
        // With four tabs, a limit of 3 keeps every page within range of any other. Example: on
        // page 0, pages 1 to 3 all stay alive.
        viewPager.setOffscreenPageLimit(3);
        tabAdapter = new OrderTabAdapter(getActivity());
        viewPager.setAdapter(tabAdapter);

        tabIndicator = findView(R.id.indicator);

        tabAdapter.addTab(getString(R.string.order_new), OrderNewFragment.class, null);
        tabAdapter.addTab(getString(R.string.order_query), QueryOrderFragment.class, null);
        tabAdapter.addTab(getString(R.string.customer_manage), CustomerListFragment.class, null);
        tabAdapter.addTab(getString(R.string.product_manage), ProductFragment.class, null);

        // Bound after the tabs are added, so the indicator sees all four titles; it starts on page
        // 0.
        tabIndicator.setViewPager(viewPager, 0);
        // Set on the indicator rather than the pager, because setViewPager makes the indicator the
        // pager's page change listener, and the indicator forwards events to this one.
        tabIndicator.setOnPageChangeListener(pageChangeListener);
    }

    /**
     * You can use this listener to handle page selected event.
     *
     * @param listener The listener
     */
    public void setOnPageSelectedListener(OnPageSelectedListener listener) {
        this.pageListener = listener;
    }

    public static class OrderTabAdapter extends FragmentStatePagerAdapter {

        private final Context context;

        private final ArrayList<TabEntry> tabs = new ArrayList<TabEntry>();

        public OrderTabAdapter(FragmentActivity activity) {
            // Uses the activity's fragment manager, not a child manager of this fragment.
            super(activity.getSupportFragmentManager());

            context = activity;
        }

        public void addTab(String tabTitle, Class<?> tabClass, Bundle tabArgs) {
            TabEntry entry = new TabEntry(tabClass, tabArgs, tabTitle);
            tabs.add(entry);

            // Updates the pager's count after each add; setup triggers it four times.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Fragment getItem(int pos) {
            // A position outside the list throws from ArrayList.get.
            TabEntry entry = tabs.get(pos);
            // Lazy initiate this tab
            if (entry.fragment == null) {
                // Created once from the class name and arguments; later calls return the same
                // instance.
                entry.fragment = Fragment.instantiate(context, entry.tabClass.getName(), entry.arguments);
            }

            return entry.fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).title;
        }

        static final class TabEntry {

            private final Class<?> tabClass;

            private final Bundle arguments;

            /**
             * Null until getItem first builds this tab.
             */
            private Fragment fragment;

            private String title;

            TabEntry(Class<?> cls, Bundle args, String title) {
                tabClass = cls;
                arguments = args;

                this.title = title;
            }

        }

    }

    public interface OnPageSelectedListener {

        public void onPageSelected(int page);

    }

}
