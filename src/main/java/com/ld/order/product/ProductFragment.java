/*
 * Manages the product list on this screen. bindViews wires up the add form, and loadProducts
 * inflates one row per product from productDao and sums price times count into the total. Every
 * change goes through refreshList, which clears the rows before reloading: adding, editing,
 * deleting, an update through onDataUpdated, or an activity result of 4. Each row carries its
 * Product as the view tag, which the long-click delete handler reads back. The count and price
 * watchers keep the sum field in step with the two inputs, and the edit dialog repeats that
 * pairing with its own fields.
 */
package com.ld.order.product;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ld.order.R;
import com.ld.order.SyncBaseFragment;
import com.ld.order.db.OrderProductDao;
import com.ld.order.db.Product;
import com.ld.order.db.ProductDao;
import com.ld.order.log.Logger;
import com.ld.order.util.CommonUtils;

import java.util.List;

/**
 * Product management screen: lists the products returned by productDao.listNotDeleted, lets the user
 * add, edit and delete them, and shows the grand total of price times count.
 */
public class ProductFragment extends SyncBaseFragment {
    private static final Logger LOG = Logger.forClass(ProductFragment.class);
    private ProductDao productDao;
    private ScrollView scrollView;
    private LayoutInflater inflater;
    private LinearLayout emptyLayout;
    private ImageButton addButton;


