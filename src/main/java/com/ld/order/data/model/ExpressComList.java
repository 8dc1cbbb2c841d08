/*
 * Wrapper whose express_coms field holds a list of ExpressCom entries.
 */
package com.ld.order.data.model;

import java.util.List;

public class ExpressComList {

	public List<ExpressCom> express_coms;
	
}
