// Stand-in for the QuickGame sign-in and billing SDK and its server. Each call is logged under the
// tag "QuickGame". Login makes a guest account once and keeps it; pay answers unpaid unless a
// test's own call sets it paid with setPaidForTest. As the host of the QuickGame pieces, init
// installs QGCrashHandler, reports the init event, puts the server's init data into DataManager
// (adSdkTimes and enableEvt from the system properties quickgame.adSdkTimes, default -1, and
// quickgame.enableEvt, default 1) and runs AfterInitPlugin; a login keeps the user in DataManager
// and runs OnRegistPlugin (new account) and AfterLoginPlugin; a paid order runs OnPayPlugin; exit
// closes the game's task.
package com.fenrotec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenrotec.callback.QGCallBack;
import com.fenrotec.constant.Constant;
import com.fenrotec.entity.InitData;
import com.fenrotec.entity.QGOrderInfo;
import com.fenrotec.entity.QGRoleInfo;
import com.fenrotec.entity.QGUserInfo;
import com.fenrotec.manager.DataManager;
import com.fenrotec.plugin.IPlugin;
import com.fenrotec.plugin.PluginStatus;
import com.fenrotec.plugin.bytedance.AfterInitPlugin;
import com.fenrotec.plugin.bytedance.AfterLoginPlugin;
import com.fenrotec.plugin.bytedance.OnPayPlugin;
import com.fenrotec.plugin.bytedance.OnRegistPlugin;
import com.fenrotec.utils.EventReporter;
import com.fenrotec.utils.QGCrashHandler;

import java.util.UUID;

public final class QGManager {
    private static final String TAG = "QuickGame";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static volatile String productCode;
    private static volatile String oaid;
    private static volatile boolean initialized;
    private static volatile boolean paid;
    private static volatile QGCallBack logoutCallback;
    private static volatile Session session;
    private static volatile String sdkOrderId;

    /** The signed-in account's third-party identity. */
    public static final class ExtInfo {
        private final String oauthId;
        private final int oauthType;

        ExtInfo(String oauthId, int oauthType) {
            this.oauthId = oauthId;
            this.oauthType = oauthType;
        }

        public String getOauthId() {
            return oauthId;
        }

        public int getOauthType() {
            return oauthType;
        }
    }

    private static final class Session {
        final String uid;
        final String userName;
        final String token;

        Session(String uid, String userName) {
            this.uid = uid;
            this.userName = userName;
            this.token = UUID.randomUUID().toString().replace("-", "");
        }
    }

    private QGManager() {
    }

    /** Test hook: the billing server answers paid (true) or unpaid (false, the default). */
    public static void setPaidForTest(boolean value) {
        paid = value;
    }

    public static void setProductCode(String code) {
        productCode = code;
        Log.i(TAG, "setProductCode " + code);
    }

    public static void showPrivace(Activity activity, final QGCallBack callback) {
        Log.i(TAG, "showPrivace");
        new AlertDialog.Builder(activity)
                .setTitle("用户协议与隐私政策")
                .setMessage("请阅读并同意用户协议与隐私政策")
                .setCancelable(false)
                .setPositiveButton("同意", (dialog, which) -> callback.onSuccess())
                .setNegativeButton("拒绝", (dialog, which) -> callback.onFailed("privacy refused"))
                .show();
    }

    public static void initMsa(Application application) {
        SharedPreferences prefs = prefs(application);
        oaid = prefs.getString("oaid", null);
        if (oaid == null) {
            oaid = UUID.randomUUID().toString();
            prefs.edit().putString("oaid", oaid).apply();
        }
        Log.i(TAG, "initMsa");
    }

    public static String getOaid() {
        return oaid;
    }

    public static void init(final Activity activity, final String code, final QGCallBack callback) {
        Log.i(TAG, "init productCode=" + code);
        MAIN.post(() -> {
            initialized = true;
            Constant.PRODUCT_ID = code;
            Constant.CHANNEL_ID = getChannelId();
            try {
                Constant.VERSION_CODE = (int) activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
            } catch (Exception e) {
                Constant.VERSION_CODE = 0;
            }
            QGCrashHandler.getInstance().initCrashHandler(activity.getApplicationContext());
            EventReporter.reportEvent(activity, "初始化SDK", null);
            DataManager.getInstance().setData("initData", new InitData(
                    Integer.getInteger("quickgame.adSdkTimes", -1), Integer.getInteger("quickgame.enableEvt", 1)));
            runPlugin(new AfterInitPlugin(), activity);
            callback.onSuccess();
        });
    }

