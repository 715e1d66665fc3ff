// Stand-in for the JPush push SDK (its server can't be had). init makes a registration id and
// keeps it; alias and tag operations keep their state in the app's preferences and deliver their
// result, with the caller's sequence, to the app's JPushMessageReceiver by a broadcast.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import cn.jpush.android.data.JPushConfig;
import cn.jpush.android.service.JPushMessageReceiver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public final class JPushInterface {
    private static final String TAG = "JPush";
    private static final Pattern TAG_CHARS = Pattern.compile("[\\p{L}\\p{N}_!@#$&*+=.|-]+");
    private static final int MAX_TAG_BYTES = 40;

    private JPushInterface() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("jpush_stub", Context.MODE_PRIVATE);
    }

    /**
     * Only logs here, while JPush uses the flag to switch its own debug logging.
     */
    public static void setDebugMode(boolean debug) {
        Log.i(TAG, "setDebugMode " + debug);
    }

    public static void init(Context context, JPushConfig config) {
        if (config == null || config.getjAppKey() == null || config.getjAppKey().trim().isEmpty()) {
            throw new IllegalArgumentException("JPush app key is empty");
        }
        String id = getRegistrationID(context);
        if (id.isEmpty()) {
            // The id is made locally and at once here; JPush gets it from its server after
            // registering, and its getRegistrationID gives an empty string until then.
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
            prefs(context).edit().putString("registration_id", id).apply();
        }
        Log.i(TAG, "init appKey=" + config.getjAppKey() + " registrationId=" + id);
        send(context, new Intent().putExtra("kind", "register").putExtra("registrationId", id));
    }

    /**
     * The channel is only logged and then dropped, whereas JPush applies it to the app.
     */
    public static void setChannel(Context context, String channel) {
        Log.i(TAG, "setChannel " + channel);
    }

    public static String getRegistrationID(Context context) {
        return prefs(context).getString("registration_id", "");
    }

    public static void setAlias(Context context, int sequence, String alias) {
        prefs(context).edit().putString("alias", alias).apply();
        sendAlias(context, sequence, alias);
    }

    public static void deleteAlias(Context context, int sequence) {
        prefs(context).edit().remove("alias").apply();
        sendAlias(context, sequence, null);
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        saveTags(context, sequence, new LinkedHashSet<>(tags));
    }

    public static void addTags(Context context, int sequence, Set<String> tags) {
        Set<String> all = tags(context);
        all.addAll(tags);
        saveTags(context, sequence, all);
    }

    public static void deleteTags(Context context, int sequence, Set<String> tags) {
        Set<String> all = tags(context);
        all.removeAll(tags);
        saveTags(context, sequence, all);
    }

    public static void cleanTags(Context context, int sequence) {
        saveTags(context, sequence, new LinkedHashSet<String>());
    }

    /** Keeps the tags made of letters, digits and _!@#$&*+=.|- of at most 40 bytes. */
    public static Set<String> filterValidTags(Set<String> tags) {
        Set<String> valid = new LinkedHashSet<>();
        for (String tag : tags) {
            if (tag != null && TAG_CHARS.matcher(tag).matches()
                    && tag.getBytes(StandardCharsets.UTF_8).length <= MAX_TAG_BYTES) {
                valid.add(tag);
            }
        }
        return valid;
    }

    /**
     * Only a stored flag here; nothing is paused, while JPush stops its push service until
     * resumePush.
     */
    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean("stopped", true).apply();
        Log.i(TAG, "stopPush");
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean("stopped", false).apply();
        Log.i(TAG, "resumePush");
    }

    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean("stopped", false);
    }

    private static Set<String> tags(Context context) {
        return new LinkedHashSet<>(prefs(context).getStringSet("tags", new HashSet<String>()));
    }

    private static void saveTags(Context context, int sequence, Set<String> tags) {
        prefs(context).edit().putStringSet("tags", new HashSet<>(tags)).apply();
        Log.i(TAG, "tags sequence=" + sequence + " " + tags);
        // No errorCode extra is put, so every result reads as success; JPush can report failure
        // codes.
        send(context, new Intent().putExtra("kind", "tags").putExtra("sequence", sequence)
                .putStringArrayListExtra("tags", new ArrayList<>(tags)));
    }

    private static void sendAlias(Context context, int sequence, String alias) {
        Log.i(TAG, "alias sequence=" + sequence + " " + alias);
        send(context, new Intent().putExtra("kind", "alias").putExtra("sequence", sequence)
                .putExtra("alias", alias));
    }

    private static void send(Context context, Intent intent) {
        context.sendBroadcast(intent.setAction(JPushMessageReceiver.ACTION).setPackage(context.getPackageName()));
    }
}
