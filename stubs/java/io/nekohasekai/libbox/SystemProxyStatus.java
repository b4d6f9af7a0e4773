// Stand-in for the engine library (see README): no members are used.
package io.nekohasekai.libbox;

public final class SystemProxyStatus {
    public SystemProxyStatus() {}
}
