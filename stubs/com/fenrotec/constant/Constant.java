// Replacement for the QuickGame SDK's constants. QGManager.init fills the product and channel;
// HOST, the QuickGame server, comes from the system property quickgame.host (no fixed address).
package com.fenrotec.constant;

public final class Constant {
    public static volatile String HOST = System.getProperty("quickgame.host", "");
    public static volatile String PRODUCT_ID = "";
    public static volatile String CHANNEL_ID = "";
    public static volatile int VERSION_CODE = 0;

    private Constant() {
    }
}
