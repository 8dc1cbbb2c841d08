/*
 * Serializable base for the data-model classes, carrying a deletion flag and a uid string.
 */
package com.ld.order.data.model;

import java.io.Serializable;

public class Model implements Serializable {

	private static final long serialVersionUID = 6966239333486162558L;

	// 删除标志
	public int del;

	// uid
	public String uid;
	
}
