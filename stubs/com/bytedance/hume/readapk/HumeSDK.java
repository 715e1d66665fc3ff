// Stand-in for the Hume channel reader: the channel is the comment written into the app's APK.
package com.bytedance.hume.readapk;

import android.content.Context;

import java.util.zip.ZipFile;

public final class HumeSDK {

    private HumeSDK() {
    }

    public static String getChannel(Context context) {
        String apk = context.getApplicationInfo().sourceDir;
        if (apk == null) {
            return null;
        }
        try (ZipFile zip = new ZipFile(apk)) {
            String comment = zip.getComment();
            return comment == null || comment.trim().isEmpty() ? null : comment.trim();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getVersion() {
        return "stub-1.0";
    }
}
