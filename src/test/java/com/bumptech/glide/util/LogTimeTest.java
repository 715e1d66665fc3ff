/*
 * Checks LogTime's elapsed milliseconds by advancing Robolectric's shadow clock a fixed step
 * instead of sleeping.
 */
package com.bumptech.glide.util;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The elapsed time between two readings, in milliseconds. */
@RunWith(RobolectricTestRunner.class)
public class LogTimeTest {

    @Test
    public void elapsedMillisFollowsTheClock() {
        long start = LogTime.getLogTime();
        // With the clock moved by hand, the elapsed reading should equal the step, here 250 ms.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(250));
        assertEquals(250.0, LogTime.getElapsedMillis(start), 0.001);
    }
}
