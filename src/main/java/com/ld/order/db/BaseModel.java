/*
 * Base type for persisted models. It declares annotated columns for an auto-increment id and for
 * creation and update timestamps, derives a table name from a class name, and compares models by
 * id. A model that has not been saved has id -1.
 */
package com.ld.order.db;

import java.util.Locale;

public abstract class BaseModel {
    @Column(name = "_id", type = Column.ColumnType.INTEGER, primaryKey = true, autoIncrement = true)
    public long id;

    @Column(name = "created_at", type = Column.ColumnType.INTEGER, nullable = false)
    public long createdAt;

    @Column(name = "updated_at", type = Column.ColumnType.INTEGER, nullable = false)
    public long updatedAt;

    public BaseModel() {
        id = -1;
    }

    public static String getTableName(Class<?> clazz) {
        String body = clazz.getSimpleName();
        // An underscore goes between a lowercase and an uppercase letter, or before an
        // uppercase-then-lowercase pair, so "OrderProduct" becomes "Order_Product" and then
        // "order_products".
        String tableName = body.replaceAll("(?:(?<=[a-z])(?=[A-Z]))|(?:(?<=\\w)(?=[A-Z][a-z]))", "_");
        return tableName.toLowerCase(Locale.US) + "s";
    }

    public boolean isNewRecord() {
        return id == -1;
    }

    @Override
    public boolean equals(Object object) {
        // Only ids are compared, so any two unsaved models (both -1) are equal. The argument must
        // be a BaseModel or null.
        BaseModel model = (BaseModel) object;
        return model != null && model.id == this.id;
    }
}
