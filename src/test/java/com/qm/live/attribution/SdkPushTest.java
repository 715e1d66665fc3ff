/*
 * Exercises the push API of QMLiveAttributionSDK with push turned on. pushReady writes the
 * manifest app key, readies the SDK with push enabled, installs the callback and starts push after
 * privacy, then clears anything heard during setup. The callback turns each event into a short
 * string in heard, so tests compare whole lists in order. Results that arrive as broadcasts or
 * alias and tag answers are checked after an idle of the main looper. Test methods run in name
 * order.
 */
package com.qm.live.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.qm.live.attribution.push.QMPushAliasTagResult;
import com.qm.live.attribution.push.QMPushCallback;
import com.qm.live.attribution.push.QMPushMessage;
import com.qm.live.attribution.push.QMPushNotificationMessage;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Push through JPush for a host that turned it on, results back through QMPushReceiver. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SdkPushTest {
    /**
     * Event strings in arrival order; emptied at the end of pushReady.
     */
    private final List<String> heard = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each method records one prefixed string, for example "alias:5:hero" for an alias result with
     * sequence 5 and alias hero.
     */
    private final QMPushCallback callback = new QMPushCallback() {
        public void onRegistrationId(String registrationId) {
            heard.add("id:" + registrationId);
        }

        public void onNotificationReceived(QMPushNotificationMessage message) {
            heard.add("arrived:" + message.getTitle());
        }

        public void onNotificationOpened(QMPushNotificationMessage message) {
            heard.add("opened:" + message.getTitle() + ":" + message.getDeepLink());
        }

        public void onCustomMessage(QMPushMessage message) {
            heard.add("message:" + message.getMessageId() + ":" + message.getMessage());
        }

        public void onAliasResult(QMPushAliasTagResult result) {
            heard.add("alias:" + result.getSequence() + ":" + result.getAlias());
        }

        public void onTagsResult(QMPushAliasTagResult result) {
            heard.add("tags:" + result.getSequence());
        }

        public void onPushError(String operation, String message) {
            heard.add("error:" + operation + ":" + message);
        }
    };

    /**
     * The app key must be in meta-data before ready(), and the callback must be set before the
     * calls whose results it should hear.
     */
    private void pushReady(String appKey) {
        SdkHost.metaData("JPUSH_APPKEY", appKey);
        SdkHost.ready(SdkHost.config().setJpushEnabled(true));
        QMLiveAttributionSDK.setPushCallback(callback);
        QMLiveAttributionSDK.initPushAfterPrivacy(app);
        SdkHost.idle();
        heard.clear();
    }

    /**
     * LinkedHashSet keeps the tags in the order given.
     */
    private static Set<String> tags(String... tags) {
        return new LinkedHashSet<>(List.of(tags));
    }

    @Test
    public void initGivesARegistrationId() {
        pushReady("key-1");
        String id = QMLiveAttributionSDK.getPushRegistrationId(app);
        // Reading the id also fires onRegistrationId with that same id, and nothing else is heard.
        assertEquals(List.of("id:" + id), heard);
    }

    @Test
    public void placeholderKeyOrEmptyTagsSkipPush() {
        pushReady("key-1");
        // An empty set fails at once with an error event. In the add call, neither tag survives
        // the filter (one has a space, the other is 41 characters), so the error says none are
        // valid.
        QMLiveAttributionSDK.setPushTags(app, tags());
        QMLiveAttributionSDK.addPushTags(app, tags("bad tag", "x".repeat(41)));
        assertEquals(List.of("error:setPushTags:tags is empty.",
                "error:addPushTags:valid tags is empty after JPush filter."), heard);

        // The key "QK0" counts as missing: the id comes back empty and the skip is logged with
        // reason manifest_app_key_missing.
        pushReady("QK0");
        assertEquals("", QMLiveAttributionSDK.getPushRegistrationId(app));
        assertTrue(SdkHost.logged("QMLiveAttribution", "qm_jpush_call_skipped scene=getPushRegistrationId, reason=manifest_app_key_missing"));
    }

    @Test
    public void pushedMessagesReachTheCallback() {
        pushReady("key-1");
        // Both broadcasts target the app's own package, and the kind extra picks which callback
        // method runs.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .putExtra("kind", "message").putExtra("messageId", "m1").putExtra("message", "hello"));
        app.sendBroadcast(new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .putExtra("kind", "notification_opened").putExtra("title", "Sale").putExtra("deeplink", "game://shop"));
        SdkHost.idle();
        assertEquals(List.of("message:m1:hello", "opened:Sale:game://shop"), heard);
    }

    @Test
    public void setAliasAnswersWithItsSequence() {
        pushReady("key-1");
        // The alias is trimmed before it is set, so the result shows hero without spaces.
        QMLiveAttributionSDK.setPushAlias(app, " hero ");
        QMLiveAttributionSDK.deletePushAlias(app);
        SdkHost.idle();
        assertEquals(2, heard.size());
        assertTrue(heard.get(0), heard.get(0).matches("alias:\\d+:hero"));
        // Alias calls share one sequence counter, so the delete's result carries the next number
        // and a null alias.
        int first = Integer.parseInt(heard.get(0).split(":")[1]);
        assertEquals("alias:" + (first + 1) + ":null", heard.get(1));
    }

    @Test
    public void stopAndResumeKeepAFlag() {
        pushReady("key-1");
        // The stopped state reads back at once, with no idle needed.
        QMLiveAttributionSDK.stopPush(app);
        assertTrue(QMLiveAttributionSDK.isPushStopped(app));
        QMLiveAttributionSDK.resumePush(app);
        assertFalse(QMLiveAttributionSDK.isPushStopped(app));

        // Without POST_NOTIFICATIONS the request returns false; once the permission is granted it
        // returns true.
        assertFalse(QMLiveAttributionSDK.requestPushNotificationPermission(SdkHost.activity));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(QMLiveAttributionSDK.requestPushNotificationPermission(SdkHost.activity));
    }

    @Test
    public void tagResultsAnswerWithTheirSequence() {
        pushReady("key-1");
        QMLiveAttributionSDK.setPushTags(app, tags("a", "b"));
        QMLiveAttributionSDK.cleanPushTags(app);
        SdkHost.idle();
        assertEquals(2, heard.size());
        // As with aliases, consecutive tag calls take consecutive sequence numbers.
        int first = Integer.parseInt(heard.get(0).split(":")[1]);
        assertEquals("tags:" + (first + 1), heard.get(1));
    }
}
