/*
 * Payment or bank account entry whose fields map to JSON keys through Gson's SerializedName, with
 * an equals that compares account details.
 */
package com.ld.order.data.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class PayInfo extends Model {

	private static final long serialVersionUID = -4384682263574744483L;

	// 支付类别
	@SerializedName("pay_type")
	public int payType;

	/**
	 * The _id key maps to accountId, which User.updatePayInfo matches entries on.
	 */
	@SerializedName("_id")
	public String accountId;

	// 账号名称
	@SerializedName("account_name")
	public String accountName;

	// 账号
	@SerializedName("account_no")
	public String accountNo;

	// 开户行
	@SerializedName("bank_name")
	public String bankName;

	// 开户行地址
	@SerializedName("bank_addr")
	public String bankAddr;

	// 序号
	public long id;

	/**
	 * Equal only if accountName, accountNo and bankName are all non-empty here and equal the
	 * other's; otherwise false. With payType 2 and a non-empty bankAddr, bankAddr must match too.
	 * Neither id nor accountId is compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof PayInfo) {
			PayInfo pi = (PayInfo) o;
			boolean eq = false;
			if (!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(accountNo) && !TextUtils.isEmpty(bankName)) {
				eq = accountName.equals(pi.accountName) && accountNo.equals(pi.accountNo) && bankName.equals(pi.bankName);
			}
			// 支付类别为2且有开户行地址时，还需比较开户行地址
			if (payType == 2 && !TextUtils.isEmpty(bankAddr)) {
				eq = eq && bankAddr.equals(pi.bankAddr);
			}
			return eq;
		} else {
			return false;
		}
	}
	
}
