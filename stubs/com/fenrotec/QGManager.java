// Stand-in for the QuickGame sign-in and billing SDK and its server. Each call is logged under the
// tag "QuickGame". Login makes a guest account once and keeps it; pay answers unpaid unless a
// test's own call sets it paid with setPaidForTest.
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
import com.fenrotec.entity.QGOrderInfo;
import com.fenrotec.entity.QGRoleInfo;

import java.util.UUID;

public final class QGManager {
    private static final String TAG = "QuickGame";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static volatile String productCode;
    private static volatile String oaid;
    private static volatile boolean initialized;
    private static volatile boolean paid;
    private static volatile boolean floatShown;
    private static volatile QGCallBack logoutCallback;
    private static volatile Session session;
    private static volatile QGRoleInfo roleInfo;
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
            if (code == null || code.trim().isEmpty()) {
                callback.onFailed("product code is empty");
                return;
            }
            initialized = true;
            callback.onSuccess();
        });
    }

    public static void setLogoutCallback(QGCallBack callback) {
        logoutCallback = callback;
    }

    public static void login(final Activity activity, final QGCallBack callback) {
        Log.i(TAG, "login");
        MAIN.post(() -> {
            if (!initialized) {
                callback.onFailed("not initialized");
                return;
            }
            SharedPreferences prefs = prefs(activity);
            String uid = prefs.getString("uid", null);
            if (uid == null) {
                uid = String.valueOf(10000000 + (System.nanoTime() & 0xFFFFFF));
                prefs.edit().putString("uid", uid).apply();
                Log.i(TAG, "guest account registered uid=" + uid);
            }
            session = new Session(uid, "guest_" + uid);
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
            session = new Session(uid, "guest_" + uid);
            callback.onSuccess();
        });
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
        roleInfo = role;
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
        floatShown = false;
        final QGCallBack callback = logoutCallback;
        if (callback != null) {
            MAIN.post(callback::onSuccess);
        }
    }

    public static void exit(Activity activity, final QGCallBack callback) {
        Log.i(TAG, "exit");
        MAIN.post(callback::onSuccess);
    }

    public static void showFloat(boolean left) {
        floatShown = true;
        Log.i(TAG, "float shown=true left=" + left);
    }

    public static void hideFloat() {
        floatShown = false;
        Log.i(TAG, "float shown=false");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("quickgame_stub", Context.MODE_PRIVATE);
    }
}
