/*
 * Base for synced tables: deletion and upload flags as integer columns and a uid set by
 * CommonUtils.createRequestId for each new instance.
 */
package com.ld.order.db;

import com.ld.order.db.Column.ColumnType;
import com.ld.order.util.CommonUtils;

public abstract class DTable extends BaseModel {

	// 删除标志
	@Column(type = ColumnType.INTEGER)
	public int del;

	// 上传标志
	@Column(type = ColumnType.INTEGER)
	public int upload;

	@Column(type = ColumnType.TEXT, name = "uid", nullable = false)
	public String uid = CommonUtils.createRequestId();

}
