/*
 * Verifies the crash handler's order of work. On an uncaught exception it posts a form to the
 * server, logs the answer, and only then calls the handler that was installed before it. The test
 * installs its own default handler first so that the crash handler captures it as the previous
 * one. It points the host property at a MockWebServer and crashes a spare thread. A latch and
 * atomics carry results from the crashing thread back to the test, and the finally block puts the
 * original default handler back.
 */
package com.fenrotec.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** An uncaught exception is posted to the QuickGame server, then handed to the previous handler. */
@RunWith(RobolectricTestRunner.class)
public class QGCrashHandlerTest {

    @Test
    public void crashIsPostedThenHandedOn() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("ok"));
        server.start();
        String host = server.url("").toString();
        // The server URL ends in a slash; cutting it lets the host value be joined to a request
        // path that starts with one.
        System.setProperty("quickgame.host", host.substring(0, host.length() - 1));

        CountDownLatch handedOn = new CountDownLatch(1);
        AtomicReference<Throwable> previousSaw = new AtomicReference<>();
        AtomicBoolean answeredFirst = new AtomicBoolean();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before initCrashHandler, so this lambda is the previous handler that the crash
        // handler passes the exception on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // The server's answer has been handled before the previous handler ends the process.
            answeredFirst.set(ShadowLog.getLogsForTag(QGCrashHandler.TAG).stream()
                    .anyMatch(l -> l.msg.contains("post cancle status: ok")));
            previousSaw.set(e);
            handedOn.countDown();
        });
        try {
            QGCrashHandler.getInstance().initCrashHandler(RuntimeEnvironment.getApplication());
            // The exception escapes this thread's run, so the default handler chain runs on this
            // thread.
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            crashing.start();
            crashing.join();

            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            assertEquals("/v1/system/crashReport", request.getPath());
            String form = request.getBody().readUtf8();
            assertTrue(form, form.contains("crashName=boom"));
            assertTrue(form, form.contains("IllegalStateException"));
            // The latch waits for the previous handler, which runs after the post, so the request
            // is checked first.
            assertTrue(handedOn.await(10, TimeUnit.SECONDS));
            assertEquals("boom", previousSaw.get().getMessage());
            assertTrue(answeredFirst.get());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
            server.shutdown();
        }
    }
}
