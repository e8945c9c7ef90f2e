/*
 * Stand-in for the 49you SDK's entry point (sign-in, billing, game-data reporting), which is not
 * served anywhere. Each call prints one line saying what the SDK was asked. Login answers at once
 * with success and an account it makes; payment answers unpaid: it never calls back unless a
 * test's own call has set it paid.
 */
package com.sijiu7.common;

import android.app.Activity;
import android.content.Context;

import com.sijiu7.pay.SjyxPaymentInfo;
import com.sijiu7.user.LoginInfo;

import java.util.UUID;

public class Sjyx {
    private static int accounts = 0;
    private static boolean paid = false;

    // what the SDK was handed last, for tests to read
    public static UserApiListenerInfo userListener;
    public static ApiListenerInfo loginListener;
    public static SjyxPaymentInfo payment;
    public static String[] extData;

    public static void applicationInit(Context context) {
        System.out.println("49you SDK: applicationInit");
    }

    public static void onCreate(Activity activity) {
        System.out.println("49you SDK: onCreate");
    }

    public static void initInterface(Context context, int appId, String appKey, String agent,
                                     boolean landscape, InitListener listener) {
        System.out.println("49you SDK: initInterface appid " + appId);
        listener.Success("init success");
    }

    public static void setUserListener(UserApiListenerInfo listener) {
        System.out.println("49you SDK: setUserListener");
        userListener = listener;
    }

    public static void login(Context context, LoginInfo info, ApiListenerInfo listener) {
        System.out.println("49you SDK: login (" + info + ")");
        loginListener = listener;
        accounts++;
        String uid = String.valueOf(100000 + accounts);
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String token = UUID.randomUUID().toString().replace("-", "");
        listener.onSuccess(new LoginMessageInfo("success", "login success", "player" + uid, uid,
                timestamp, token.substring(0, 8), token));
    }

    public static void payment(Context context, SjyxPaymentInfo info, ApiListenerInfo listener) {
        System.out.println("49you SDK: payment bill " + info.getBillNo() + ", amount " + info.getAmount()
                + ", server " + info.getServerId() + ", role " + info.getRoleid() + " " + info.getRolename()
                + " level " + info.getLevel() + ", multiple " + info.getMultiple() + " " + info.getGameMoney()
                + (paid ? ": paid" : ": unpaid"));
        payment = info;
        if (paid) {
            listener.onSuccess(info);
        }
    }

    public static void setExtData(Context context, String uid, String eventId, String roleId, String roleName,
                                  String roleLevel, String zoneId, String zoneName, String balance,
                                  String vipLevel, String partyName) {
        extData = new String[]{eventId, roleId, roleName, roleLevel, zoneId, zoneName, balance, vipLevel, partyName};
        System.out.println("49you SDK: setExtData " + String.join(", ", extData));
    }

    /** Only a test calls this. */
    public static void setPaidForTest(boolean isPaid) {
        paid = isPaid;
    }
}
