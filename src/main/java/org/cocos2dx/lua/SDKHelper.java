/*
 * Connects the Lua game layer to a login and payment SDK through a single instance and static
 * state. getInstance creates the shared info map, its nested infoParam map and the UUID, and init
 * then starts the SDK and registers a logout listener. Login and logout results are written into
 * info, after which Lua is told through callLuaFunctionWithString(3001, Login_Data_Refesh) and
 * pulls the data back as JSON with getLoginInfo. Payment and extended-data requests arrive as
 * Messages whose obj is a JSON string, and SDK calls that show UI are posted to the activity's UI
 * thread.
 */
package org.cocos2dx.lua;

import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.sijiu7.common.ApiListenerInfo;
import com.sijiu7.common.InitListener;
import com.sijiu7.common.LoginMessageInfo;
import com.sijiu7.common.Sjyx;
import com.sijiu7.common.UserApiListenerInfo;
import com.sijiu7.pay.SjyxPaymentInfo;
import com.sijiu7.user.LoginInfo;

import java.util.HashMap;
import java.util.Map;

import org.xy.util.JsonHelper;

public class SDKHelper
{
    private static SDKHelper sdkHelper = null;
    /**
     * Login result map serialized by getLoginInfo; created in getInstance, so methods touching it
     * need getInstance to have run. It is cleared at each login, logout and bind so fields from an
     * earlier session are dropped.
     */
    private static HashMap<Object, Object> info = null;
    /**
     * Nested under the param key of info; holds the login timestamp and account.
     */
    private static HashMap<Object, Object> infoParam = null;
    /**
     * The logged-in uid, or empty when nobody is logged in.
     */
    private static String UUID = "";
    protected static boolean doSdkAntiAddiction = false;

    public static SDKHelper getInstance()
    {
        if (sdkHelper == null)
        {
            sdkHelper = new SDKHelper();
            info = new HashMap<Object, Object>();
            infoParam = new HashMap<Object, Object>();
            UUID = "";
        }
        return sdkHelper;
    }

    /**
     * Needs AppActivity.instance to exist, since every SDK call here passes it as the activity.
     */
    public void init()
    {
        Sjyx.applicationInit(AppActivity.instance);
        Sjyx.onCreate(AppActivity.instance);
        initInterface();

        // The SDK can log the user out on its own; this listener resets state and tells Lua, which
        // then reads a map holding only logout=success plus the app_id that getLoginInfo adds.
        Sjyx.setUserListener(new UserApiListenerInfo()
        {

            @Override
            public void onLogout(Object result)
            {
                super.onLogout(result);

                info.clear();
                infoParam.clear();
                UUID = "";

                info.put(SDKConstants.logout_key, SDKConstants.success_value);

                AppActivity.instance.callLuaFunctionWithString(3001, SDKConstants.Login_Data_Refesh);
            }
        });
    }

    private void initInterface()
    {
        Sjyx.initInterface(AppActivity.instance, SDKConstants.APPID, SDKConstants.APPKEY, "", false, new InitListener()
        {
            @Override
            public void fail(String arg0)
            {
                // On failure, init is attempted again by calling this method from the callback,
                // with no count or delay.
                initInterface();
            }

            @Override
            public void Success(String arg0)
            {
                // Success only prints a marker to standard output.
                System.out.println("AA");
            }
        });
    }