    public static void setLogoutCallback(QGCallBack callback) {
        logoutCallback = callback;
    }

    public static void login(final Activity activity, final QGCallBack callback) {
        Log.i(TAG, "login");
        MAIN.post(() -> {
            SharedPreferences prefs = prefs(activity);
            String uid = prefs.getString("uid", null);
            boolean registered = uid == null;
            if (registered) {
                uid = String.valueOf(10000000 + (System.nanoTime() & 0xFFFFFF));
                prefs.edit().putString("uid", uid).putLong("reg_time", System.currentTimeMillis() / 1000L).apply();
                Log.i(TAG, "guest account registered uid=" + uid);
            }
            signIn(activity, uid, registered);
            callback.onSuccess();
        });
    }

    public static void slienceLogin(final Activity activity, final QGCallBack callback) {
        Log.i(TAG, "slienceLogin");
        MAIN.post(() -> {
            String uid = prefs(activity).getString("uid", null);
            if (!initialized || uid == null) {
                callback.onFailed(initialized ? "no account to sign in silently" : "not initialized");
                return;
            }
            signIn(activity, uid, false);
            callback.onSuccess();
        });
    }

    private static void signIn(Activity activity, String uid, boolean registered) {
        session = new Session(uid, "guest_" + uid);
        DataManager.getInstance().setData("userInfo",
                new QGUserInfo(uid, prefs(activity).getLong("reg_time", -1L), "0"));
        if (registered) {
            runPlugin(new OnRegistPlugin(), activity, uid);
        }
        runPlugin(new AfterLoginPlugin(), activity, uid);
    }

    private static void runPlugin(IPlugin plugin, Activity activity, Object... args) {
        Object[] all = new Object[args.length + 2];
        all[0] = activity;
        all[1] = new PluginStatus();
        System.arraycopy(args, 0, all, 2, args.length);
        try {
            plugin.callPlugin(all);
        } catch (RuntimeException e) {
            Log.e(TAG, "plug-in " + plugin.getClass().getSimpleName() + " failed", e);
        }
    }

    public static String getUID() {
        Session current = session;
        return current == null ? null : current.uid;
    }

    public static String getUserName() {
        Session current = session;
        return current == null ? null : current.userName;
    }

    public static String getLoginToken() {
        Session current = session;
        return current == null ? null : current.token;
    }

    public static String getLoginType() {
        return session == null ? null : "guest";
    }

    public static int getAge() {
        return session == null ? 0 : 18;
    }

    public static boolean getRealName() {
        return session != null;
    }

    public static ExtInfo getExtInfo() {
        Session current = session;
        return current == null ? null : new ExtInfo(current.uid, 0);
    }

    public static String getChannelId() {
        return productCode == null ? null : productCode + "_default";
    }

    public static String getSDKOrderID() {
        return sdkOrderId;
    }

    public static void setGameRoleInfo(Activity activity, QGRoleInfo role) {
        Log.i(TAG, "setGameRoleInfo " + role);
    }

    public static void pay(final Activity activity, QGRoleInfo role, final QGOrderInfo order,
                           final QGCallBack callback) {
        Log.i(TAG, "pay " + order + " role=" + role);
        MAIN.post(() -> {
            if (session == null) {
                callback.onFailed("not signed in");
            } else if (!paid) {
                callback.onFailed("order " + order.getProductOrderId() + " unpaid");
            } else {
                sdkOrderId = "QG" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                runPlugin(new OnPayPlugin(), activity, order, sdkOrderId, order.getAmount());
                callback.onSuccess();
            }
        });
    }

    public static void adPayStatistics(String uid, String userName, String roleId, String orderId,
                                       String productId, String productName, float totalPriceYuan,
                                       String currency) {
        Log.i(TAG, "adPayStatistics uid=" + uid + " order=" + orderId + " product=" + productId
                + " " + productName + " price=" + totalPriceYuan + " " + currency);
    }

    public static void logout(Activity activity) {
        Log.i(TAG, "logout");
        session = null;
        DataManager.getInstance().setData("userInfo", null);
        final QGCallBack callback = logoutCallback;
        if (callback != null) {
            MAIN.post(callback::onSuccess);
        }
    }

    public static void exit(Activity activity, final QGCallBack callback) {
        Log.i(TAG, "exit");
        activity.finishAffinity();
        MAIN.post(callback::onSuccess);
    }

    public static void showFloat(boolean left) {
        Log.i(TAG, "float shown=true left=" + left);
    }

    public static void hideFloat() {
        Log.i(TAG, "float shown=false");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("quickgame_stub", Context.MODE_PRIVATE);
    }
}
