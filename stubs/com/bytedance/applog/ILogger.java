// Stand-in for the AppLog (ByteDance analytics) SDK: its log sink.
package com.bytedance.applog;

public interface ILogger {
    void log(String msg, Throwable throwable);
}