    /**
     * Clears the previous session before showing the SDK login; the result arrives later in
     * onSuccess.
     */
    public void openLogin()
    {
        info.clear();
        infoParam.clear();
        UUID = "";
        // The SDK login screen is UI, so it is opened on the activity's UI thread.
        AppActivity.instance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final LoginInfo loginInfo = new LoginInfo();
                loginInfo.setAppid(SDKConstants.APPID);
                loginInfo.setAppkey(SDKConstants.APPKEY);
                loginInfo.setAgent("");
                loginInfo.setOritation("portrait");
                Sjyx.login(AppActivity.instance, loginInfo, new ApiListenerInfo()
                {
                    @Override
                    public void onSuccess(Object obj)
                    {
                        super.onSuccess(obj);

                        if (obj != null)
                        {
                            LoginMessageInfo data = (LoginMessageInfo) obj;
                            String result = data.getResult(); // success/failure
                            String msg = data.getMessage();
                            String userName = data.getUserName();
                            String uid = data.getUid();
                            String timeStamp = data.getTimestamp();
                            String sign = data.getSign();
                            String token = data.getToken();
                            System.out.println("登录结果result:" + result + "|msg:" + msg + "|username:" + userName + "|uid:" + uid + "|timeStamp:" + timeStamp);

                            // Only the exact result "success" counts; anything else, including a
                            // null result string, is stored as failure.
                            if ("success".equals(result))
                            {
                                // The uid is used both as uid and as account, and the timestamp
                                // goes into the nested param map, giving JSON shaped like {login,
                                // uid, loginType, account, token, user_name, param:{time,
                                // account}}.
                                UUID = uid;

                                info.put(SDKConstants.login_key, SDKConstants.success_value);
                                info.put(SDKConstants.uid_key, UUID);
                                info.put(SDKConstants.login_type_key, "from_49you");
                                info.put(SDKConstants.acAccount_key, UUID);
                                info.put(SDKConstants.token_key, token);
                                info.put(SDKConstants.user_name_key, userName);
                                infoParam.put(SDKConstants.time_key, timeStamp);
                                infoParam.put(SDKConstants.acAccount_key, UUID);
                                info.put(SDKConstants.login_param_key, infoParam);
                                // Success and failure both notify Lua with the same refresh key,
                                // so Lua tells them apart by the login field.
                                AppActivity.instance.callLuaFunctionWithString(3001, SDKConstants.Login_Data_Refesh);

                            }
                            else
                            {
                                info.put(SDKConstants.login_key, SDKConstants.failure_value);
                                AppActivity.instance.callLuaFunctionWithString(3001, SDKConstants.Login_Data_Refesh);
                            }
                        }
                        else
                        {
                            // A null result object is treated as failure.
                            info.put(SDKConstants.login_key, SDKConstants.failure_value);
                            AppActivity.instance.callLuaFunctionWithString(3001, SDKConstants.Login_Data_Refesh);
                        }

                    }

                });

            }
        });

    }

    /**
     * Invokes the activity's onResume method directly, outside the framework lifecycle.
     */
    private void resumeActivity()
    {
        AppActivity.instance.onResume();
    }

    /**
     * Logout here clears state and reopens the SDK login screen; no SDK logout call is made.
     */
    public void openLogout()
    {
        info.clear();
        infoParam.clear();
        UUID = "";
        openLogin();
    }

    //账号绑定
    public void openBindAccount()
    {
        // Clears the session and notifies Lua, so getLoginInfo then returns only app_id.
        info.clear();
        infoParam.clear();
        UUID = "";
        AppActivity.instance.callLuaFunctionWithString(3001, SDKConstants.Login_Data_Refesh);
    }

    //检查手机号是否被绑定
    public void checkMobileIsBind()
    {
    }

    /**
     * Always false, so no account is treated as a guest.
     */
    public boolean isTourist()
    {
        return false;
    }

    /**
     * Returns an empty string in every case.
     */
    public String getUniqueValue()
    {
        String uniqueSdkMark = "";

        return uniqueSdkMark;
    }

    /**
     * Adds a fixed app_id on each call, then serializes info with fastjson; infoParam becomes a
     * nested JSON object.
     */
    public String getLoginInfo()
    {
        info.put(SDKConstants.appid_key, 1297305671);
        return JSON.toJSONString(info);
    }

    /**
     * msg.obj must be the JSON order string from Lua; fields are extracted on the calling thread
     * and captured by the UI-thread runnable.
     */
    public void payment(Message msg)
    {
        String payInfo = (String) msg.obj;

        String proName = JsonHelper.getValueFromJson(SDKConstants.pay_arg_pro_name, payInfo);
        final String orderId = JsonHelper.getValueFromJson(SDKConstants.pay_arg_order_id, payInfo);
        String memo = JsonHelper.getValueFromJson(SDKConstants.pay_arg_memo, payInfo);
        final String price = JsonHelper.getValueFromJson(SDKConstants.pay_arg_price, payInfo);
        final String serverId = JsonHelper.getValueFromJson(SDKConstants.pay_arg_area_id, payInfo);
        final String roleName = JsonHelper.getValueFromJson(SDKConstants.pay_arg_role_name, payInfo);
        final String roleLevel = JsonHelper.getValueFromJson(SDKConstants.pay_arg_role_level, payInfo);
        final String roleId = JsonHelper.getValueFromJson(SDKConstants.pay_arg_role_id, payInfo);

        AppActivity.instance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final SjyxPaymentInfo sjyPayInfo = new SjyxPaymentInfo();
                sjyPayInfo.setAppId(SDKConstants.APPID);
                sjyPayInfo.setAppKey(SDKConstants.APPKEY);
                sjyPayInfo.setAgent("");
                sjyPayInfo.setServerId(serverId);
                sjyPayInfo.setRolename(roleName);
                sjyPayInfo.setLevel(roleLevel);
                sjyPayInfo.setRoleid(roleId);
                sjyPayInfo.setGameuid("");
                sjyPayInfo.setProductname(proName);
                sjyPayInfo.setAmount(price);
                // The order id travels as both bill number and extra info, while game uid and
                // pass-through uid are sent empty.
                sjyPayInfo.setBillNo(orderId);
                sjyPayInfo.setExtraInfo(orderId);//自定义扩展参数
                sjyPayInfo.setUid("");//用户自定义透传参数
                sjyPayInfo.setMultiple(10);//充值金额与游戏币的比例
                sjyPayInfo.setGameMoney("钻石");//游戏币名称
                sjyPayInfo.setSubject("");

                // Logs every payment field before the request is made.
                System.out.println("appid:" + sjyPayInfo.getAppId() + "|agent:" + sjyPayInfo.getAgent() + "|serverid:" + sjyPayInfo.getServerId() + "|rolename:" + sjyPayInfo.getRolename()
                        + "|level:" + sjyPayInfo.getLevel() + "|roleid:" + sjyPayInfo.getRoleid() + "|gameuid:" + sjyPayInfo.getGameuid() + "|productname:" + sjyPayInfo.getProductname() + "|amount:" + sjyPayInfo.getAmount()
                        + "|billno:" + sjyPayInfo.getBillNo() + "|extrainfo:" + sjyPayInfo.getExtraInfo() + "|uid:" + sjyPayInfo
                        .getUid() + "|mutiple:" + sjyPayInfo.getMultiple() + "|gamemoney" + sjyPayInfo.getGameMoney());

                // Only the success callback is overridden, so only success reaches Lua, as
                // pay_on_success; other outcomes send nothing from here.
                Sjyx.payment(AppActivity.instance, sjyPayInfo, new ApiListenerInfo()
                {
                    @Override
                    public void onSuccess(Object obj)
                    {
                        super.onSuccess(obj);
                        AppActivity.instance.callLuaFunctionWithString(3001, SDKConstants.pay_on_success);
                    }
                });
            }
        });
    }

    public String getUUID()
    {
        return UUID;
    }

    /**
     * Dispatches on the submitType field of the JSON in msg.obj, and only the Other type makes an
     * SDK call. Any exception while casting or parsing is caught and ignored, so a bad payload has
     * no effect.
     */
    public void submitExtendData(Message msg)
    {
        try
        {
            // This local string shadows the static info map within the method.
            String info = (String) msg.obj;
            String submitType = JsonHelper.getValueFromJson(SDKConstants.extend_data_key_submit_type, info);
            System.err.println("info==========" + info);
            if (SDKConstants.extend_data_value_submit_type_account.equals(submitType))
            {


            }
            else if (SDKConstants.extend_data_value_submit_type_pay_request.equals(submitType))
            {


            }
            else if (SDKConstants.extend_data_value_submit_type_pay_confirm.equals(submitType))
            {


            }
            else if (SDKConstants.extend_data_value_submit_type_purchase.equals(submitType))
            {


            }
            else if (SDKConstants.extend_data_value_submit_type_use.equals(submitType))
            {


            }
            else if (SDKConstants.extend_data_value_submit_type_reward.equals(submitType))
            {


            }
            else if (SDKConstants.extend_data_value_submit_type_mission_on_begin.equals(submitType))
            {


            }
            else if (SDKConstants.extend_data_value_submit_type_mission_on_completed.equals(submitType))
            {


            }
            else if (SDKConstants.extend_data_value_submit_type_mission_on_failed.equals(submitType))
            {


            }
            else if (SDKConstants.extend_data_value_submit_type_other.equals(submitType))
            {
                final String event = JsonHelper.getValueFromJson(SDKConstants.extend_data_key_event_id, info);
                // The parsed map is only tested for null; each field is then read individually
                // from the string.
                Map<String, Object> map = JsonHelper.parseJSON2Map(info);
                if (map != null)
                {
                    final String roleId = JsonHelper.getValueFromJson(SDKConstants.extend_data_key_role_id, info);
                    final String roleName = JsonHelper.getValueFromJson(SDKConstants.extend_data_key_role_name, info);
                    final String roleLevel = JsonHelper.getValueFromJson(SDKConstants.extend_data_key_role_level, info);
                    final String zoneId = JsonHelper.getValueFromJson(SDKConstants.extend_data_key_zone_id, info);
                    final String zoneName = JsonHelper.getValueFromJson(SDKConstants.extend_data_key_zone_name, info);
                    final String balance = JsonHelper.getValueFromJson(SDKConstants.extend_data_key_balance, info);
                    final String partyName = JsonHelper.getValueFromJson(SDKConstants.extend_data_key_party_name, info);
                    final String roleVipLevel = JsonHelper.getValueFromJson(SDKConstants.extend_data_key_role_vip_level, info);

                    AppActivity.instance.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Sent on the UI thread with an empty second argument and the event id
                            // third.
                            Sjyx.setExtData(AppActivity.instance, "", event, roleId, roleName, roleLevel, zoneId, zoneName, balance, roleVipLevel, partyName);
                        }
                    });
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Does nothing with the given user id.
     */
    public void openAntiAddictionQuery(String sdkUserID)
    {

    }
}
