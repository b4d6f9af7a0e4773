/*
 * Answers raw DNS queries through the platform DnsResolver on the physical network the constructor
 * lambda supplies. exchange blocks its thread on a latch. The resolver callback or the context's
 * cancel hook releases it, and the outcome becomes a success reply or an exception.
 */
package org.veldevel.android.vpn

import android.net.DnsResolver
import android.net.Network
import android.os.CancellationSignal
import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.Func
import io.nekohasekai.libbox.LocalDNSTransport
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

internal class NetworkDnsTransport(
    private val physicalNetwork: () -> Network?,
) : LocalDNSTransport {
    override fun raw(): Boolean = true

    /**
     * Name-based lookups always fail, so queries are served only through exchange.
     */
    override fun lookup(ctx: ExchangeContext, network: String, domain: String) {
        error("Raw DNS transport required")
    }

    override fun exchange(ctx: ExchangeContext, message: ByteArray) {
        // The network is read again on each query, so a network change applies to the next
        // message; with no network the query fails at once.
        val network = physicalNetwork() ?: error("No physical network for direct DNS")
        val cancellation = CancellationSignal()
        val ready = CountDownLatch(1)
        val answer = AtomicReference<ByteArray?>()
        val failure = AtomicReference<Exception?>()
        // A cancel from the context stops the query and wakes the waiter with no answer set, which
        // ends as the cancelled error below.
        ctx.onCancel(Func {
            cancellation.cancel()
            ready.countDown()
        })
        try {
            DnsResolver.getInstance().rawQuery(
                network,
                message,
                DnsResolver.FLAG_NO_CACHE_LOOKUP,
                { it.run() },
                cancellation,
                object : DnsResolver.Callback<ByteArray> {
                    override fun onAnswer(value: ByteArray, rcode: Int) {
                        answer.set(value)
                        ready.countDown()
                    }

                    override fun onError(error: DnsResolver.DnsException) {
                        failure.set(error)
                        ready.countDown()
                    }
                },
            )
            check(ready.await(10, TimeUnit.SECONDS)) { "Direct DNS timed out" }
            failure.get()?.let { throw it }
            val result = answer.get() ?: error("Direct DNS cancelled")
            ctx.rawSuccess(result)
        } finally {
            // Runs on every exit, so a query still pending after a timeout or exception is
            // cancelled.
            cancellation.cancel()
        }
    }
}
