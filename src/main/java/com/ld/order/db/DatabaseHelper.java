/*
 * Single shared SQLite helper for order.db. init registers the five table classes and only then
 * builds the instance, whose constructor opens the writable database at once and so triggers
 * onCreate or onUpgrade against that registry. Both callbacks issue CREATE TABLE IF NOT EXISTS for
 * each registered class, with columns taken from its @Column fields. release clears the registry
 * and closes the database; getInstance returns null before init and after release.
 */
package com.ld.order.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ld.order.log.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final Logger logger =
			Logger.forClass(DatabaseHelper.class);

	private static final String DB_NAME = "order.db";
	private static final int VERSION = 1;

	private static List<Class<? extends BaseModel>> registeredClasses
		= new ArrayList<Class<? extends BaseModel>>();

	private static DatabaseHelper instance = null;

	private SQLiteDatabase database = null;
	
	private DatabaseHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
		database = getWritableDatabase();

		logger.info("construction. database.version={}", VERSION);
	}

	public static void init(Context context) {
		// The assert only fires with assertions enabled; otherwise a repeat call replaces the
		// instance.
		assert(instance == null);

		logger.info("init.");

		registerClass(Customer.class);
		registerClass(Product.class);
		registerClass(OrderProduct.class);
		registerClass(Order.class);
		registerClass(PayInfo.class);

		instance = new DatabaseHelper(context);
	}

	public static void release() {
		logger.info("fini.");

		if (registeredClasses.size() > 0) {
			registeredClasses.clear();
		}

		// Calling release without init fails here on the null instance.
		instance.close();
		instance = null;
	}

	public static DatabaseHelper getInstance() {
		return instance;
	}

	@Override
	public void close() {
		database.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		logger.debug("onCreate.");

		createAllTables(db);
	}

	/**
	 * Upgrading only adds missing tables; existing ones keep their columns because IF NOT EXISTS
	 * skips them.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		logger.info("onUpgrade. {} => {}", oldVersion, newVersion);

		createAllTables(db);
	}

	private static void registerClass(Class<? extends BaseModel> cls) {
		logger.info("register {}.", cls.getName());
		// Duplicates are ignored so each table is created once per pass.
		if (!registeredClasses.contains(cls))
			registeredClasses.add(cls);
	}

	private void createTable(SQLiteDatabase db, Class<? extends BaseModel> cls) {
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE IF NOT EXISTS " + BaseModel.getTableName(cls)
				+ " ( ");

		Field[] fields = cls.getFields();
		if (fields != null && fields.length > 0) {
			for (int i =0 ; i < fields.length; i++) {
				Field field = fields[i];
				if (field != null) {
					Column column = field.getAnnotation(Column.class);
					if (column != null) {
						sql.append("`" + BaseDao.columnName(field, column) + "` "
								+ column.type().toString() + " ");
						if (!column.nullable()) {
							sql.append("NOT NULL ");
						}
						if (column.primaryKey()) {
							sql.append("PRIMARY KEY ");
						}
						if (column.autoIncrement()) {
							sql.append("autoincrement");
						}
						sql.append(",");
					}
				}
			}
		}
		// 去掉最后一个逗号
		sql.deleteCharAt(sql.length() - 1);
		sql.append(" )");

		String strSql = sql.toString();
		logger.info("create table. sql={}", strSql);
		db.execSQL(strSql);
	}

	private void createAllTables(SQLiteDatabase db) {
		for (Class<? extends BaseModel> cls : registeredClasses) {
			createTable(db, cls);
		}
	}

}
