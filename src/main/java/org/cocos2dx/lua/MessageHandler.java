/*
 * Handler that runs requests posted by AppJNIHelper on its looper thread, acting for the one
 * AppActivity given at construction. handleMessage picks a branch by message code and forwards the
 * work to the activity, to SDKHelper, or to the share and rate helpers. Several branches cast
 * msg.obj to one of the nested payload classes, so each code must be sent with its matching
 * payload type or the cast throws. Codes with no case are ignored.
 */
package org.cocos2dx.lua;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.dm.cyzz.pushdh.R;

import org.xy.util.RateUtil;
import org.xy.util.ShareFileUtil;
import org.xy.util.ShareUtil;

public  class  MessageHandler extends Handler {
    /**
     * These values must stay distinct because handleMessage switches on them, and the compiler
     * rejects duplicate case labels.
     */
    public static final int LOAD_WEB_MSG = 1026;// 加载web消息
    public static final int REMOVE_WEB_MSG = 1025;// 删除web消息
    public static final int PAYMENT_MSG = 1024;// 支付消息
    public static final int SUBMIT_EXTEND_DATA_MSG = 2048;// 提交游戏角色数据
    public static final int ON_HOME = 1023;
    public static final int EXIT_GAME = 1034;
    public static final int UPDATE = 1033;
    public static final int DH_OPEN_LOGIN = 1036;//SDK打开登入页面
    public static final int DH_OPEN_LOGOUT = 1037;//SDK打开登出页面
    public static final int DH_OPEN_BIND_ACCOUNT = 1035;//SDK打开绑定页面

    public static final int ACTIVITY_MSG_NOTIFY = 1027;// 服务的通知
    public static final int OPEN_URL = 1028;// 打开URL
    public static final int SAMPLE_SHARE = 1029;// 分享
    public static final int RATE_APP = 1030;// 点赞
    public static final int SHOW_TOAST = 1031;// 显示Toast消息
    public static final int NOTIFY_DELAY = 1032;//延时通知
    public static final int DH_CHECK_MOBILE_IS_BIND = 1038;
    public static final int RESTART_GAME = 1039;
    //反沉迷
    public static final int OPEN_ANTI_ADDICTION = 2014;


    /**
     * Most cases call into this activity.
     */
    private AppActivity mActivity;

