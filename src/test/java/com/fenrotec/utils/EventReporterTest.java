/*
 * Checks the JSON body that EventReporter POSTs and the cases where it sends nothing. Setup uses
 * reflection to swap the class's private static httpClient for one whose interceptor records the
 * request's scheme and then rewrites it to plain HTTP on a MockWebServer. This lets the reporter's
 * own URL reach the local server. The product and channel codes are static fields set before each
 * test. The DataManager entries are reset afterwards because the singleton outlives the test.
 */
package com.fenrotec.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.fenrotec.constant.Constant;
import com.fenrotec.entity.InitData;
import com.fenrotec.entity.QGUserInfo;
import com.fenrotec.manager.DataManager;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Events are POSTed as JSON; the code's own URL is routed to a local server by the test's client. */
@RunWith(RobolectricTestRunner.class)
public class EventReporterTest {
    private final MockWebServer server = new MockWebServer();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Written on the client's call thread and read on the test thread, hence volatile.
     */
    private volatile String sentScheme;

    @Before
    public void routeToLocalServer() throws Exception {
        server.start();
        HttpUrl local = server.url("/");
        // Only scheme, host and port change, so the path the reporter built, checked as /put,
        // reaches the server unchanged.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            sentScheme = chain.request().url().scheme();
            return chain.proceed(chain.request().newBuilder().url(chain.request().url().newBuilder()
                    .scheme("http").host(local.host()).port(local.port()).build()).build());
        }).build();
        // The field name must match EventReporter's, or setup fails with NoSuchFieldException; the
        // swap holds for every later call in the process.
        Field field = EventReporter.class.getDeclaredField("httpClient");
        field.setAccessible(true);
        field.set(null, client);
        Constant.PRODUCT_ID = "pc-1";
        Constant.CHANNEL_ID = "ch-1";
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
        DataManager.getInstance().setData("initData", null);
        DataManager.getInstance().setData("userInfo", null);
    }

    /**
     * Waits up to 10 seconds, since the post may be made off the test thread, and parses the body
     * of the next request as JSON.
     */
    private JSONObject next() throws Exception {
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("/put", request.getPath());
        return new JSONObject(request.getBody().readUtf8());
    }

    @Test
    public void eventsArePostedAsJson() throws Exception {
        // MockWebServer answers each request with the next queued response, so there is one per
        // event.
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        // The uid in the posted body comes from this stored user info.
        DataManager.getInstance().setData("userInfo", new QGUserInfo("u1", -1, "0"));
        EventReporter.reportEvent(context, "login", new JSONObject().put("way", "guest"));
        JSONObject body = next();
        assertEquals("qg_android", body.getString("platform"));
        assertEquals("u1", body.getString("uid"));
        assertEquals("pc-1", body.getString("productCode"));
        assertEquals("ch-1", body.getString("channelCode"));
        assertEquals("login", body.getString("eventName"));
        assertEquals("guest", body.getJSONObject("eventParams").getString("way"));
        // The event leaves the device encrypted.
        assertEquals("https", sentScheme);

        // With null params, eventParams is sent as an empty string rather than an empty object,
        // and the device id passed in replaces the usual one.
        EventReporter.reportEventWithCpID(context, "pay", null, "cp-device");
        body = next();
        assertEquals("cp-device", body.getString("deviceId"));
        assertEquals("", body.getString("eventParams"));
    }

    @Test
    public void eventsAreDroppedBeforeInitDataOrWhenTurnedOff() throws Exception {
        // No initData is stored yet, so this event is dropped; the initData set next is expected
        // to switch reporting off as well.
        EventReporter.reportEvent(context, "应用进入前台", null);
        DataManager.getInstance().setData("initData", new InitData(-1, 0));
        EventReporter.reportEvent(context, "login", null);
        // A one-second wait that sees no request shows that both calls were dropped.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }
}
