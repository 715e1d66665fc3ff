// Replacement for the QuickGame SDK's init data (the server's answer to init).
package com.fenrotec.entity;

public class InitData {
    private final int adSdkTimes;
    private final ProductConfig productconfig;

    /** adSdkTimes: days after registration that ad reports go on (-1: no limit); enableEvt 0 turns events off. */
    public InitData(int adSdkTimes, int enableEvt) {
        this.adSdkTimes = adSdkTimes;
        this.productconfig = new ProductConfig(new HideMyFunc(enableEvt));
    }

    public int getAdSdkTimes() {
        return adSdkTimes;
    }

    public ProductConfig getProductconfig() {
        return productconfig;
    }

    public static class ProductConfig {
        private final HideMyFunc hideMyFunc;

        ProductConfig(HideMyFunc hideMyFunc) {
            this.hideMyFunc = hideMyFunc;
        }

        public HideMyFunc getHideMyFunc() {
            return hideMyFunc;
        }
    }

    public static class HideMyFunc {
        private final int enableEvt;

        HideMyFunc(int enableEvt) {
            this.enableEvt = enableEvt;
        }

        public int getEnableEvt() {
            return enableEvt;
        }
    }
}
