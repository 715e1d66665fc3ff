/*
 * Shows one row per coupon in a list picker and fills each row's text from the matching
 * WalletInfo.Coupons entry. getView inflates a row layout only when no recycled view is passed in,
 * caches its child views in a ViewHolder stored as the view's tag, and reuses that holder for
 * later positions. Layout and view ids are looked up by name through QGSdkUtils.getResId.
 */
package com.fenrotec.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrotec.entity.WalletInfo;
import com.fenrotec.utils.QGSdkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for the coupon picker. Row count and items follow couponsList; holderList holds one
 * entry per inflated row in inflation order, not one per position.
 */
public class CouponsAdapter extends BaseAdapter {

    /**
     * May be null; getCount then reports 0, so the list never asks getItem or getView for a
     * position.
     */
    private List<WalletInfo.Coupons> couponsList;
    private Activity mActivity;
    /**
     * Public so callers can reach the cached row views, for example the check image, after rows
     * have been shown.
     */
    public List<ViewHolder> holderList = new ArrayList<>();

    public CouponsAdapter(Activity activity, List<WalletInfo.Coupons> mCouponsList) {
        this.couponsList = mCouponsList;
        this.mActivity = activity;
    }

    @Override
    public int getCount() {
        if (this.couponsList == null) {
            return  0;
        }
        return this.couponsList.size();
    }

    @Override
    public Object getItem(int i) {
        return couponsList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so ids are not stable if couponsList is reordered.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A null view means the list has no recycled row to offer. The holder must be set as the
        // tag here, because the else branch reads it back from any reused view.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(this.mActivity).inflate(
                    QGSdkUtils.getResId(this.mActivity, "R.layout.qg_coupons_item"),
                    viewGroup, false
            );
            holder.check = view.findViewById(QGSdkUtils.getResId(this.mActivity, "R.id.qg_coupons_item_check"));
            holder.rateTxt = view.findViewById(QGSdkUtils.getResId(this.mActivity, "R.id.qg_coupons_item_ratetxt"));
            holder.title = view.findViewById(QGSdkUtils.getResId(this.mActivity, "R.id.qg_coupons_item_title"));
            holder.timelimit = view.findViewById(QGSdkUtils.getResId(this.mActivity, "R.id.qg_voucher_item_timelimit"));
            holder.desc = view.findViewById(QGSdkUtils.getResId(this.mActivity, "R.id.qg_coupons_item_desc"));
            view.setTag(holder);
            this.holderList.add(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        String rateTxt = this.couponsList.get(i).getRateTxt();
        // Shows only the second-to-last character of rateTxt, which must be at least two
        // characters long or substring throws. Example: "ab9c" has length 4, so this is
        // substring(2, 3), which gives "9".
        holder.rateTxt.setText(rateTxt.substring(rateTxt.length() - 2, rateTxt.length() - 1));

        holder.desc.setText(this.couponsList.get(i).getDesc());
        holder.title.setText(this.couponsList.get(i).getName());
        // The label means "valid until", followed by the coupon's end timestamp as formatted by
        // QGSdkUtils.stampToDate.
        holder.timelimit.setText("有效期至: " + QGSdkUtils.stampToDate(this.couponsList.get(i).getEtimeUnix()));
        return view;
    }

    /**
     * Holds the row's child views so that recycled rows skip the findViewById lookups.
     */
    public static class ViewHolder {
        public ImageView check;
        public TextView rateTxt, title, timelimit, desc;
    }
}
