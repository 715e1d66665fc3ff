// Stand-in for the JPush push SDK: its start configuration.
package cn.jpush.android.data;

public class JPushConfig {
    private String appKey;

    public void setjAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getjAppKey() {
        return appKey;
    }
}
