/*
 * Carries the outcome of a push alias or tag operation: the operation, its sequence number, an
 * error code, and the alias or tag set involved. Each setter returns this for chaining.
 */
package com.qm.live.attribution.push;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class QMPushAliasTagResult {

    private String operation;
    private int sequence;
    private int errorCode;
    private String alias;
    /**
     * Starts as an empty set, so getTags() never returns null even if setTags was never called.
     */
    private Set<String> tags = Collections.emptySet();

    public String getOperation() {
        return operation;
    }

    public QMPushAliasTagResult setOperation(String operation) {
        this.operation = operation;
        return this;
    }

    public int getSequence() {
        return sequence;
    }

    public QMPushAliasTagResult setSequence(int sequence) {
        this.sequence = sequence;
        return this;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public QMPushAliasTagResult setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    /**
     * Only an errorCode of 0 counts as success; any other code, negative ones included, is a
     * failure.
     */
    public boolean isSuccess() {
        return errorCode == 0;
    }

    public String getAlias() {
        return alias;
    }

    public QMPushAliasTagResult setAlias(String alias) {
        this.alias = alias;
        return this;
    }

    public Set<String> getTags() {
        // Read-only view, so callers cannot add or remove tags through it.
        return Collections.unmodifiableSet(tags);
    }

    public QMPushAliasTagResult setTags(Set<String> tags) {
        // The caller's set is copied, so later changes to it do not reach this result; null
        // becomes the empty set.
        this.tags = tags == null ? Collections.<String>emptySet() : new HashSet<>(tags);
        return this;
    }
}
