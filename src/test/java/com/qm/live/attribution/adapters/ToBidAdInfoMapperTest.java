/*
 * Checks how `ToBidAdInfoMapper` turns ToBid numeric codes and ecpm strings into the ad type,
 * network and yuan values of an `AdShowEvent`, including the fallback for a blank source id.
 */
package com.qm.live.attribution.adapters;

import static org.junit.Assert.assertEquals;

import com.qm.live.attribution.events.AdShowEvent;
import com.windmill.sdk.models.AdInfo;

import org.junit.Test;

/** How a ToBid ad's info becomes the ad show reported to Gravity. */
public class ToBidAdInfoMapperTest {

    @Test
    public void typesNetworksAndEcpmAreMapped() {
        // Codes without a mapping fall back to `"other"` for both the ad type and the network.
        assertEquals("interstitial", ToBidAdInfoMapper.mapAdType(4));
        assertEquals("other", ToBidAdInfoMapper.mapAdType(3));
        assertEquals("gdt", ToBidAdInfoMapper.mapAdnType(16));
        assertEquals("other", ToBidAdInfoMapper.mapAdnType(99));
        // The ecpm is in fen and is trimmed before parsing: `" 250 "` becomes 2.5 yuan. Negative
        // or non-numeric values become 0.
        assertEquals(2.5, ToBidAdInfoMapper.parseEcpmFenToYuan(" 250 "), 0);
        assertEquals(0.0, ToBidAdInfoMapper.parseEcpmFenToYuan("-5"), 0);
        assertEquals(0.0, ToBidAdInfoMapper.parseEcpmFenToYuan("abc"), 0);
    }

    @Test
    public void sourceFallsBackToThePlacement() {
        // The blank source id falls back to the placement id `"p1"`, and ecpm `"100"` fen becomes
        // 1.0 yuan.
        AdShowEvent event = ToBidAdInfoMapper.fromAdInfo(new AdInfo("p1", " ", 19, 7, "100"));
        assertEquals("p1", event.getAdSourceId());
        assertEquals("banner", event.getAdType());
        assertEquals("ks", event.getAdnType());
        assertEquals(1.0, event.getEcpmYuan(), 0);
    }
}
