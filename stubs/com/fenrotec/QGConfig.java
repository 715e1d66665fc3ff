// Replacement for the QuickGame SDK's configuration reader: the host's manifest meta-data.
package com.fenrotec;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public final class QGConfig {
    private QGConfig() {
    }

    public static void init(Context context) {
        Log.i("QuickGame", "QGConfig.init " + context.getApplicationContext().getPackageName());
    }

    /** The meta-data value as text, or "0" when it is absent. */
    public static String getMetaData(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? "0" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }
}
