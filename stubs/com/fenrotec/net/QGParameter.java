// Replacement for the QuickGame SDK's request parameters: each request also carries the product,
// channel and package.
package com.fenrotec.net;

import android.content.Context;

import com.fenrotec.constant.Constant;

import java.util.LinkedHashMap;
import java.util.Map;

public class QGParameter {
    private final Map<String, String> params = new LinkedHashMap<>();

    public QGParameter(Context context) {
        params.put("productCode", Constant.PRODUCT_ID);
        params.put("channelCode", Constant.CHANNEL_ID);
        params.put("packageName", context.getPackageName());
    }

    public QGParameter addParameter(String key, Object value) {
        params.put(key, value == null ? "" : String.valueOf(value));
        return this;
    }

    public Map<String, String> create() {
        return new LinkedHashMap<>(params);
    }
}
