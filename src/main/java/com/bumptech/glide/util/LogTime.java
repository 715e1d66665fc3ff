package com.bumptech.glide.util;

import android.os.SystemClock;

public final class LogTime {
  private static final double MILLIS_MULTIPLIER;

  static {
    // Scales nanoseconds to milliseconds, e.g. 2,500,000 ns elapsed gives 2.5 ms.
    MILLIS_MULTIPLIER = 1d / Math.pow(10, 6);
  }

  private LogTime() { }

  /**
   * Gets a timestamp that should only ever be used for logging and
   * comparisons to other values returned by this method.
   *
   * @return a timestamp in nanos.
   */
  public static long getLogTime() {
    // Elapsed-realtime clock, so values only mean something when subtracted from each other.
    return SystemClock.elapsedRealtimeNanos();
  }

  /**
   * Gets the elapsed time since a call to {@link #getLogTime()}.
   *
   * @param logTime a time retrieved from {@link #getLogTime()}.
   * @return the time elapsed in millis.
   */
  public static double getElapsedMillis(long logTime) {
    return (getLogTime() - logTime) * MILLIS_MULTIPLIER;
  }
}
