/*
 * Holds an ExpressCom together with the sort letter used to group it, through plain getters and
 * setters that check neither value.
 */
package com.ld.order.data.model;

public class SortModel {
	
	//显示的数据
	private ExpressCom expressCom;
	//显示数据拼音的首字母
	private String sortLetter;
	
	public ExpressCom getExpressCom() {
		return expressCom;
	}
	public void setExpressCom(ExpressCom expressCom) {
		this.expressCom = expressCom;
	}
	/**
	 * 获取拼音的主键字段
	 * @return
	 */
	public String getSortLetter() {
		return sortLetter;
	}

	public void setSortLetter(String sortLetter) {
		this.sortLetter = sortLetter;
	}
}
