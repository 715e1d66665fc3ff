/*
 * Describes a player's game role for the quick-game SDK: id, name, level, power, server, VIP
 * level, balance and party. Every value is kept as a string. The numeric overloads turn a number
 * into text after clamping negatives to 0, while the string overloads store what
 * EventValidator.trimToNull returns without checking that it is numeric. No setter throws, so
 * required fields are enforced only by validateForQuickGame(), which returns an error message
 * instead of throwing.
 */
package com.qm.live.attribution.quickgame;

import com.qm.live.attribution.events.EventValidator;

public class QMQuickGameRoleInfo {

    private String roleId;
    private String roleName;
    private String roleLevel;
    private String rolePower;
    private String serverId;
    private String serverName;
    private String vipLevel;
    private String balance;
    private String partyName;

    /**
     * Fills the three fields that validateForQuickGame() requires; all other fields stay null
     * until set.
     */
    public static QMQuickGameRoleInfo create(String roleId, String roleName, String serverName) {
        return new QMQuickGameRoleInfo()
                .setRoleId(roleId)
                .setRoleName(roleName)
                .setServerName(serverName);
    }

    public String getRoleId() {
        return roleId;
    }

    public QMQuickGameRoleInfo setRoleId(String roleId) {
        this.roleId = EventValidator.trimToNull(roleId);
        return this;
    }

    public String getRoleName() {
        return roleName;
    }

    public QMQuickGameRoleInfo setRoleName(String roleName) {
        this.roleName = EventValidator.trimToNull(roleName);
        return this;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public QMQuickGameRoleInfo setRoleLevel(String roleLevel) {
        this.roleLevel = EventValidator.trimToNull(roleLevel);
        return this;
    }

    /**
     * Negative levels are stored as "0": -2 becomes "0" and 15 becomes "15". Whichever of the two
     * overloads ran last decides the stored text.
     */
    public QMQuickGameRoleInfo setRoleLevel(int roleLevel) {
        this.roleLevel = String.valueOf(Math.max(roleLevel, 0));
        return this;
    }

    public String getRolePower() {
        return rolePower;
    }

    public QMQuickGameRoleInfo setRolePower(String rolePower) {
        this.rolePower = EventValidator.trimToNull(rolePower);
        return this;
    }

    /**
     * A long overload, so a power such as 3000000000 is stored as "3000000000" without overflow;
     * negatives become "0".
     */
    public QMQuickGameRoleInfo setRolePower(long rolePower) {
        this.rolePower = String.valueOf(Math.max(rolePower, 0L));
        return this;
    }

    public String getServerId() {
        return serverId;
    }

    public QMQuickGameRoleInfo setServerId(String serverId) {
        this.serverId = EventValidator.trimToNull(serverId);
        return this;
    }

    public String getServerName() {
        return serverName;
    }

    public QMQuickGameRoleInfo setServerName(String serverName) {
        this.serverName = EventValidator.trimToNull(serverName);
        return this;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public QMQuickGameRoleInfo setVipLevel(String vipLevel) {
        this.vipLevel = EventValidator.trimToNull(vipLevel);
        return this;
    }

    /**
     * Same clamp as the level: -1 is stored as "0" and 8 as "8".
     */
    public QMQuickGameRoleInfo setVipLevel(int vipLevel) {
        this.vipLevel = String.valueOf(Math.max(vipLevel, 0));
        return this;
    }

    public String getBalance() {
        return balance;
    }

    public QMQuickGameRoleInfo setBalance(String balance) {
        this.balance = EventValidator.trimToNull(balance);
        return this;
    }

    /**
     * Same clamp again: a balance of -50 is stored as "0".
     */
    public QMQuickGameRoleInfo setBalance(long balance) {
        this.balance = String.valueOf(Math.max(balance, 0L));
        return this;
    }

    public String getPartyName() {
        return partyName;
    }

    public QMQuickGameRoleInfo setPartyName(String partyName) {
        this.partyName = EventValidator.trimToNull(partyName);
        return this;
    }

    /**
     * Checks id, then name, then server name, and returns the first failure's message, or null
     * when all three are set. Level, power, server id, VIP level, balance and party are optional.
     */
    public String validateForQuickGame() {
        if (roleId == null) {
            return "roleId must not be blank";
        }
        if (roleName == null) {
            return "roleName must not be blank";
        }
        if (serverName == null) {
            return "serverName must not be blank";
        }
        return null;
    }
}
