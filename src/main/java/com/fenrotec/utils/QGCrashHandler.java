/*
 * Installs itself as the process-wide default uncaught-exception handler and keeps the previous
 * one. When a thread dies, it starts a new thread that formats the stack trace and posts it with
 * device and app details to the crash report endpoint through DataManager. That thread then passes
 * the exception on to the saved handler. A successful post also sends a "触发异常退出" event through
 * EventReporter. initCrashHandler must run first, because it supplies the Context and the handler
 * to chain to.
 */
package com.fenrotec.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.fenrotec.QGManager;
import com.fenrotec.constant.Constant;
import com.fenrotec.manager.DataManager;
import com.fenrotec.net.HttpRequest;
import com.fenrotec.net.QGParameter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class QGCrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "quickgame_crash";

    private static QGCrashHandler instance;

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private Map<String, String> infos = new HashMap<String, String>();

    private Context mContext;

    private QGCrashHandler() {
    }

    /**
     * Lazily creates the single instance on the first call, with no locking.
     */
    public static QGCrashHandler getInstance() {
        if (instance == null) {
            instance = new QGCrashHandler();
        }
        return instance;
    }

    /**
     * Order matters: the current default is read before this object replaces it, so
     * uncaughtException can hand the throwable on to it afterwards.
     */
    public void initCrashHandler(Context context) {
        mContext = context;
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(final Thread t, final Throwable e) {
        Log.e(TAG, "uncaughtException ex :" + e.getMessage());
        if (e != null) {
            // The work runs on a new thread. The saved handler is invoked only after postCrash
            // returns, so the report has been sent and answered first.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // postCrash catches its own exceptions, so the saved handler is still called
                    // when building or queuing the report fails.
                    postCrash(mContext, e);
                    mDefaultHandler.uncaughtException(t, e);
                }
            }).start();
        }
    }

    /**
     * printStackTrace already writes the "Caused by" chain, and the loop then appends each cause's
     * full trace again. For A caused by B caused by C, the output is A's trace including B and C,
     * then B's including C, then C's.
     */
    public String getCrashString(Throwable ex) throws IOException {
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        return writer.toString();
    }

    /**
     * Runs on the thread started by uncaughtException. Any exception from building the parameters
     * or queuing the request is logged and swallowed.
     */
    private void postCrash(final Context context, Throwable ex) {
        try {
            Log.e(TAG, "start post ex ");
            String exMsg = getCrashString(ex);
            QGParameter parameter = new QGParameter(context)
                    .addParameter("sdkVersion", 600)
                    .addParameter("gameVersion", Constant.VERSION_CODE)
                    .addParameter("uid", QGManager.getUID())
                    .addParameter("netType", QGSdkUtils.getNetworkType(mContext))
                    .addParameter("device_id", QGSdkUtils.getDeviceID(mContext))
                    .addParameter("deviceName", Build.MODEL)
                    .addParameter("osVersion", Build.VERSION.SDK_INT)
                    .addParameter("crashName", ex.getMessage())
                    .addParameter("crashTarce", exMsg);
            HttpRequest<String> crashRequest = new HttpRequest<String>() {
                @Override
                public void onSuccess(String bean) {
                    Log.d(TAG, " post cancle status: " + bean);
                    // The exit event is queued only after the server reports success, so a failed
                    // post sends no event.
                    EventReporter.reportEvent(context,"触发异常退出",null);
                }

                @Override
                public void onFailed(int id, String message) {
                    Log.e(TAG, "post failed message: " + message);
                }
            }.addParameter(parameter.create())
                    .post()
                    .setUrl(Constant.HOST + "/v1/system/crashReport");
            DataManager.getInstance().requestHttp(crashRequest);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, " post exed: " + e.toString());
        }

    }

}
