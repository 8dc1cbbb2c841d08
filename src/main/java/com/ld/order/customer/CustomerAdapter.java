/*
 * Supplies one row per customer: the name plus four buttons. Two buttons open other installed apps
 * chosen by fixed package name, one opens the dialer with the customer's phone, and one opens the
 * customer editor. The adapter keeps its own list, which setCustomers refills and removeCustomer
 * shrinks. getView stores the row's Customer in each button's tag, so the four listeners, each
 * created once per adapter, can tell which customer was tapped. openApp searches the launcher
 * activities for a package and hands the match to launchApp.
 */
package com.ld.order.customer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ld.order.R;
import com.ld.order.data.model.Customer;
import com.ld.order.log.Logger;
import com.ld.order.widget.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomerAdapter extends BaseAdapter {
    private static final Logger logger = Logger.forClass(CustomerAdapter.class);

    private LayoutInflater inflater;
    /**
     * The adapter's own list: setCustomers copies the given elements into it, so later changes to
     * the caller's list do not reach the adapter.
     */
    private List<Customer> customers;
    /**
     * Supplies the context for the inflater, toasts and package manager, and launches activities
     * so that editor results come back to this fragment.
     */
    private Fragment fragment;

    public CustomerAdapter(Fragment fragment) {
        this.fragment = fragment;
        inflater = LayoutInflater.from(fragment.getActivity());
        customers = new ArrayList<Customer>();
    }

    /**
     * A null argument just empties the list; notifyDataSetChanged runs in both cases so an
     * attached ListView redraws.
     */
    public void setCustomers(List<Customer> customers) {
        this.customers.clear();
        if (customers != null) {
            this.customers.addAll(customers);
        }
        notifyDataSetChanged();
    }

    /**
     * Matching goes through Customer.equals; a customer not in the list leaves it unchanged and
     * causes no redraw.
     */
    public void removeCustomer(Customer customer){
        if(customers.contains(customer)){
            customers.remove(customer);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return customers.size();
    }

    @Override
    public Object getItem(int position) {
        return getCustomer(position);
    }

    public Customer getCustomer(int position) {
        return customers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Only a newly inflated row looks up its child views and sets listeners; recycled rows
        // take the cached holder from the view tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.customer_item, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_customer_name);
            holder.weixinButton = (ImageButton) convertView.findViewById(R.id.ib_weixin);
            holder.qqButton = (ImageButton) convertView.findViewById(R.id.ib_qq);
            holder.phoneButton = (ImageButton) convertView.findViewById(R.id.ib_phone);
            holder.editButton = (ImageButton) convertView.findViewById(R.id.ib_edit);
            holder.weixinButton.setOnClickListener(weixinClickListener);
            holder.qqButton.setOnClickListener(qqClickListener);
            holder.phoneButton.setOnClickListener(phoneClickListener);
            holder.editButton.setOnClickListener(editClickListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Customer customer = getCustomer(position);
        // Tags are reset on every bind because a recycled row may have shown another customer, and
        // the listeners read the tag only at click time.
        if (customer != null) {
            holder.weixinButton.setTag(customer);
            holder.qqButton.setTag(customer);
            holder.phoneButton.setTag(customer);
            holder.editButton.setTag(customer);
            holder.nameView.setText(customer.name);
        }
        return convertView;
    }

    private View.OnClickListener weixinClickListener = new View.OnClickListener() {
        // Ignores the tapped row's customer and only tries to open the fixed package, showing a
        // short toast when openApp finds no match.
        @Override
        public void onClick(View view) {
            if (!openApp("com.tencent.mm")) {
                ToastUtils.showToast(fragment.getActivity(), "打开失败", Toast.LENGTH_SHORT);
            }

        }
    };

    private View.OnClickListener qqClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!openApp("com.tencent.mobileqq")) {
                ToastUtils.showToast(fragment.getActivity(), "打开失败", Toast.LENGTH_SHORT);
            }
        }
    };

    /**
     * Starts the named activity explicitly as a launcher entry in a new task, the same way tapping
     * the app's icon would.
     */
    private void launchApp(String appPackageName, String mainActName) {
        Intent intent = new Intent();
        ComponentName cn = new ComponentName(appPackageName, mainActName);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(cn);
        fragment.startActivity(intent);
    }

    // Launches the first launcher activity of the given package, if installed
    private boolean openApp(String appPackageName) {
        // Stays false when no launcher activity belongs to the package; the click listeners turn
        // that into a toast.
        boolean found = false;
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Lists every launcher activity on the device, then filters by package; the first match is
        // launched and the loop stops.
        List<ResolveInfo> infos = fragment.getActivity().getPackageManager()
                .queryIntentActivities(intent, 0);
        for (ResolveInfo info : infos) {
            ActivityInfo actInfo = info.activityInfo;
            String pack = actInfo.packageName;
            String main = actInfo.name;
            // Example: for appPackageName "a.b", an entry whose packageName is "a.b" launches its
            // own activity name, while entries with empty package names are skipped.
            if (!TextUtils.isEmpty(pack) && pack.equals(appPackageName)) {
                launchApp(pack, main);
                found = true;
                break;
            }
        }

        return found;
    }

    private View.OnClickListener phoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The customer comes from the tag set in getView; ACTION_DIAL only opens the dialer
            // with the number filled in and does not place the call.
            Customer customer = (Customer) view.getTag();
            Intent toCall = new Intent(Intent.ACTION_DIAL,
                    Uri.parse("tel:" + customer.phone));
            fragment.startActivity(toCall);
        }
    };

    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The editor is opened for a result on the adapter's fragment, so that fragment's
            // onActivityResult receives what the editor returns.
            Customer customer = (Customer) view.getTag();
            EditCustomerActivity.start(fragment, customer);
        }
    };

    /**
     * Caches a row's child views; getView stores it as the row view's tag.
     */
    static final class ViewHolder {
        TextView nameView;
        ImageButton weixinButton;
        ImageButton qqButton;
        ImageButton phoneButton;
        ImageButton editButton;
    }
}
