// Replacement for the QuickGame SDK's signed-in user, as its server describes it.
package com.fenrotec.entity;

public class QGUserInfo {
    private final UserData userdata;
    private final CustDialogService custDialogService;

    /** userRegTime in seconds (-1: unknown); dialogNum: times the service dialog was shown. */
    public QGUserInfo(String uid, long userRegTime, String dialogNum) {
        this.userdata = new UserData(uid, userRegTime);
        this.custDialogService = new CustDialogService(dialogNum);
    }

    public UserData getUserdata() {
        return userdata;
    }

    public CustDialogService getCustDialogService() {
        return custDialogService;
    }

    public static class UserData {
        private final String uid;
        private final long userRegTime;

        UserData(String uid, long userRegTime) {
            this.uid = uid;
            this.userRegTime = userRegTime;
        }

        public String getUid() {
            return uid;
        }

        public long getUserRegTime() {
            return userRegTime;
        }
    }

    public static class CustDialogService {
        private final String dialogNum;

        CustDialogService(String dialogNum) {
            this.dialogNum = dialogNum;
        }

        public String getDialogNum() {
            return dialogNum;
        }
    }
}
