// Stand-in for the engine library (see README): what the engine asks of the platform when a
// service starts: the tun device, the local DNS transport and the default-network watch.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    int openTun(TunOptions options) throws Exception;
    LocalDNSTransport localDNSTransport();
    void startDefaultInterfaceMonitor() throws Exception;
}
