// Stand-in for the Gravity attribution SDK's OAID helper: keeps the cert path it is given.
package cn.gravity.android.oaid;

import android.util.Log;

public final class OaidHelper {
    private static volatile String certFilePath;

    private OaidHelper() {
    }

    public static void setOaidCertFilePath(String path) {
        certFilePath = path;
        Log.i("Gravity", "setOaidCertFilePath " + path);
    }
}
