/*
 * Data access for products. save picks update or insert and marks edited products as not uploaded.
 * The lookups by id, uid or name fall back to a fresh Product holding the lookup key. The list
 * methods filter on the del and upload flags.
 */
package com.ld.order.db;

import android.content.Context;

import java.util.List;

public class ProductDao extends BaseDao<Product> {
    public ProductDao(Context context) {
        super(context, Product.class);
    }

    public long save(Product product) {
        long productId = 0;
        if (!product.isNewRecord()) {
            // Setting upload to 0 makes the edited product show up again in listNotUploaded.
            product.upload = 0;
            update(product);
            productId = product.id;
        } else {
            // New products return the result of insert, and updated ones keep their current id.
            productId = insert(product);
        }
        return productId;

    }

    public long deleteByUid(String uid) {
        // Deletes the rows with this uid outright instead of setting del, and returns the affected
        // count.
        return deleteByColumn("uid", uid);
    }

    public Product getOrCreateByName(String name) {
        Product product = findByName(name);
        if (product == null) {
            product = new Product();
            // A new product has only its name set, and it is not saved until save is called.
            product.name = name;
        }
        return product;
    }

    public Product getByIdOrNew(long id) {
        Product product = findById(id);
        if (product == null) {
            product = new Product();
        }
        return product;
    }

    public Product getOrCreateByUid(String uid) {
        Product product = findByUid(uid);
        if (product == null) {
            product = new Product();
            product.uid = uid;
        }
        return product;
    }

    public boolean existsByName(String name) {
        return findByName(name) != null;
    }

    public Product findByName(String name) {
        return findByColumn("name", name);
    }

    public Product findByUid(String uid) {
        return findByColumn("uid", uid);
    }

    public List<Product> listNotDeleted() {
        // Products whose del flag is 0.
        return query("del=?", new String[] { String.valueOf(0) }, null, null, null);
    }

    public List<Product> listNotUploaded() {
        // There is no del filter here, so products marked deleted but not yet uploaded are
        // included.
        return query("upload=?", new String[] { String.valueOf(0) }, null, null, null);
    }
}
