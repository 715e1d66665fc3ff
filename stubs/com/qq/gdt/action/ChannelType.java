// Stand-in for the GDT (Tencent ads) action SDK: where the app was installed from.
package com.qq.gdt.action;

public enum ChannelType {
    CHANNEL_TENCENT
}
