// Stand-in for the ToBid ad network SDK: its global ad configuration.
package com.windmill.sdk;

public class WMAdConfig {

    public static class Builder {
        public WMAdConfig build() {
            return new WMAdConfig();
        }
    }
}
