/*
 * Reuses the pay-info form without requiring login and hands the entered PayInfo back to the host
 * activity's caller under "pay_info" with RESULT_OK, then goes back.
 */
package com.ld.order.customer;

import android.app.Activity;
import android.content.Intent;

import com.ld.order.data.model.PayInfo;
import com.ld.order.self.AddPayInfoFragment;

/**
 * 追加客户帐号信息
 */
public class PayInfoPickerFragment extends AddPayInfoFragment {

    @Override
    protected boolean requiresLogin() {
        return false;
    }

    @Override
    protected void saveInfo(PayInfo info) {
        Intent response = new Intent();
        response.putExtra("pay_info", info);
        getActivity().setResult(Activity.RESULT_OK, response);
        goBack();
    }

}