    private LinearLayout productList;
    private EditText nameInput, countInput, priceInput, sumInput;
    private TextView totalText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because addProductView and showEditDialog inflate rows and dialog
        // content outside onCreateView, where no inflater parameter is at hand.
        inflater = LayoutInflater.from(getActivity());
        productDao = new ProductDao(getActivity());
        // Paired with unregisterUpdateReceiver in onDestroy, so the receiver lives exactly as
        // long as this object.
        registerUpdateReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product_manage, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // bindViews must run before loadProducts, which writes into productList, scrollView,
        // emptyLayout and totalText. Both need the view returned by onCreateView, so they run here
        // rather than in onCreate.
        bindViews();
        loadProducts();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterUpdateReceiver();
    }

    @Override
    protected void onDataUpdated() {
        refreshList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 4 reloads the list. Any other code, including a cancelled result,
        // leaves the rows as they are.
        if (resultCode == 4) {
            refreshList();
        }
    }

    private void bindViews() {
        scrollView = findView(R.id.scrollview);
        emptyLayout = findView(R.id.layout_empty_view);
        // This link only switches visibility to the list area. Products are added through
        // addButton.
        findView(R.id.tv_add_product).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProductList();
            }
        });
        productList = findView(R.id.layout_products);
        nameInput = findView(R.id.et_product_name);
        countInput = findView(R.id.et_count);
        // Both inputs get a watcher, so the sum field updates whichever of count or price is typed
        // last.
        countInput.addTextChangedListener(countWatcher);
        priceInput = findView(R.id.et_price);
        priceInput.addTextChangedListener(priceWatcher);
        sumInput = findView(R.id.et_sum);
        addButton = findView(R.id.ib_add);
        addButton.setOnClickListener(addClickListener);
        totalText = findView(R.id.tv_total_sum);
    }

    private void showProductList() {
        scrollView.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
    }

    /**
     * Only appends rows and sets the total, so callers must clear productList first (refreshList
     * does) or rows are duplicated. A null or empty list shows the empty layout again and sets the
     * total to zero.
     */
    private void loadProducts() {
        List<Product> products = productDao.listNotDeleted();
        float sumPrice = 0;
        if(products != null && products.size() > 0) {
            for (final Product product : products) {
                addProductView(product);
                // The clamp runs after addProductView, so the row shows the stored count while the
                // total counts a negative as 0. For example, price 5 with count -2 adds 0, not
                // -10. The changed count is not saved here.
                if(product.count < 0) {
                    product.count = 0;
                }
                sumPrice += product.price * product.count;
            }
            showProductList();
        } else {
            scrollView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
        // Example: rows of 3 at 3.5 and 1 at 4.0 give a float total of 14.5, printed with
        // String.valueOf.
        totalText.setText(String.format("总计：￥%s", String.valueOf(sumPrice)));
    }

    private void addProductView(final Product product) {
        // Inflated with no parent, so the item root's layout params are ignored when
        // productList.addView attaches it.
        View productItem = inflater.inflate(R.layout.product_manage_item, null);
        // The tag is how longClickListener finds which Product a long-pressed row belongs to.
        productItem.setTag(product);
        productItem.setOnLongClickListener(longClickListener);
        TextView nameText = (TextView) productItem.findViewById(R.id.tv_product_name);
        TextView countText = (TextView) productItem.findViewById(R.id.tv_count);
        TextView priceText = (TextView) productItem.findViewById(R.id.tv_price);
        TextView sumText = (TextView) productItem.findViewById(R.id.tv_sum);
        ImageButton editButton = (ImageButton) productItem.findViewById(R.id.ib_edit);
        // The edit button captures this Product instance. showEditDialog takes its id, name, count
        // and price from it.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditDialog(product);
            }
        });
        nameText.setText(product.name);
        countText.setText(String.valueOf(product.count));
        priceText.setText(String.valueOf(product.price));
        // The row sum is computed here, not stored. For example, price 2.5 with count 4 shows
        // 10.0.
        sumText.setText(String.valueOf(product.price * product.count));
        productList.addView(productItem);
    }

    //添加产品
    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // An empty name stops here with a toast. When saveNewProduct returns false, the name
            // belongs to a product that is not deleted, and the form keeps its text for
            // correction.
            if(validateName()) {
                if(saveNewProduct()) {
                    refreshList();
                    // The inputs are cleared only after a successful save, and clearInputs moves
                    // focus back to the name field.
                    clearInputs();
                } else {
                    showToast("产品名称重复，请重新输入", Toast.LENGTH_SHORT);
                }
            }
        }
    };

    // 验证产品名称
    private boolean validateName() {
        // Because of the trim, a name of only spaces counts as empty and is refused.
        boolean isValid = false;
        // 产品名称不能为空
        String strName = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(strName)) {
            showToast("请输入产品名称", Toast.LENGTH_SHORT);
        } else {
            isValid = true;
        }
        return isValid;
    }

    //保存到数据库
    private boolean saveNewProduct() {
        String strName = nameInput.getText().toString().trim();
        String strCount = countInput.getText().toString().trim();
        String strPrice = priceInput.getText().toString().trim();

        // The returned product is checked with isNewRecord and del below to decide between
        // refusing and saving.
        Product product = productDao.getOrCreateByName(strName);
        // A listed product of that name is refused; a deleted one is added again.
        if (!product.isNewRecord() && product.del == 0) {
            return false;
        }
        // An empty count or price is stored as 0. Setting del to 0 clears any earlier deleted mark
        // on a reused row.
        product.count = !TextUtils.isEmpty(strCount) ? Integer.parseInt(strCount) : 0;
        product.price = !TextUtils.isEmpty(strPrice) ? CommonUtils.toFloat(strPrice) : 0;
        product.del = 0;
        productDao.save(product);
        return true;
    }

    private void refreshList() {
        productList.removeAllViews();
        loadProducts();
    }

    private void clearInputs() {
        nameInput.setText("");
        nameInput.requestFocus();
        countInput.setText("");
        priceInput.setText("");
        sumInput.setText("");
    }

    // 删除产品
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            final Product product = (Product) view.getTag();
            confirmDelete(product);
            // Returning true consumes the long press, so no ordinary click is delivered after it.
            return true;
        }
    };

    private void confirmDelete(final Product product) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("删除").setMessage("是否删除该产品？")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // del ends as 1 if orderProductDao.existsByProductId returns true for this uid,
                        // otherwise 2. The product is saved either way and the list is rebuilt.
                        product.del = 1;
                        OrderProductDao orderProductDao = new OrderProductDao(getActivity());
                        boolean had = orderProductDao.existsByProductId(product.uid);
                        if(!had) {
                            product.del = 2;
                        }
                        productDao.save(product);
                        refreshList();
                    }
                }).show();
    }

    private TextWatcher countWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // Empty text counts as 0. The sum is written only when both count and price are
            // non-zero, so clearing either field leaves the previous sum in place. For example,
            // count 3 with price 2.5 sets 7.5.
            String count = charSequence.toString().trim();
            int nCount = 0;
            if (!TextUtils.isEmpty(count)) {
                nCount = Integer.parseInt(count);
            }
            // This watcher only sees the count text, so the price is read from priceInput at the
            // moment of the change.
            String price = priceInput.getText().toString().trim();
            float fPrice = 0;
            if (!TextUtils.isEmpty(price)) {
                fPrice = CommonUtils.toFloat(price);
            }
            if (nCount != 0 && fPrice != 0) {
                sumInput.setText(String.valueOf(nCount * fPrice));
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {}
    };

    private TextWatcher priceWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // Mirrors countWatcher with the roles swapped. For example, price 4 typed after count
            // 2 sets 8.0.
            String price = charSequence.toString().trim();
            float fPrice = 0;
            if (!TextUtils.isEmpty(price)) {
                fPrice = CommonUtils.toFloat(price);
            }
            String count = countInput.getText().toString().trim();
            int nCount = 0;
            if (!TextUtils.isEmpty(count)) {
                nCount = Integer.parseInt(count);
            }
            if (nCount != 0 && fPrice != 0) {
                sumInput.setText(String.valueOf(fPrice * nCount));
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {}
    };

    private void showEditDialog(final Product product) {
        View contentView = inflater.inflate(R.layout.dialog_edit_product, null);
        final EditText nameEdt = (EditText) contentView.findViewById(R.id.et_product_name);
        final EditText countEdt = (EditText) contentView.findViewById(R.id.et_count);
        final EditText priceEdt = (EditText) contentView.findViewById(R.id.et_price);
        final EditText sumEdt = (EditText) contentView.findViewById(R.id.et_sum);
        nameEdt.setText(product.name);
        countEdt.setText(String.valueOf(product.count));
        // The cursor goes to the end of the prefilled name, ready for editing.
        nameEdt.setSelection(product.name.length());
        priceEdt.setText(String.valueOf(product.price));
        // The initial sum is filled in here because the watchers are added below, after these
        // setText calls, and so do not fire for them.
        sumEdt.setText(String.valueOf(product.price * product.count));
        // Same pairing as countWatcher and priceWatcher, but the count is parsed with
        // CommonUtils.toInt and the result goes to the dialog's own sum field.
        countEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                String count = charSequence.toString().trim();
                int nCount = 0;
                if (!TextUtils.isEmpty(count)) {
                    nCount = CommonUtils.toInt(count);
                }
                String price = priceEdt.getText().toString().trim();
                float fPrice = 0;
                if (!TextUtils.isEmpty(price)) {
                    fPrice = CommonUtils.toFloat(price);
                }
                if (nCount != 0 && fPrice != 0) {
                    sumEdt.setText(String.valueOf(nCount * fPrice));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
        priceEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                String price = charSequence.toString().trim();
                float fPrice = 0;
                if (!TextUtils.isEmpty(price)) {
                    fPrice = CommonUtils.toFloat(price);
                }
                String count = countEdt.getText().toString().trim();
                int nCount = 0;
                if (!TextUtils.isEmpty(count)) {
                    nCount = CommonUtils.toInt(count);
                }
                if (nCount != 0 && fPrice != 0) {
                    sumEdt.setText(String.valueOf(fPrice * nCount));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("编辑").setView(contentView)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        String name = nameEdt.getText().toString().trim();
                        String count = countEdt.getText().toString().trim();
                        String p = priceEdt.getText().toString().trim();
                        // A blank name makes Save do nothing except close the dialog, as
                        // AlertDialog buttons dismiss it.
                        if(!TextUtils.isEmpty(name)) {
                            // The duplicate check is skipped when the name is unchanged, so a
                            // product can be saved under its own name.
                            if(!name.equals(product.name) && productDao.existsByName(name)) {
                                showToast("产品名称重复，请重新输入", Toast.LENGTH_SHORT);
                            } else {
                                // Loads the row again by id instead of writing into the captured
                                // product, then overwrites name, count and price. A blank count or
                                // price is saved as 0.
                                Product newProduct = productDao.getByIdOrNew(product.id);
                                newProduct.name = name;
                                newProduct.count = !TextUtils.isEmpty(count) ? CommonUtils.toInt(count) : 0;
                                newProduct.price = !TextUtils.isEmpty(p) ? CommonUtils.toFloat(p) : 0;
                                productDao.save(newProduct);
                                refreshList();
                            }
                        }
                    }
                })
                .show();
    }
}
