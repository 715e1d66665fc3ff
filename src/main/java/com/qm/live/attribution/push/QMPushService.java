/*
 * Empty subclass of JPush's JCommonService that adds no behaviour of its own.
 */
package com.qm.live.attribution.push;

import cn.jpush.android.service.JCommonService;

public class QMPushService extends JCommonService {
}
