// Stand-in for the Gravity attribution SDK's OAID helper: logs the cert path it is given.
package cn.gravity.android.oaid;

import android.util.Log;

public final class OaidHelper {
    private OaidHelper() {
    }

    public static void setOaidCertFilePath(String path) {
        Log.i("Gravity", "setOaidCertFilePath " + path);
    }
}
