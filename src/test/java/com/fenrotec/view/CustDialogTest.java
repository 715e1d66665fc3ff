/*
 * Drives CustDialog through its texts, QR image, two jump buttons, image save and close. Setup
 * encodes an 8x8 black PNG and queues it on a MockWebServer, whose URL serves as the QR address,
 * and stores a user in DataManager. Each test builds the dialog through show(). That helper
 * overrides onDismiss to count calls and idles the main looper so posted view work finishes. The
 * tests expect onDismiss to count only the close button, while a jump button hides the dialog
 * without it.
 */
package com.fenrotec.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrotec.entity.QGUserInfo;
import com.fenrotec.manager.DataManager;
import com.fenrotec.utils.QGSdkUtils;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The customer-service dialog shows its texts and QR image, jumps, saves and closes. */
@RunWith(RobolectricTestRunner.class)
public class CustDialogTest {
    private final MockWebServer server = new MockWebServer();
    private Activity activity;
    private int dismissed;

    @Before
    public void setUp() throws Exception {
        // A PNG that can be decoded gives the QR view a real image to show.
        Bitmap qr = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        qr.eraseColor(Color.BLACK);
        Buffer png = new Buffer();
        qr.compress(Bitmap.CompressFormat.PNG, 100, png.outputStream());
        server.enqueue(new MockResponse().setBody(png));
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The third value, "2", is what the WeChat-style jump later stores under the key qg_u1.
        DataManager.getInstance().setData("userInfo", new QGUserInfo("u1", -1, "2"));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        DataManager.getInstance().setData("userInfo", null);
    }

    /**
     * Each call builds a new dialog; the anonymous subclass counts onDismiss calls in the
     * dismissed field.
     */
    private CustDialog show() {
        CustDialog dialog = new CustDialog(activity, "<p>Ask us<img src=\"a.png\"></p>", "mqqwpa://chat?uin=1",
                "weixin://dl/chat", server.url("/qr.png").toString(), "9:00-18:00") {
            @Override
            public void onDismiss() {
                dismissed++;
            }
        };
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * The generic return lets callers assign to the view type they need without a cast; a wrong
     * type fails at the assignment with ClassCastException.
     */
    private <T extends android.view.View> T view(CustDialog dialog, String name) {
        return dialog.findViewById(QGSdkUtils.getResId(activity, "R.id." + name));
    }

    @Test
    public void showsTextsAndTheQrImage() throws Exception {
        CustDialog dialog = show();
        assertEquals("上班时间 9:00-18:00", ((TextView) view(dialog, "qg_cust_worktime")).getText().toString());
        // A sizing style is inserted into each img tag before the HTML is loaded, so wide images
        // fit the view's width.
        assertEquals("<p>Ask us<img style=\"max-width:100%;height:auto\" src=\"a.png\"></p>",
                shadowOf((WebView) view(dialog, "qg_cust_text")).getLastLoadDataWithBaseURL().data);
        // Confirms the QR fetch reached the server before the test waits for the image.
        assertNotNull(server.takeRequest(10, TimeUnit.SECONDS));
        ImageView qr = view(dialog, "qg_cust_qrcode");
        // The image arrives off the main thread, so this polls up to 100 times at 50 ms, about 5
        // seconds, idling the looper so the posted update can land.
        for (int i = 0; i < 100 && qr.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(qr.getDrawable());
    }

    @Test
    public void jumpButtonsOpenTheirUrls() {
        CustDialog dialog = show();
        ((TextView) view(dialog, "qg_cust_button_wx")).performClick();
        assertEquals("weixin://dl/chat", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
        // The jump also records the user's value under "qg_" plus the uid in the "quickgame"
        // preferences.
        assertEquals("2", activity.getSharedPreferences("quickgame", 0).getString("qg_u1", null));
        assertFalse(dialog.isShowing());

        dialog = show();
        ((TextView) view(dialog, "qg_cust_button_qq")).performClick();
        assertEquals("mqqwpa://chat?uin=1", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
        // Neither jump goes through onDismiss, so the count is still 0.
        assertEquals(0, dismissed);
    }

    @Test
    public void saveNeedsPermissionAndCloseDismisses() {
        CustDialog dialog = show();
        ((TextView) view(dialog, "qg_cust_save")).performClick();
        // Without the storage permission, the save shows this toast instead of writing.
        assertEquals("请先在手机设置内打开游戏的读写内存权限哦！", ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((TextView) view(dialog, "qg_cust_save")).performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // The image lands in the camera folder of external storage; exactly one file shows that
        // the first, refused click saved nothing.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").listFiles();
        assertEquals(1, saved.length);

        ((android.view.View) view(dialog, "qg_cust_close")).performClick();
        assertEquals(1, dismissed);
        assertFalse(dialog.isShowing());
        assertTrue(saved[0].length() > 0);
    }
}
