/*
 * Receives attribution SDK callbacks keyed by an action string and turns the relevant ones into
 * QMLiveBridge notifications. Success and error arrive through separate methods, and each method
 * switches on the action. Actions with no case, and the error actions listed without a call, are
 * only logged. Several actions share one notification, so the bridge cannot tell them apart.
 */
package com.qm.unitybridge;

import android.util.Log;

import com.qm.live.attribution.QMAttributionCallback;

public class QmCallback implements QMAttributionCallback {

  private static final String TAG = "QmCallback";

  @Override
  public void onSuccess(String action, String message) {
    // A switch on a null String throws NullPointerException, so a null action is dropped before it
    // is logged or dispatched.
    if (action == null) {
      return;
    }
    Log.d(TAG, "onSuccess action=" + action);
    switch (action) {
      case "init_submitted":
        QMLiveBridge.onInitSubmitted();
        break;
      case "gravity_initialize_success":
        QMLiveBridge.onGravityInitializeSuccess();
        break;
      case "init_success":
        QMLiveBridge.onAttributionReady();
        break;
      // A repeated init report is ignored here so that the readiness notification does not fire a
      // second time.
      case "init_duplicate_ignored":
        break;
      case "quickgame_privacy_success":
        QMLiveBridge.onPrivacyAgreed();
        break;
      case "quickgame_privacy_duplicate_ignored":
        break;
      case "quickgame_init_success":
        QMLiveBridge.onQuickGameReady();
        break;
      // The bridge is notified of MSA submission whether this call started it or an earlier one
      // had already done so.
      case "quickgame_msa_init_submitted":
      case "quickgame_msa_init_duplicate_ignored":
        QMLiveBridge.onQuickGameMsaSubmitted();
        break;
      case "quickgame_pay_success":
        // The SDK's message describes the callback and is no order id, so none is passed and the
        // bridge reports the order id of the latest pay call.
        QMLiveBridge.onQuickGamePaySuccess(null);
        break;
      case "quickgame_logout_success":
        QMLiveBridge.onQuickGameLogoutSuccess();
        break;
      default:
        break;
    }
  }

  @Override
  public void onError(String action, Throwable error) {
    if (action == null) {
      return;
    }
    // A null error gives an empty message, while an error whose message is null gives the text
    // "null" through String.valueOf.
    String errMsg = error == null ? "" : String.valueOf(error.getMessage());
    Log.e(TAG, "onError action=" + action + " msg=" + errMsg);
    switch (action) {
      case "init_failed":
        QMLiveBridge.onInitFailed();
        break;
      case "quickgame_init_failed":
        QMLiveBridge.onQuickGameInitFailed();
        break;
      case "quickgame_privacy_failed":
      // A failure in the combined privacy-then-init step is reported to the bridge as a privacy
      // failure.
      case "quickgame_privacy_then_init_failed":
        QMLiveBridge.onPrivacyFailed();
        break;
      case "quickgame_pay_failed":
        QMLiveBridge.onQuickGamePayFailed(errMsg);
        break;
      case "quickgame_logout_failed":
        QMLiveBridge.onQuickGameLogoutFailed(errMsg);
        break;
      // These actions are logged above but cause no bridge call, which is the same outcome as the
      // default case.
      case "privacy_not_agreed":
      case "init_rejected_privacy_config_mismatch":
      case "init_duplicate_rejected":
      case "quickgame_privacy_duplicate_rejected":
      case "quickgame_privacy_then_init_duplicate_rejected":
      case "quickgame_msa_init_in_progress":
      case "quickgame_msa_init_failed":
      case "quickgame_login_failed":
      case "quickgame_silent_login_failed":
      case "quickgame_role_submit_failed":
      case "quickgame_ad_pay_statistics_failed":
      case "quickgame_logout_callback_set_failed":
      case "quickgame_exit_failed":
      case "quickgame_float_show_failed":
      case "quickgame_float_hide_failed":
      case "quickgame_lifecycle_resume_failed":
      case "quickgame_get_uid_failed":
      case "quickgame_get_user_name_failed":
      case "quickgame_get_login_token_failed":
      case "quickgame_get_login_type_failed":
      case "quickgame_get_channel_code_failed":
      case "quickgame_get_ext_info_failed":
      case "quickgame_get_age_failed":
      case "quickgame_get_real_name_failed":
      default:
        break;
    }
  }
}
