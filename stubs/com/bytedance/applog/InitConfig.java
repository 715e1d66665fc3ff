// Stand-in for the AppLog (ByteDance analytics) SDK: its start configuration.
package com.bytedance.applog;

public class InitConfig {
    final String appId;
    final String channel;

    public InitConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    /**
     * These setters ignore their arguments in this stub, unlike AppLog's InitConfig, which keeps
     * each setting for AppLog.init to use, so log, logger and the other options change nothing
     * here.
     */
    public void setUriConfig(int uriConfig) {
    }

    public void setEnablePlay(boolean enable) {
    }

    public void setImeiEnable(boolean enable) {
    }

    public void setAbEnable(boolean enable) {
    }

    public void setAutoStart(boolean autoStart) {
    }

    public void setLogEnable(boolean enable) {
    }

    public void setLogger(ILogger logger) {
    }
}