    public MessageHandler(AppActivity activity) {
        mActivity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case ON_HOME:
                mActivity.onHome();
                break;
            case PAYMENT_MSG:
                // PAYMENT_MSG and SUBMIT_EXTEND_DATA_MSG hand the whole Message to SDKHelper,
                // which reads the String that AppJNIHelper placed in obj.
                SDKHelper.getInstance().payment(msg);
                break;
            case REMOVE_WEB_MSG:
                mActivity.removeWebView();
                break;
            case LOAD_WEB_MSG:
                mActivity.loadWebView(msg);
                break;
            case ACTIVITY_MSG_NOTIFY:
                mActivity.notifyServiceHandler(msg);
                break;
            case OPEN_URL:
                handleOpenUrl(msg);
                break;
            case NOTIFY_DELAY:
                // A static AppActivity method that gets the activity explicitly, with the
                // NotificationMessage still in msg.obj.
                AppActivity.setNotificationWithTime(msg, mActivity);
                break;
            case SAMPLE_SHARE:
                ShareMessage shareMessage = (ShareMessage) msg.obj;
                ShareUtil.share(mActivity, shareMessage.filePath, ShareFileUtil.getShareFileFromAsset(mActivity, shareMessage.assetFileName),
                        shareMessage.text);
                break;
            case RATE_APP:
                RateMessage rateMessage = (RateMessage) msg.obj;
                RateUtil.Rate(mActivity, rateMessage.marketPkgName, rateMessage.marketActivityName,
                        rateMessage.appID);
                break;
            case SHOW_TOAST:
                ToastMessage toastMessage = (ToastMessage) msg.obj;
                String text;
                if (toastMessage.isSavePicture) {
                    // The resource string goes before the given text. The toast is then shown
                    // centred, shifted 100 pixels on the y axis, for the short duration.
                    text = mActivity.getResources().getString(R.string.screen_capture_hint)
                            + toastMessage.text;
                } else {
                    text = toastMessage.text;
                }
                Toast toast = Toast.makeText(mActivity, text, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 100);
                toast.show();
                break;

            case UPDATE:
                UpdateMessage updateMessage = (UpdateMessage) msg.obj;
                mActivity.downloadApp(updateMessage);
                break;
            case EXIT_GAME:
                mActivity.exitGame();
                break;
            case DH_OPEN_BIND_ACCOUNT:
                SDKHelper.getInstance().openBindAccount();
                break;
            case DH_OPEN_LOGIN:
                SDKHelper.getInstance().openLogin();
                break;
            case DH_OPEN_LOGOUT:
                SDKHelper.getInstance().openLogout();
                break;
            case DH_CHECK_MOBILE_IS_BIND:
                SDKHelper.getInstance().checkMobileIsBind();
                break;
            //反沉迷使用
            case OPEN_ANTI_ADDICTION:
                // This case expects a String in obj.
                SDKHelper.getInstance().openAntiAddictionQuery((String) msg.obj);
                break;
            //提交角色信息使用
            case SUBMIT_EXTEND_DATA_MSG:
                SDKHelper.getInstance().submitExtendData(msg);
                break;
            case RESTART_GAME:
            	mActivity.restartGame();
            	break;

        }
    }

    /**
     * Payload for UPDATE. The constructor stores its fileName parameter in apkName, and its
     * parameter order (fileName, url, md5) differs from the field order.
     */
    public static class UpdateMessage {
        public String url;
        public String apkName;
        public String md5;

        public UpdateMessage(String fileName, String url, String md5) {
            this.url = url;
            this.apkName = fileName;
            this.md5 = md5;
        }
    }

    private void handleOpenUrl(Message msg) {
        // obj must be a String, and any other type throws ClassCastException before the URI is
        // built.
        String str = (String) msg.obj;
        // Uri.parse does not validate the string. If no activity can handle the URI, nothing opens.
        Uri uri = Uri.parse(str);// 网站
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        try {
            mActivity.startActivity(it);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Payload for NOTIFY_DELAY, built by AppJNIHelper.setNotificationWithTimeJNI. The texts are
     * unencoded here, unlike the stored record. isRepeatStr holds "true" or "false", and
     * preferencesID is the numeric form of the slot key.
     */
    public static class NotificationMessage {
        public String tickerText;
        public int soundID;
        public String title;
        public String content;
        public long triggerTime;
        public long repeatTime;
        public int notifiID;
        public String isRepeatStr;
        public int preferencesID;

        public NotificationMessage(String tickerText, int soundID, String title, String content,
                                   long triggerTime, long repeatTime, int notifiID, String isRepeatStr, int preferencesID) {
            this.tickerText = tickerText;
            this.soundID = soundID;
            this.title = title;
            this.content = content;
            this.triggerTime = triggerTime;
            this.repeatTime = repeatTime;
            this.notifiID = notifiID;
            this.isRepeatStr = isRepeatStr;
            this.preferencesID = preferencesID;
        }
    }

    /**
     * Payload for SAMPLE_SHARE. The handler turns the asset named by assetFileName into a file
     * before sharing, while filePath is passed through as given.
     */
    public static class ShareMessage {
        public String filePath;
        public String assetFileName;
        public String text;

        public ShareMessage(String filePath, String assetFileName, String text) {
            this.filePath = filePath;
            this.assetFileName = assetFileName;
            this.text = text;
        }
    }

    /**
     * 表示点赞的一条消息
     *
     * @see MessageHandler
     */
    public static class RateMessage {

        /**
         * App点赞对应市场的包名
         */
        public String marketPkgName;

        /**
         * App点赞对应市场的Activity
         */
        public String marketActivityName;

        /**
         * App点赞对应市场的AppID
         */
        public String appID;

        public RateMessage(String marketPkgName, String marketActivityName, String appID) {
            this.marketPkgName = marketPkgName;
            this.marketActivityName = marketActivityName;
            this.appID = appID;
        }
    }

    /**
     * 表示一条桌面Toast消息
     *
     * @see MessageHandler
     */
    public static class ToastMessage {

        /**
         * 是否是保存图片的消息（提示用户截图保存在相册中）
         */
        public boolean isSavePicture;

        /**
         * 消息
         */
        public String text;

        public ToastMessage(String text, boolean isSavePicture) {
            this.isSavePicture = isSavePicture;
            this.text = text;
        }
    }

    /**
     * 表示一条加载web的消息
     *
     * @see MessageHandler
     */
    public static class WebViewMessage {

        /**
         * WebView的位置和尺寸
         */
        public float x;
        public float y;
        public float width;
        public float height;
        /**
         * WebView要加载的路径
         */
        public String url;

        /**
         * url comes first in the constructor although it is declared last, and
         * AppJNIHelper.loadWebViewJNI passes its arguments in this same order.
         */
        public WebViewMessage(String url, float x, float y, float width, float height) {
            this.url = url;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }
}
