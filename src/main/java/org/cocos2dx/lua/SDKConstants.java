/*
 * Holds fixed configuration and string keys shared with the SDK bridge. These cover the app id and
 * key sent with init, login and payment requests, and channel labels for analytics. They also
 * cover the keys of the login/logout map that SDKHelper serializes to JSON for Lua and the field
 * names read from Lua's payment and extended-data JSON. The submitType values pick a branch in
 * SDKHelper.submitExtendData.
 */
package org.cocos2dx.lua;

/**
 * All members are compile-time constants, so their values are inlined wherever they are used and
 * dependents must be rebuilt when one changes.
 */
public class SDKConstants {

    /**
     * 渠道 appid
     */
    public static final int APPID=0;
    /**
     * 渠道 appkey
     */
    public static final String APPKEY = "YOUR_APP_KEY";
    /**
     * TalkingData前台appId
     */
    public static final String TalkingDataAppId = "YOUR_TALKINGDATA_APP_ID";
    /**
     * TalkingData渠道
     */
    public static final String TalkingDataChannelId = "49you";
    /**
     * TalkingData渠道支付渠道
     */
    public static final String TalkingDataPayChannelId = "49you  SDK";

    // 通知刷新登录信息
    public static final String Login_Data_Refesh = "LoginDataRefesh";

    // -----login和logout的结构
    public static final String mobile_info_key = "mobileinfo";
    /**
     * Top-level keys of the login info map; login and logout take success_value or failure_value.
     */
    public static final String login_key = "login";
    public static final String logout_key = "logout";
    public static final String success_value = "success";
    public static final String failure_value = "failure";

    //login中的字段
    public static final String uid_key = "uid";
    /**
     * After a successful login the account key holds the same uid as uid_key, and it is also
     * stored inside the param sub-map.
     */
    public static final String acAccount_key = "account";
    public static final String token_key = "token";
    public static final String reg_type_key = "reg_type";
    public static final String bind_account_key = "bind_account";
    public static final String bind_type_key = "bind_type";
    public static final String bind_account_msg_key = "bind_account_msg";
    /**
     * Set to a fixed channel label on successful login.
     */
    public static final String login_type_key = "loginType";
    public static final String user_name_key = "user_name";
    public static final String bind_result_key = "bind_result";
    /**
     * getLoginInfo adds this key with a fixed numeric value before each serialization.
     */
    public static final String appid_key = "app_id";
    public static final String url_key = "url";

    //login下的param
    public static final String login_param_key = "param";
    /**
     * Stored in the nested param map with the login timestamp, not at top level.
     */
    public static final String time_key = "time";


    /**
     * Field names read from the JSON string that Lua passes to SDKHelper.payment.
     */
    public static final String pay_arg_order_id = "orderId";
    public static final String pay_arg_pro_id = "proId";
    public static final String pay_arg_pro_name = "proName";
    public static final String pay_arg_memo = "memo";
    public static final String pay_arg_price = "price";
    public static final String pay_arg_area_id = "areaId";
    public static final String pay_arg_server_name = "serverName";
    public static final String pay_arg_role_id = "roleId";
    public static final String pay_arg_role_name = "roleName";
    public static final String pay_arg_role_level = "roleLevel";
    public static final String pay_arg_role_vip_level = "role_vip_level";//玩家角色VIP等级
    public static final String pay_arg_goods_count = "goods_count";//购买数量
    public static final String pay_arg_party_name = "party_name";//帮派名称
    public static final String pay_arg_app_user_id = "appUserId";
    public static final String pay_arg_sdk_user_id = "sdkUserId";
    public static final String pay_arg_balance = "balance";
    //logout中的字段
    public static final String logout_msg_key = "logout_msg";

    /**
     * Strings passed back to Lua as the payment result; SDKHelper.payment sends pay_on_success,
     * and only from its success callback.
     */
    public static final String pay_on_success = "OnSuccess";
    public static final String pay_on_give_up = "OnGiveUp";
    public static final String pay_on_failure = "OnFailure";

    //扩展数据字段
    public static final String extend_data_key_submit_type = "submitType";
    /**
     * Keys read from the extended-data JSON; in the Other branch the role, zone, balance, party
     * and VIP values are forwarded to setExtData.
     */
    public static final String extend_data_key_role_id = "roleId";
    public static final String extend_data_key_role_name = "roleName";
    public static final String extend_data_key_role_level = "roleLevel";
    public static final String extend_data_key_zone_id = "zoneId";
    public static final String extend_data_key_zone_name = "zoneName";
    public static final String extend_data_key_currency_type = "currencyType";
    public static final String extend_data_key_ac_account = "acAccount";
    public static final String extend_data_key_order_id = "orderId";
    public static final String extend_data_key_amount = "currencyAmount";
    public static final String extend_data_key_balance = "balance";
    public static final String extend_data_key_iap_id = "iapId";
    public static final String extend_data_key_item_price = "itemPrice";
    public static final String extend_data_key_item = "item";
    public static final String extend_data_key_item_number = "itemNumber";
    public static final String extend_data_key_virtual_currency_amount = "virtualCurrencyAmount";
    public static final String extend_data_key_mission_id = "missionId";
    public static final String extend_data_key_mission_failed_cause = "missionFailedCause";
    public static final String extend_data_key_reward_reason = "rewardReason";
    public static final String extend_data_key_event_id = "eventId";
    public static final String extend_data_key_party_name = "partyName";
    public static final String extend_data_key_role_vip_level = "roleVipLevel";

    /**
     * Values matched against the submitType field; each has its own branch in submitExtendData,
     * and only Other performs any work.
     */
    public static final String extend_data_value_submit_type_account = "Account";
    public static final String extend_data_value_submit_type_pay_request = "PayRequest";
    public static final String extend_data_value_submit_type_pay_confirm = "PayConfirm";
    public static final String extend_data_value_submit_type_purchase = "Purchase";
    public static final String extend_data_value_submit_type_use = "Use";
    public static final String extend_data_value_submit_type_reward = "Reward";
    public static final String extend_data_value_submit_type_mission_on_begin = "MissionOnBegin";
    public static final String extend_data_value_submit_type_mission_on_completed = "MissionOnCompleted";
    public static final String extend_data_value_submit_type_mission_on_failed = "MissionOnFailed";
    /**
     * The Other type also carries an event id in the eventId field.
     */
    public static final String extend_data_value_submit_type_other = "Other";

}
