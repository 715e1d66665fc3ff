package com.qm.live.attribution;

public final class R {
    private R() {
    }
}
