/*
 * Binds two coupons through CouponsAdapter into a ListView and reads back each row's texts by
 * resource id, then checks view reuse and getItem. Robolectric's populateItems creates the rows,
 * and QGSdkUtils.getResId finds ids by name.
 */
package com.fenrotec.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrotec.entity.WalletInfo;
import com.fenrotec.utils.QGSdkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.TimeZone;

/** Coupon rows bound in a ListView. */
@RunWith(RobolectricTestRunner.class)
public class CouponsAdapterTest {

    /**
     * Looks up the view id at run time from its "R.id." name.
     */
    private static String text(Activity activity, View row, String id) {
        return ((TextView) row.findViewById(QGSdkUtils.getResId(activity, "R.id." + id))).getText().toString();
    }

    @Test
    public void rowsShowRateTitleDescriptionAndExpiry() {
        // The expiry is formatted in the default time zone; pinning the zone makes the epoch
        // seconds map to the asserted day on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        activity.setContentView(list);
        // The rate is stored with a trailing suffix character but shown as the bare number, for
        // example 8 for the first coupon.
        List<WalletInfo.Coupons> coupons = List.of(
                new WalletInfo.Coupons("New player", "Any order", "8折", 1798646400L),
                new WalletInfo.Coupons("VIP", "Orders over 30", "5折", 1767196800L));
        CouponsAdapter adapter = new CouponsAdapter(activity, coupons);
        list.setAdapter(adapter);
        shadowOf(list).populateItems();

        View first = list.getChildAt(0);
        assertEquals("8", text(activity, first, "qg_coupons_item_ratetxt"));
        assertEquals("New player", text(activity, first, "qg_coupons_item_title"));
        assertEquals("Any order", text(activity, first, "qg_coupons_item_desc"));
        assertEquals("有效期至: 2026-12-31", text(activity, first, "qg_voucher_item_timelimit"));
        assertEquals("5", text(activity, list.getChildAt(1), "qg_coupons_item_ratetxt"));
        assertEquals(2, list.getChildCount());
        // A row scrolled out and reused for another position shows that position's coupon.
        View reused = adapter.getView(1, first, list);
        assertEquals("VIP", text(activity, reused, "qg_coupons_item_title"));
        assertEquals("5", text(activity, reused, "qg_coupons_item_ratetxt"));
        // The item at a position is that position's coupon.
        assertEquals(coupons.get(1), adapter.getItem(1));
    }
}
