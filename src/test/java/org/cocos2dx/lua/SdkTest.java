/*
 * Exercises the login, logout, bind, payment and extra-data calls of AppJNIHelper against the Sjyx
 * classes, and captures messages to Lua from standard output. System.out is swapped for a buffer
 * before the app starts and restored after each test, along with the paid flag. Sjyx.payment and
 * Sjyx.extData are cleared first, so each test sees only its own calls. lua() settles and drains
 * the buffer: a test calls it once to discard earlier output, then again to see what one action
 * produced. Login state is read back as JSON from getLoginInfo.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sijiu7.common.LoginMessageInfo;
import com.sijiu7.common.Sjyx;
import com.sijiu7.pay.SjyxPaymentInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    /**
     * Text printed when login data changes. Tests look for it with contains, since other output
     * shares the buffer.
     */
    private static final String REFRESH = "3001 LoginDataRefesh";
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private AppHost host;

    @Before
    public void startApp() throws Exception {
        Sjyx.payment = null;
        Sjyx.extData = null;
        // Set before AppHost.start so the app's own output lands in the buffer; autoflush is on.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        host = AppHost.start(System.out);
    }

    @After
    public void restore() {
        System.setOut(stdout);
        // The paid flag is static, so it is reset here, or a later test would see payments
        // succeed.
        Sjyx.setPaidForTest(false);
    }

    /** What Lua heard since the last call, and forget it. */
    private String lua() throws Exception {
        host.settle();
        String text = printed.toString("UTF-8");
        printed.reset();
        return text;
    }

    private JSONObject loginInfo() {
        return JSON.parseObject(AppJNIHelper.getLoginInfo());
    }

    @Test
    public void loginTellsLuaAndFillsLoginInfo() throws Exception {
        // Discards startup output, so the next read holds only what the login produced.
        lua();
        AppJNIHelper.openLogin();
        assertTrue(lua().contains(REFRESH));

        JSONObject info = loginInfo();
        assertEquals("success", info.getString("login"));
        String uid = info.getString("uid");
        assertFalse(uid.isEmpty());
        assertEquals(uid, info.getString("account"));
        assertFalse(info.getString("token").isEmpty());
        // The user name is "player" followed by the uid, and the account fields repeat the uid.
        assertEquals("player" + uid, info.getString("user_name"));
        assertEquals("from_49you", info.getString("loginType"));
        assertEquals(uid, info.getJSONObject("param").getString("account"));
        assertFalse(info.getJSONObject("param").getString("time").isEmpty());
        assertEquals(1297305671, info.getIntValue("app_id"));
    }

    @Test
    public void failedOrEmptyLoginAnswerIsFailure() throws Exception {
        AppJNIHelper.openLogin();
        lua();
        // Calls the stored login listener directly. Both a "failure" result and a null result set
        // login to failure and still send the refresh.
        Sjyx.loginListener.onSuccess(new LoginMessageInfo("failure", "wrong", null, null, null, null, null));
        assertTrue(lua().contains(REFRESH));
        assertEquals("failure", loginInfo().getString("login"));

        AppJNIHelper.openLogin();
        lua();
        Sjyx.loginListener.onSuccess(null);
        assertTrue(lua().contains(REFRESH));
        assertEquals("failure", loginInfo().getString("login"));
    }

    @Test
    public void logoutClearsTheLoginAndLogsInAgain() throws Exception {
        AppJNIHelper.openLogin();
        lua();
        String uid = loginInfo().getString("uid");

        // Logout logs in again straight away, so the info shows success with a different uid.
        AppJNIHelper.openLogOut();
        assertTrue(lua().contains(REFRESH));
        assertEquals("success", loginInfo().getString("login"));
        assertNotEquals(uid, loginInfo().getString("uid"));
    }

    @Test
    public void sdkLogoutClearsTheLoginAndTellsLua() throws Exception {
        AppJNIHelper.openLogin();
        lua();
        // A logout coming from the SDK listener leaves only logout=success; login and uid are
        // absent.
        Sjyx.userListener.onLogout(null);
        assertTrue(lua().contains(REFRESH));
        JSONObject info = loginInfo();
        assertEquals("success", info.getString("logout"));
        assertNull(info.get("login"));
        assertNull(info.get("uid"));
    }

    @Test
    public void bindClearsTheLoginAndTellsLua() throws Exception {
        AppJNIHelper.openLogin();
        lua();
        AppJNIHelper.openBindAccount();
        assertTrue(lua().contains(REFRESH));
        // Binding an account clears the login fields.
        assertNull(loginInfo().get("login"));
    }

    @Test
    public void paymentIsHandedToTheSdkAndOnlyAPaidOneTellsLua() throws Exception {
        String order = "{\"orderId\":\"A100\",\"proName\":\"60 diamonds\",\"price\":\"6\",\"areaId\":\"3\","
                + "\"roleId\":\"r9\",\"roleName\":\"Hero\",\"roleLevel\":\"2\"}";
        lua();
        AppJNIHelper.paymentJNI(order);
        // Without the paid flag the order only reaches Sjyx.payment, and no success message goes
        // to Lua.
        assertFalse(lua().contains("3001 OnSuccess"));

        SjyxPaymentInfo pay = Sjyx.payment;
        // orderId fills both the bill number and the extra info, and areaId becomes the server id.
        // The multiple is fixed at 10 with a fixed game-money name.
        assertEquals("A100", pay.getBillNo());
        assertEquals("A100", pay.getExtraInfo());
        assertEquals("60 diamonds", pay.getProductname());
        assertEquals("6", pay.getAmount());
        assertEquals("3", pay.getServerId());
        assertEquals("r9", pay.getRoleid());
        assertEquals("Hero", pay.getRolename());
        assertEquals("2", pay.getLevel());
        assertEquals(10, pay.getMultiple());
        assertEquals("钻石", pay.getGameMoney());

        // With the paid flag on, the same order makes the success message reach Lua.
        Sjyx.setPaidForTest(true);
        AppJNIHelper.paymentJNI(order);
        assertTrue(lua().contains("3001 OnSuccess"));
    }

    @Test
    public void onlyOtherGameDataIsHandedToTheSdk() throws Exception {
        String data = "{\"eventId\":\"levelup\",\"roleId\":\"r9\",\"roleName\":\"Hero\",\"roleLevel\":\"12\","
                + "\"zoneId\":\"3\",\"zoneName\":\"S3\",\"balance\":\"50\",\"roleVipLevel\":\"2\",\"partyName\":\"Guild\",";
        // A submitType of Account and text that is not JSON both leave extData null, and the bad
        // JSON does not fail the call.
        AppJNIHelper.submitExtendDataJNI(data + "\"submitType\":\"Account\"}");
        AppJNIHelper.submitExtendDataJNI("not json");
        host.settle();
        assertNull(Sjyx.extData);

        AppJNIHelper.submitExtendDataJNI(data + "\"submitType\":\"Other\"}");
        host.settle();
        // Only submitType Other hands the values on, as nine strings in this fixed field order.
        assertArrayEquals(new String[]{"levelup", "r9", "Hero", "12", "3", "S3", "50", "2", "Guild"}, Sjyx.extData);
    }
}
