// Stand-in for the engine library (see README): one DNS exchange handed to a LocalDNSTransport.
// The stand-in carries no DNS, so nothing reads what is set here.
package io.nekohasekai.libbox;

public class ExchangeContext {
    public void onCancel(Func callback) {}

    public void rawSuccess(byte[] result) {}
}
