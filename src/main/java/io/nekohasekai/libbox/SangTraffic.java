/*
 * Wraps a Go-side object holding an availability flag, uplink and downlink values as longs, and a
 * connection count as an int. Every getter and setter is native, so no value is stored in Java
 * fields. Instances are tracked by Seq through trackGoRef, around either a given refnum or a new
 * one made by __New.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class SangTraffic implements Seq.Proxy {
    static {
        Libbox.touch();
    }

    /**
     * Identifies the Go object; incRefnum adds a Go reference under this key and returns it
     * unchanged.
     */
    public final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Package-private; wraps an object that already exists in Go.
     */
    SangTraffic(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Allocates a fresh Go object, then tracks it the same way as the wrapping constructor.
     */
    public SangTraffic() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native boolean getAvailable();
    public final native void setAvailable(boolean v);

    public final native long getUplink();
    public final native void setUplink(long v);

    public final native long getDownlink();
    public final native void setDownlink(long v);

    public final native int getConnections();
    public final native void setConnections(int v);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof SangTraffic)) {
            return false;
        }
        SangTraffic that = (SangTraffic)o;
        // Compares the four fields in order, each read fresh through a native call; the first
        // mismatch returns false.
        if (this.getAvailable() != that.getAvailable()) {
            return false;
        }
        if (this.getUplink() != that.getUplink()) {
            return false;
        }
        if (this.getDownlink() != that.getDownlink()) {
            return false;
        }
        if (this.getConnections() != that.getConnections()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Boxes the same four fields that equals checks, so equal objects hash alike.
        return Arrays.hashCode(new Object[] {getAvailable(), getUplink(), getDownlink(), getConnections()});
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        // Produces, e.g., SangTraffic{Available:true,Uplink:10,Downlink:20,Connections:3,} with a
        // trailing comma.
        b.append("SangTraffic").append("{");
        b.append("Available:").append(getAvailable()).append(",");
        b.append("Uplink:").append(getUplink()).append(",");
        b.append("Downlink:").append(getDownlink()).append(",");
        b.append("Connections:").append(getConnections()).append(",");
        return b.append("}").toString();
    }
}
