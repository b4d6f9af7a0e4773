// Stand-in for the engine library (see README): what the engine asks of the tun it opens.
package io.nekohasekai.libbox;

public final class TunOptions {
    private final int mtu;

    TunOptions(int mtu) {
        this.mtu = mtu;
    }

    public int getMTU() { return mtu; }
}
