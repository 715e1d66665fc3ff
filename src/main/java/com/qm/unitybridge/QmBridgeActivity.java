/*
 * Hosts the Unity player and connects it to QMLiveBridge. The bridge is initialised in onCreate,
 * and it gets resume and pause events after the base activity has handled them. Each public action
 * method passes its arguments unchanged to the matching QMLiveBridge call, with this activity as
 * the context. ShowSysTips is the only method with its own UI: a dialog that reports back to the
 * bridge once it is confirmed.
 */
package com.qm.unitybridge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayerActivity;

public class QmBridgeActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the bridge receives an activity whose base setup has
        // already completed.
        QMLiveBridge.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        QMLiveBridge.onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        QMLiveBridge.onHostPause();
    }

    public void Login() {
        QMLiveBridge.login(this);
    }

    public void Pay(
            String roleId, int roleLevel, String roleName,
            String serverName, int serverId, int vipLevel,
            int amount, int count, String goodsId,
            String extraParams, String payParams, String orderSubject, String productOrderId) {
        QMLiveBridge.pay(this, roleId, roleLevel, roleName, serverName, serverId, vipLevel,
                amount, count, goodsId, extraParams, payParams, orderSubject, productOrderId);
    }

    public void SetGameRoleInfo(String roleId, int roleLevel, String roleName,
                                String serverName, int serverId, int vipLevel, String partyName) {
        QMLiveBridge.submitRole(this, roleId, roleLevel, roleName, serverName,
                serverId, vipLevel, partyName);
    }

    public void BaseExit() {
        QMLiveBridge.exit(this);
    }

    public void ShowSysTips(final String title, final String content) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The runnable may run after the activity has started closing, and showing a
                // dialog on a finishing or destroyed window fails.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // A null or empty title, for example "", falls back to the default title, and null
                // content becomes an empty message.
                String dlgTitle = TextUtils.isEmpty(title) ? "系统提示" : title;
                new AlertDialog.Builder(QmBridgeActivity.this)
                        .setTitle(dlgTitle)
                        .setMessage(content == null ? "" : content)
                        .setCancelable(false)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Because the dialog is not cancelable, this button is the only
                                // way to close it, so every shown tip ends with exactly one
                                // "ShowSysTips" message.
                                QMLiveBridge.sendCommonMsg("ShowSysTips");
                            }
                        })
                        .show();
            }
        });
    }

    public void Logout() {
        QMLiveBridge.logout(this);
    }
}
