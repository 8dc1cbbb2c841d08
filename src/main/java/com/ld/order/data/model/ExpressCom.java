/*
 * Serializable name and value pair that ExpressComList and ExpressComInfo hold.
 */
package com.ld.order.data.model;

import java.io.Serializable;

public class ExpressCom implements Serializable {

	private static final long serialVersionUID = -1734957017011073446L;

	public String name;
	
	public String value;
	
}
