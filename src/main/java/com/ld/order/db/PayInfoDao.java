/*
 * Data access for payment-account records. It provides save by isNewRecord, id and account-number
 * lookups that fall back to a fresh PayInfo, and listing or deleting by customer uid.
 */
package com.ld.order.db;

import android.content.Context;

import java.util.List;

public class PayInfoDao extends BaseDao<PayInfo> {
    public PayInfoDao(Context context) {
        super(context, PayInfo.class);
    }

    public long save(PayInfo payInfo) {
        long infoId = 0;
        // Unlike the order and product saves, an update here leaves every flag unchanged.
        if (!payInfo.isNewRecord()) {
            update(payInfo);
            infoId = payInfo.id;
        } else {
            infoId = insert(payInfo);
        }
        return infoId;
    }

    public PayInfo getByIdOrNew(long infoId) {
        PayInfo payInfo = findById(infoId);
        if (payInfo == null) {
            payInfo = new PayInfo();
        }
        return payInfo;
    }

    public int deleteByCustomerId(String customerUid){
        // Removes every row for that customer uid and returns how many were deleted.
        return deleteByColumn("customer_id", customerUid);
    }

    public PayInfo getOrCreateByAccountNo(String accountNo) {
        PayInfo payInfo = findByAccountNo(accountNo);
        if (payInfo == null) {
            payInfo = new PayInfo();
            // A new record carries only the account number until the caller fills in the rest.
            payInfo.accountNo = accountNo;
        }
        return payInfo;
    }

    public PayInfo findByAccountNo(String accountNo) {
        return findByColumn("account_no", accountNo);
    }

    public List<PayInfo> listByCustomerId(String customerUid) {
        // There is no del filter or ordering, so every row for the customer is returned.
        return query("customer_id=?", new String[] { customerUid }, null, null, null);
    }
}
