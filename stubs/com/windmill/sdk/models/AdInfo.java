// Stand-in for the ToBid ad network SDK: what it says of the ad being shown.
package com.windmill.sdk.models;

public class AdInfo {
    private final String placementId;
    private final String networkPlacementId;
    private final int networkId;
    private final int adType;
    private final String eCPM;

    public AdInfo(String placementId, String networkPlacementId, int networkId, int adType, String eCPM) {
        this.placementId = placementId;
        this.networkPlacementId = networkPlacementId;
        this.networkId = networkId;
        this.adType = adType;
        this.eCPM = eCPM;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getNetworkPlacementId() {
        return networkPlacementId;
    }

    public int getNetworkId() {
        return networkId;
    }

    public int getAdType() {
        return adType;
    }

    /** In fen, as text. */
    public String geteCPM() {
        return eCPM;
    }
}
