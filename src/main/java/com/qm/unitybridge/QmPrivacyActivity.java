/*
 * Shows the bridge's privacy prompt. Pressing back reports a privacy failure, and because super is
 * not called, the activity stays open.
 */
package com.qm.unitybridge;

import android.app.Activity;
import android.os.Bundle;

public class QmPrivacyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QMLiveBridge.showPrivacyOn(this);
    }

    @Override
    public void onBackPressed() {
        QMLiveBridge.onPrivacyFailed();
    }
}
