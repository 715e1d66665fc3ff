// Replacement for the QuickGame SDK's wallet: its coupons.
package com.fenrotec.entity;

public class WalletInfo {

    public static class Coupons {
        private final String name;
        private final String desc;
        private final String rateTxt;
        private final long etimeUnix;

        /** etimeUnix: expiry, in seconds. */
        public Coupons(String name, String desc, String rateTxt, long etimeUnix) {
            this.name = name;
            this.desc = desc;
            this.rateTxt = rateTxt;
            this.etimeUnix = etimeUnix;
        }

        public String getName() {
            return name;
        }

        public String getDesc() {
            return desc;
        }

        public String getRateTxt() {
            return rateTxt;
        }

        public long getEtimeUnix() {
            return etimeUnix;
        }
    }
}
