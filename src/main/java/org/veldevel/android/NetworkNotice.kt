/*
 * Maps a chain id to a network-name string resource and a payment label, and renders a card
 * warning which network to send funds on. NetworkNotice looks the chain up through paymentNetwork
 * and uses the result twice: to pick one of three caution messages and to decide whether a network
 * line appears. The card places a warning icon beside a text column inside a bordered surface.
 */
package org.veldevel.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

// Display-name string resource of a chain's network; null for chains with no named
// network. `chain` is a bare chain name (BTC / ETH / XMR / DOGE) or a CHAIN_STANDARD id
// for a token on that chain.
fun paymentNetwork(chain: String): Int? = when (chain) {
    "USDT_ERC20" -> R.string.network_usdt_erc20
    "BTC" -> R.string.network_btc
    "ETH" -> R.string.network_eth
    "XMR" -> R.string.network_xmr
    "DOGE" -> R.string.network_doge
    else -> null
}

// Payment method label; an ERC-20 token also names its network ("Tether · ERC-20").
fun paymentMethodLabel(name: String, chain: String): String =
    if (chain == "USDT_ERC20") "$name · ERC-20" else name

// Warning that funds must be sent on this chain's network only.
@Composable
fun NetworkNotice(chain: String, modifier: Modifier = Modifier) {
    // substringBefore returns the whole string when there is no underscore, so "USDT_ERC20" gives
    // "USDT" while "BTC" stays "BTC".
    val asset = chain.substringBefore('_')
    val network = paymentNetwork(chain)
    val caution = when {
        // An unmapped chain such as "LTC" falls back to the send-only message filled with "LTC",
        // since there is no network name to show.
        network == null -> stringResource(R.string.send_only, asset)
        // USDT_ERC20 has a network but uses its own argument-free warning rather than the generic
        // asset-and-network format.
        chain == "USDT_ERC20" -> stringResource(R.string.network_warning_usdt)
        else -> stringResource(R.string.network_warning, asset, stringResource(network))
    }
    // Merging descendants lets accessibility services read the network line and the caution as one
    // element; the icon adds nothing because its content description is null.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {},
        shape = RoundedCornerShape(14.dp),
        color = Color(0xFF2D2418),
        border = BorderStroke(1.dp, Color(0xFF7A5A2C)),
    ) {
        // Top alignment keeps the icon level with the first line when the text wraps.
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                imageVector = Icons.Default.Warning,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color(0xFFFFD9A0),
            )
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The named network, when known, leads on its own line.
                if (network != null) {
                    // network is smart-cast to non-null inside this branch, which the nested
                    // stringResource call needs.
                    Text(
                        stringResource(R.string.payment_network, stringResource(network)),
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color(0xFFFFE2B8),
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Text(
                    caution,
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xFFF3D3A3),
                )
            }
        }
    }
}

@Preview(widthDp = 360, heightDp = 640, showBackground = true)
@Composable
private fun NetworkNoticePreview() = SangTheme {
    // ETH is mapped, so the preview shows both the network line and the generic warning formatted
    // with "ETH".
    NetworkNotice("ETH")
}
