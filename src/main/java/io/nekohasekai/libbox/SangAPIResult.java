/*
 * Wraps a Go-side object that holds an int status and a string body. Every accessor is native, so
 * the values live in Go rather than in Java fields. Each instance is registered with Seq through
 * trackGoRef, around either a given refnum or a new one from __New.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class SangAPIResult implements Seq.Proxy {
    static {
        Libbox.touch();
    }

    /**
     * Key of the Go-side object; because it is final, a wrapper stays bound to one object.
     */
    public final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Package-private; wraps an existing Go object by its refnum without allocating a new one.
     */
    SangAPIResult(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public SangAPIResult() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native int getStatus();
    public final native void setStatus(int v);

    public final native String getBody();
    public final native void setBody(String v);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof SangAPIResult)) {
            return false;
        }
        SangAPIResult that = (SangAPIResult)o;
        // Each getter crosses the native boundary, so equality reflects the current Go state.
        if (this.getStatus() != that.getStatus()) {
            return false;
        }
        String thisBody = this.getBody();
        String thatBody = that.getBody();
        // A null body matches only another null body; a non-null body is compared with
        // String.equals.
        if (thisBody == null) {
            if (thatBody != null)
                return false;
        } else if (!thisBody.equals(thatBody))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares; a null body counts as zero.
        return Arrays.hashCode(new Object[] {getStatus(), getBody()});
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        // Output keeps a trailing comma, e.g. SangAPIResult{Status:200,Body:ok,}.
        b.append("SangAPIResult").append("{");
        b.append("Status:").append(getStatus()).append(",");
        b.append("Body:").append(getBody()).append(",");
        return b.append("}").toString();
    }
}
