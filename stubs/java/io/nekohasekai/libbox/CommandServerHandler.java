// Stand-in for the engine library (see README): what the engine asks of the service hosting it.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceStop() throws Exception;
    void serviceReload() throws Exception;
    void writeDebugMessage(String message);
    SystemProxyStatus getSystemProxyStatus() throws Exception;
    void setSystemProxyEnabled(boolean enabled) throws Exception;
    void triggerNativeCrash() throws Exception;
    int connectSSHAgent() throws Exception;
}
