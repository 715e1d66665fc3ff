/*
 * Holds one process-wide consent flag that callers set. requirePrivacyAgreed throws
 * IllegalStateException with integration guidance while that flag is false. The flag is volatile,
 * so a value set on one thread is seen by the others.
 */
package com.qm.live.attribution;

public final class PrivacyGate {
    private static volatile boolean privacyAgreed;

    private PrivacyGate() {
    }

    public static void setPrivacyAgreed(boolean agreed) {
        privacyAgreed = agreed;
    }

    public static boolean isPrivacyAgreed() {
        return privacyAgreed;
    }

    /**
     * The config argument is accepted but not read, so the result equals isPrivacyAgreed().
     */
    public static boolean isPrivacyAgreed(QMLiveAttributionConfig config) {
        return privacyAgreed;
    }

    public static void requirePrivacyAgreed(QMLiveAttributionConfig config) {
        if (!isPrivacyAgreed(config)) {
            throw new IllegalStateException(
                    "Privacy is not agreed. New integrations must use QMLiveAttributionSDK.showQuickGamePrivacyThenInit(...), "
                            + "or the advanced delayed path showQuickGamePrivacy(...) -> quickgame_privacy_success -> init(...). "
                            + "The SDK sets the privacy gate after the QuickGame official privacy dialog is accepted. "
                            + "Do not call init(...) before the first-screen privacy flow succeeds.");
        }
    }
}
