/*
 * Serializable pairing of an ExpressCom with a string number.
 */
package com.ld.order.data.model;

import java.io.Serializable;

public class ExpressComInfo implements Serializable {

	private static final long serialVersionUID = -8142358291567254897L;

	public ExpressCom expressCom;
	
	public String no;
	
}
