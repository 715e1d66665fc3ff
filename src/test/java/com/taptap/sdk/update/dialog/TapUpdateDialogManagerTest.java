/*
 * Exercises the TapUpdateDialogManager singleton against a MockWebServer that serves both the
 * update info and the download. Each test queues its responses first, since the server answers
 * requests in queue order: startUpdateGame fetches the info, then showDownloadDialog or the
 * confirm button fetches the file. Before each test the system property tapupdate.url is set to
 * the server's /update address, the path the info request is checked against. Background results
 * are waited for with await, which sleeps and idles the main looper so posted UI changes land.
 * tearDown dismisses dialogs and clears the singleton's force-update info so no test sees
 * another's state.
 */
package com.taptap.sdk.update.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;

import com.taptap.sdk.update.bean.ForceUpdateResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The update flows against a local server that serves the update info and a small file as the client. */
@RunWith(RobolectricTestRunner.class)
public class TapUpdateDialogManagerTest {
    /**
     * Shared by all tests, so anything set on it has to be reset in tearDown.
     */
    private static final TapUpdateDialogManager MANAGER = TapUpdateDialogManager.INSTANCE;
    /**
     * A new server per test; each enqueued response answers the next request whatever its path.
     */
    private final MockWebServer server = new MockWebServer();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server.start();
        System.setProperty("tapupdate.url", server.url("/update").toString());
        // setup() takes the activity through create, start and resume so dialogs can be shown on
        // it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Iterates a copy so dismissing cannot disturb the shown-dialog list while it is walked.
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            dialog.dismiss();
        }
        shadowOf(Looper.getMainLooper()).idle();
        MANAGER.setForceUpdateInfo(null);
        server.shutdown();
    }

    /**
     * Polls at most 200 times with 25 ms sleeps, about 5 seconds, idling the main looper each
     * round; the final assert fails the test if the condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Null when the newest dialog is of another kind, such as the loading or install-confirm
     * dialog.
     */
    private static TapUpdateDialog updateDialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest instanceof TapUpdateDialog ? (TapUpdateDialog) latest : null;
    }

    private void serveUpdateInfo() {
        // The url_tpl points back at this server, so a later download takes the next queued
        // response.
        server.enqueue(new MockResponse().setBody("{\"need_update\":true,\"notify\":true,\"app_info\":\"v2\","
                + "\"download\":{\"url_tpl\":\"" + server.url("/taptap.apk") + "\"},"
                + "\"update_uri_tpl\":\"taptap://taptap.com/app?id=7\",\"web_install_url\":\"https://web.invalid/tap\"}"));
    }

    @Test
    public void startUpdateGameShowsLoadingThenTheUpdateDialog() throws Exception {
        serveUpdateInfo();
        MANAGER.startUpdateGame(activity);
        // The loading dialog is already showing when startUpdateGame returns, before the info
        // arrives.
        assertTrue(ShadowDialog.getLatestDialog() instanceof TapUpdateLoadingDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        await(() -> updateDialog() != null && updateDialog().isShowing());
        assertEquals("v2", updateDialog().getAppInfoView().getText().toString());
        assertEquals(View.VISIBLE, updateDialog().getConfirmButton().getVisibility());
        // The info request carries package_name in its query.
        assertTrue(server.takeRequest(1, TimeUnit.SECONDS).getPath().startsWith("/update?package_name="));
    }

    @Test
    public void withTapTapInstalledTheUpdateGoesToTheClient() throws Exception {
        PackageInfo tap = new PackageInfo();
        tap.packageName = "com.taptap";
        // This version must come back in the request as tap_version_code=300.
        tap.setLongVersionCode(300);
        shadowOf(activity.getPackageManager()).installPackage(tap);
        serveUpdateInfo();
        MANAGER.startUpdateGame(activity);
        // With TapTap installed the manager is expected to open update_uri_tpl in the client
        // instead of showing the update dialog.
        await(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("taptap://taptap.com/app?id=7", intent.getDataString());
        assertTrue(server.takeRequest(1, TimeUnit.SECONDS).getPath().contains("tap_version_code=300"));
        // The loading dialog must be closed on this path too.
        assertTrue(ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof TapUpdateLoadingDialog && d.isShowing()));
    }

    @Test
    public void downloadEndsInTheInstallPanel() throws Exception {
        // Any bytes will do as the file; the install step is only checked as an intent.
        server.enqueue(new MockResponse().setBody("not really an apk"));
        MANAGER.showDownloadDialog(activity, "v2", Collections.emptyList(), server.url("/taptap.apk").toString());
        TapUpdateDialog dialog = updateDialog();
        assertEquals("正在下载 TapTap", dialog.getContentTitleView().getText().toString());

        await(() -> dialog.getDialogState() == TapUpdateDialogState.INSTALL);
        // A finished download leaves the bar at 100 and turns the button into install.
        assertEquals(100, dialog.getProgressBar().getProgress());
        assertEquals("安装 TapTap", dialog.getFuncButton().getText().toString());
        // The install intent is started without a click once the file is saved under tap_update.
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/tap_update/taptap.apk"));
    }

    @Test
    public void badUrlShowsTheErrorWithTheBrowserLink() {
        // The ftp link puts the dialog straight into the link-error state, with no await needed.
        MANAGER.showDownloadDialog(activity, "v2", Collections.emptyList(), "ftp://files.invalid/tap.apk");
        TapUpdateDialog dialog = updateDialog();
        assertEquals("文件下载链接异常,请通过浏览器链接重试", dialog.getErrorTipsView().getText().toString());
        // A bad link offers no retry, only close and the browser link.
        assertEquals(View.GONE, dialog.getRetryButton().getVisibility());
        assertEquals(View.VISIBLE, dialog.getCloseButton().getVisibility());
        Spanned link = (Spanned) dialog.getWebInstallView().getText();
        // The first WebInstallClickableSpan must cover exactly " 链接 ", spaces included.
        WebInstallClickableSpan span = link.getSpans(0, link.length(), WebInstallClickableSpan.class)[0];
        assertEquals(" 链接 ", link.subSequence(link.getSpanStart(span), link.getSpanEnd(span)).toString());
    }

    @Test
    public void failedDownloadsOfferRetryThenCloseThenTheBrowserLink() throws Exception {
        // Three 500 responses fail the first download and both retries: after one failure only
        // retry shows, after two close is added, after three the browser link appears too.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setResponseCode(500));
        }
        MANAGER.showDownloadDialog(activity, "v2", Collections.emptyList(), server.url("/taptap.apk").toString());
        TapUpdateDialog dialog = updateDialog();
        await(() -> dialog.getRetryButton().getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, dialog.getCloseButton().getVisibility());
        assertEquals(View.GONE, dialog.getWebInstallView().getVisibility());

        dialog.getRetryButton().performClick();
        await(() -> dialog.getRetryButton().getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, dialog.getCloseButton().getVisibility());
        assertEquals(View.GONE, dialog.getWebInstallView().getVisibility());

        dialog.getRetryButton().performClick();
        await(() -> dialog.getRetryButton().getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, dialog.getWebInstallView().getVisibility());
        // Three requests in all show each retry makes one new download attempt.
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void updateInTapAppOpensTheUpdateUri() {
        // The URI given first is the one the VIEW intent must carry.
        MANAGER.setForceUpdateInfo(new ForceUpdateResult("taptap://taptap.com/app?id=9", "v3", null));
        // No server response is queued: the URI comes from the info set just above.
        MANAGER.updateInTapApp(activity, "tap_update");
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("taptap://taptap.com/app?id=9", intent.getDataString());
    }

    @Test
    public void installSuccessShowsTheOpenTapTapDialog() throws Exception {
        serveUpdateInfo();
        // Two responses in order: the update info, then the file for the download the confirm
        // button starts.
        server.enqueue(new MockResponse().setBody("not really an apk"));
        MANAGER.startUpdateGame(activity);
        await(() -> updateDialog() != null && updateDialog().isShowing());
        TapUpdateDialog dialog = updateDialog();
        dialog.getConfirmButton().performClick();
        await(() -> dialog.getDialogState() == TapUpdateDialogState.INSTALL);
        // Advances the looper clock by 300 ms so work scheduled within that time runs, which
        // brings up the install-confirm dialog.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        TapUpdateInstallConfirmDialog confirm = (TapUpdateInstallConfirmDialog) ShadowDialog.getLatestDialog();
        // Drops the install intent so the next started activity read is the one from the function
        // button.
        shadowOf(activity.getApplication()).clearNextStartedActivities();

        // Saying TapTap is installed closes the confirm dialog and returns the update dialog to
        // the UPDATE state with the app info.
        confirm.getInstalledButton().performClick();
        assertTrue(!confirm.isShowing() && dialog.isShowing());
        assertEquals("打开 TapTap 去更新", dialog.getFuncButton().getText().toString());
        assertEquals("更新游戏，需使用 TapTap 客户端", dialog.getTitleView().getText().toString());
        assertTrue(dialog.getTitleView().isShown() && dialog.getAppInfoView().isShown());
        assertEquals("v2", dialog.getAppInfoView().getText().toString());
        assertEquals(TapUpdateDialogState.UPDATE, dialog.getDialogState());
        dialog.getFuncButton().performClick();
        assertEquals("taptap://taptap.com/app?id=7",
                shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
    }
}
