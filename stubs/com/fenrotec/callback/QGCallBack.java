// Stand-in for the QuickGame SDK: the answer of its calls.
package com.fenrotec.callback;

public interface QGCallBack {
    void onSuccess();

    void onFailed(String message);
}
