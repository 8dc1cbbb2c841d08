/*
 * Runtime-retained field annotation that BaseDao and DatabaseHelper read to name, type and
 * constrain table columns; an empty name means the field's own name is used.
 */
package com.ld.order.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface Column {

	// The constant's name is written as the column's SQL type.
	enum ColumnType {INTEGER, REAL, TEXT, BLOB}
	
	String name() default "";
	
	ColumnType type() default ColumnType.TEXT;
	
	boolean nullable() default true;
	
	boolean primaryKey() default false;
	
	boolean autoIncrement() default false;
	
}
