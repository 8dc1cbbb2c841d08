/*
 * Single shared entry point for account calls. Each method fills a UrlBuilder in its default
 * query-parameter mode and returns whatever a new RequestSender's send gives for Result. Register,
 * reset and the new password in changePassword are hashed with CommonUtils.md5 before they enter
 * the URL, while login's password and changePassword's old password go in as passed. All profile
 * edits post to the same modify endpoint and differ only in the fields they add.
 */
package com.ld.order.data;

import android.text.TextUtils;

import com.ld.order.data.model.PayInfo;
import com.ld.order.data.model.Result;
import com.ld.order.util.CommonUtils;

public class UserApi {
    private static UserApi instance;

    private UserApi() {
    }

    /**
     * Synchronized so concurrent first calls create one instance; the class keeps no fields, so
     * sharing it carries nothing between calls.
     */
    public static synchronized UserApi getInstance() {
        if (instance == null)
            instance = new UserApi();
        return instance;
    }

    /**
     * Only the password is hashed; nickname, phone and imei are sent as given and percent-encoded
     * by UrlBuilder.
     */
    public Result register(String nickName, String phone, String passwd, String imei) {
        UrlBuilder builder = new UrlBuilder("http://www.server.example/reg");
        builder.appendParam("nickname", nickName);
        builder.appendParam("password", CommonUtils.md5(passwd));
        builder.appendParam("phone", phone);
        builder.appendParam("imei", imei);

        RequestSender sender = new RequestSender();
        return sender.send(builder, Result.class);
    }

    /**
     * Unlike register and resetPassword, the password enters the URL as passed, without
     * CommonUtils.md5.
     */
    public Result login(String phone, String passwd, String imei) {
        UrlBuilder builder = new UrlBuilder("http://www.server.example/login");
        builder.appendParam("phone", phone);
        builder.appendParam("password", passwd);
        builder.appendParam("imei", imei);

        RequestSender sender = new RequestSender();
        return sender.send(builder, Result.class);
    }

    /**
     * The verification code is sent alongside the new password, which is hashed as in register.
     */
    public Result resetPassword(String phone, String password, String imei, String code) {
        UrlBuilder builder = new UrlBuilder("http://www.server.example/findpwd");
        builder.appendParam("phone", phone);
        builder.appendParam("password", CommonUtils.md5(password));
        builder.appendParam("imei", imei);
        builder.appendParam("code", code);

        RequestSender sender = new RequestSender();
        return sender.send(builder, Result.class);
    }

    /**
     * Each modify call sends user_id plus only the fields it changes.
     */
    public Result updateNickname(String userId, String newNickname) {
        UrlBuilder builder = new UrlBuilder("http://www.server.example/modify");
        builder.appendParam("user_id", userId);
        builder.appendParam("nickname", newNickname);

        RequestSender sender = new RequestSender();
        return sender.send(builder, Result.class);
    }

    /**
     * Only new_password is hashed; oldPwd is forwarded unchanged, so its form is up to the caller.
     */
    public Result changePassword(String userId, String oldPwd, String newPwd) {
        UrlBuilder builder = new UrlBuilder("http://www.server.example/modify");
        builder.appendParam("user_id", userId);
        builder.appendParam("password", oldPwd);
        builder.appendParam("new_password", CommonUtils.md5(newPwd));

        RequestSender sender = new RequestSender();
        return sender.send(builder, Result.class);
    }

    public Result updateWeixin(String userId, String weixin) {
        UrlBuilder builder = new UrlBuilder("http://www.server.example/modify");
        builder.appendParam("user_id", userId);
        builder.appendParam("weixin", weixin);

        RequestSender sender = new RequestSender();
        return sender.send(builder, Result.class);
    }

    public Result updateQq(String userId, String qq) {
        UrlBuilder builder = new UrlBuilder("http://www.server.example/modify");
        builder.appendParam("user_id", userId);
        builder.appendParam("qq", qq);

        RequestSender sender = new RequestSender();
        return sender.send(builder, Result.class);
    }

    /**
     * The three ids are sent as decimal strings, e.g. provinceId 11 becomes province_id=11.
     */
    public Result updateAddress(String userId, long provinceId, long cityId,
                                long areaId, String detail) {
        UrlBuilder builder = new UrlBuilder("http://www.server.example/modify");
        builder.appendParam("user_id", userId);
        builder.appendParam("province_id", String.valueOf(provinceId));
        builder.appendParam("city_id", String.valueOf(cityId));
        builder.appendParam("area_id", String.valueOf(areaId));
        builder.appendParam("detail_addr", detail);

        RequestSender sender = new RequestSender();
        return sender.send(builder, Result.class);
    }

    /**
     * pay_type, account_name, account_no and bank_name are always added, while account_id and
     * bank_addr are left out when null or empty; payInfo itself must not be null.
     */
    public Result updatePayInfo(String userId, PayInfo payInfo) {
        UrlBuilder builder = new UrlBuilder("http://www.server.example/modify");
        builder.appendParam("user_id", userId);

        builder.appendParam("pay_type", payInfo.payType);
        if (!TextUtils.isEmpty(payInfo.accountId))
            builder.appendParam("account_id", payInfo.accountId);
        builder.appendParam("account_name", payInfo.accountName);
        builder.appendParam("account_no", payInfo.accountNo);
        builder.appendParam("bank_name", payInfo.bankName);
        if (!TextUtils.isEmpty(payInfo.bankAddr))
            builder.appendParam("bank_addr", payInfo.bankAddr);

        RequestSender sender = new RequestSender();
        return sender.send(builder, Result.class);
    }

    /**
     * Uses its own endpoint rather than modify and names the account by account_id.
     */
    public Result deletePayInfo(String userId, String accountId) {
        UrlBuilder builder = new UrlBuilder("http://www.server.example/delete_payinfo");
        builder.appendParam("user_id", userId);
        builder.appendParam("account_id", accountId);

        RequestSender sender = new RequestSender();
        return sender.send(builder, Result.class);
    }
}
