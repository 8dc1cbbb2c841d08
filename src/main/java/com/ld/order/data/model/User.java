/*
 * Account profile with contact, region and avatar fields, mapped from JSON keys _id and pay_infos;
 * addPayInfo creates the payInfos list on first use and updatePayInfo edits entries in place.
 */
package com.ld.order.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class User {

	@SerializedName("_id")
	public String id;

	public String phone;

	public String password;

	public String nickname;

	public String weixin;

	public String qq;

	// 省份id
	public long provinceId;

	// 城市id
	public long cityId;

	// 区域id
	public long areaId;

	// 详细地址
	public String detailAddr;

	@SerializedName("pay_infos")
	public List<PayInfo> payInfos;

	public String avatarUrl;

	public void addPayInfo(PayInfo payInfo) {
		if (payInfos == null) {
			payInfos = new ArrayList<PayInfo>();
		}
		payInfos.add(payInfo);
	}

	/**
	 * Copies type, name, number, bank and address onto the first entry whose accountId equals the
	 * given one; no match changes nothing. Needs payInfos and each checked accountId non-null.
	 */
	public void updatePayInfo(PayInfo payInfo) {
		for (PayInfo pi : payInfos) {
			if (pi.accountId.equals(payInfo.accountId)) {
				pi.payType = payInfo.payType;
				pi.accountName = payInfo.accountName;
				pi.accountNo = payInfo.accountNo;
				pi.bankName = payInfo.bankName;
				pi.bankAddr = payInfo.bankAddr;
				break;
			}
		}

	}

}
