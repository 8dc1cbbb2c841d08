/*
 * Generic table access for BaseModel subclasses, driven by reflection. The constructor resolves
 * the table name and collects the model's public @Column fields; insert and update turn those
 * fields into ContentValues and readEntity turns cursor columns back into fields, each by the
 * declared column type. Calls use DatabaseHelper's shared database unless a SQLiteDatabase is
 * passed in, so DatabaseHelper.init must run before a DAO is built.
 */
package com.ld.order.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ld.order.log.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaseDao<T extends BaseModel> {

	private static final Logger logger =
			Logger.forClass(BaseDao.class);

	// model class
	private Class<T> modelClass;
	private List<Field> fields = new ArrayList<Field>();
	private List<String> columnNames = new ArrayList<String>();

	// table name
	private String tableName;
	
	// database helper
	private DatabaseHelper helper;
	
	// 最大记录数，不大于0表示无限
	private int maxCount;
	
	/**
	 * maxCount caps the row count. Above 0, insert overwrites the oldest row once the table holds
	 * that many; -1 means no cap.
	 */
	public BaseDao(Context context, Class<T> cls, int maxCount) {
		modelClass = cls;
		tableName = BaseModel.getTableName(modelClass);
		this.maxCount = maxCount;
		// The shared helper is read once here, so a DAO built before DatabaseHelper.init keeps a
		// null helper.
		helper = DatabaseHelper.getInstance();
		initFields();
	}
	
	public BaseDao(Context context, Class<T> cls) {
		this(context, cls, -1);
	}

	public long insert(T model) {
		return insert(model, null);
	}
	
	/**
	 * Writes every annotated column but id after stamping createdAt and updatedAt with the same
	 * time; returns the new row id, or -1 on failure. A null db means the helper's writable
	 * database.
	 */
	public long insert(T model, SQLiteDatabase db) {
		long id = -1;
		
		if (db == null) {
			db = helper.getWritableDatabase();
		}
		
		// A capped table at or over its limit reuses its oldest row: that row's id goes onto
		// model, update rewrites it, and -1 is returned since no row is added. E.g. maxCount 3
		// with 3 rows replaces the row with the smallest updated_at.
		if (maxCount > 0) {
			if (count(db) >= maxCount) {
				// 记录已满，覆盖最旧的一条
				T oldModel = findOldest();
				model.id = oldModel.id;
				model.createdAt = now();
				update(model);
				
				return id;
			}
		}
		
		try {
			ContentValues values = new ContentValues();
			model.createdAt = now();
			model.updatedAt = model.createdAt;
			for (Field field : fields) {
				Column column = field.getAnnotation(Column.class);
				// The id field is left out so the database assigns the row id.
				if (column != null && !field.getName().equals("id")) {
					putValue(model, values, field, column);
				}
			}
			
			id = db.insert(tableName, null, values);
		} catch (IllegalAccessException e) {
			logger.warn(e);
		}
		
		return id;
	}
	
	/**
	 * Row with the smallest updated_at, or null for an empty table.
	 */
	public T findOldest() {
		T model = null;
		
		List<T> list = query(null, null, null, null, "`updated_at` ASC");
		if (!list.isEmpty()) {
			model = list.get(0);
		}
		
		return model;
	}
	
	public int count() {
		return count(null);
	}
	
	/**
	 * Counts by running a full select and reading the cursor's row count.
	 */
	public int count(SQLiteDatabase db) {
		if (db == null) {
			db = helper.getReadableDatabase();
		}
		Cursor cursor = db.query(tableName, null, null, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * The column name is backquoted and the value bound as an argument; returns the number of rows
	 * removed.
	 */
	public int deleteByColumn(String column, String value) {
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.delete(tableName, quoteName(column) + " = ?", new String[] { value });
	}

	public int delete(String whereClause, String[] whereArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.delete(tableName, whereClause, whereArgs);
	}

	/**
	 * Writes every annotated column into the row whose _id equals model.id, after setting
	 * updatedAt to now; returns rows changed, or 0 if reflection fails.
	 */
	public int update(T model) {
		int count = 0;
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			
			model.updatedAt = now();
			for (Field field : fields) {
				Column column = field.getAnnotation(Column.class);
				if (column != null) {
					putValue(model, values, field, column);
				}
			}
			count = db.update(tableName, values, "`_id` = ?", 
					new String[] { Long.toString(model.id) });
		} catch (IllegalAccessException e) {
			logger.warn(e);
		}
		return count;
	}

	public T findById(long id) {
		T model = null;

		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(tableName, null, "`_id` = ?", 
				new String[] { Long.toString(id) }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				model = readEntity(cursor);
			}
			cursor.close();
		}

		return model;
	}

	public List<T> findAll() {
		return query("", null, null, null, null);
	}

	public List<T> findAll(SQLiteDatabase db) {
		return query(db, "", null, null, null, null);
	}

	public T findFirst(String selection, String[] selectionArgs, String orderBy) {
		T model = null;

		List<T> list = query(selection, selectionArgs, null, null, orderBy);
		if (!list.isEmpty()) {
			model = list.get(0);
		}

		return model;
	}

	/**
	 * First row whose column equals value, or null; the overload below does the same on a given
	 * database.
	 */
	public T findByColumn(String column, String value) {
		T model = null;

		List<T> list = query(quoteName(column) + " = ?", new String[] { value },
				null, null, null);

		if (!list.isEmpty()) {
			model = list.get(0);
		}

		return model;
	}

	public T findByColumn(SQLiteDatabase db, String column, String value) {
		T model = null;

		List<T> list = query(db, quoteName(column) + " = ?",
				new String[] { value }, null, null, null);
		
		if (!list.isEmpty()) {
			model = list.get(0);
		}
		
		return model;
	}

	/**
	 * Runs on the helper's readable database and maps rows through readList; the result is null
	 * only if the cursor is null.
	 */
	public List<T> query(String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		List<T> list = null;

		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(tableName, null, selection, selectionArgs,
				groupBy, having, orderBy);
		if (cursor != null) {
			list = readList(cursor);
			cursor.close();
		}

		return list;
	}

	public List<T> query(SQLiteDatabase db, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		List<T> list = null;

		Cursor cursor = db.query(tableName, null, selection, selectionArgs,
				groupBy, having, orderBy);
		if (cursor != null) {
			list = readList(cursor);
			cursor.close();
		}

		return list;
	}

	/**
	 * Annotation name, or the field name when it is empty; DatabaseHelper builds tables by the
	 * same rule, so reads and writes hit the created columns.
	 */
	public static String columnName(Field field, Column column) {
		String name = column.name();
		if (TextUtils.isEmpty(name)) {
			name = field.getName();
		}
		return name;
	}

	/**
	 * Rows whose model could not be created are skipped.
	 */
	public List<T> readList(Cursor cursor) {
		List<T> list = new ArrayList<T>();
		while (cursor.moveToNext()) {
			T model = readEntity(cursor);
			if (model != null) {
				list.add(model);
			}
		}
		return list;
	}

	/**
	 * INTEGER comes back as Long, REAL as Float, TEXT as String; a column absent from the cursor
	 * or of type BLOB gives null.
	 */
	public Object readValue(Cursor cursor, Column column, String name) {
		Object value = null;
		int colIdx = cursor.getColumnIndex(name);
		if (colIdx != -1) {
			switch (column.type()) {
			case INTEGER:
				value = cursor.getLong(colIdx);
				break;
			case REAL:
				value = cursor.getFloat(colIdx);
				break;
			case TEXT:
				value = cursor.getString(colIdx);
				break;
			default:
				break;
			}
		}

		return value;
	}

	/**
	 * Builds the model through its no-arg constructor and copies each annotated column into its
	 * field; a null value leaves the field's default.
	 */
	public T readEntity(Cursor cursor) {
		T model = null;
		try {
			model = modelClass.newInstance();
		} catch (IllegalAccessException e) {
			logger.warn(e);
		} catch (InstantiationException e) {
			logger.warn(e);
		}

		for (Field field : fields) {
			Column column = field.getAnnotation(Column.class);
			if (column != null) {
				String name = columnName(field, column);
				try {
					Object value = readValue(cursor, column, name);
					if (value != null) {
						// A Long cannot be set into an int field by reflection, so it is narrowed
						// first; a stored 3 becomes int 3.
						if (field.getType().equals(int.class)) {
							field.set(model, ((Long) value).intValue());
						} else {
							field.set(model, value);
						}
					}
				} catch (IllegalArgumentException e) {
					logger.warn(e);
				} catch (IllegalAccessException e) {
					logger.warn(e);
				}
			}
		}

		return model;
	}

	/**
	 * getFields returns only public fields, inherited ones included.
	 */
	private void initFields() {
		for (Field field : modelClass.getFields()) {
			Column column = field.getAnnotation(Column.class);
			if (column != null) {
				fields.add(field);
				columnNames.add(columnName(field, column));
			}
		}
	}

	/**
	 * INTEGER stores an Integer or Long by the field's boxed type, REAL needs a float field, and
	 * TEXT stores String.valueOf, so a null String becomes the text null.
	 */
	private void putValue(T model, ContentValues values, Field field, Column column)
			throws IllegalAccessException {
		String name = quoteName(columnName(field, column));
		switch (column.type()) {
		case INTEGER:
			Object value = field.get(model);
			if (value instanceof Integer) {
				values.put(name, (Integer)value);
			} else {
				values.put(name, (Long)value);
			}
			break;
		case REAL:
			values.put(name, (Float) field.get(model));
			break;
		case TEXT:
			values.put(name, String.valueOf(field.get(model)));
			break;
		default:
			break;
		}
	}
	
	private String quoteName(String name) {
		return "`" + name + "`";
	}
	
	private long now() {
		Date date = new Date();
		return date.getTime();
	}

}
