/*
 * Draws a VPN app's home screen with Compose. HomeScreen reads AppState and an optional
 * TrafficSnapshot, keeps no state of its own, and sends every user action out through its
 * callbacks. A status panel's emblem spinner, title, body and main button all follow one shown
 * phase. A traffic card appears only while connected, and a server card switches between account
 * mode and single-profile mode. TrafficCard turns raw byte counts and milliseconds into text with
 * elapsedText, rateText and sizeText, and it scales its chart with trafficChartMax. The three
 * previews show the idle, preparing and connected states.
 */
package org.veldevel.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import org.veldevel.android.vpn.TunnelPhase
import org.veldevel.policy.TrafficSample
import org.veldevel.policy.TrafficSnapshot
import org.veldevel.policy.trafficChartMax

/**
 * Every user action leaves through the callbacks. onStop and onServers default to no-ops, so a
 * caller that omits them still gets the Cancel and Manage servers buttons, but those buttons do
 * nothing.
 */
@Composable
fun HomeScreen(
    state: AppState,
    snapshot: TrafficSnapshot?,
    onImport: () -> Unit,
    onDelete: () -> Unit,
    onConnect: () -> Unit,
    onStop: () -> Unit = {},
    onServers: () -> Unit = {},
) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 24.dp, end = 24.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        item { BrandHeader() }
        item {
            // The preparing flag wins over the tunnel's own phase. The spinner, the Starting texts
            // and the disabled button therefore appear before the connection reports STARTING
            // itself.
            val visiblePhase = if (state.preparing) TunnelPhase.STARTING else state.connection.phase
            Column(
                Modifier.fillMaxWidth().background(
                    Brush.verticalGradient(listOf(Color(0xFF1B3158), panel)),
                    RoundedCornerShape(28.dp),
                ).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    StoneEmblem()
                    if (visiblePhase == TunnelPhase.STARTING) {
                        // Its 132 dp size matches the StoneEmblem box, so the ring sits exactly
                        // over the emblem's outer edge.
                        CircularProgressIndicator(
                            Modifier.size(132.dp),
                            color = blue,
                            strokeWidth = 2.dp,
                        )
                    }
                }
                // REVOKED gets its own title here but has no branch in the body below. It
                // therefore pairs the revoked title with the no_protection body, and every
                // unlisted phase shows not_connected.
                val title = when (visiblePhase) {
                    TunnelPhase.CONNECTED -> R.string.vpn_connected
                    TunnelPhase.STARTING -> R.string.vpn_starting
                    TunnelPhase.GUARDED -> R.string.vpn_guarded
                    TunnelPhase.REVOKED -> R.string.vpn_revoked
                    else -> R.string.not_connected
                }
                Text(
                    stringResource(title),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.headlineSmall,
                )
                val body = when (visiblePhase) {
                    TunnelPhase.CONNECTED -> R.string.vpn_connected_body
                    TunnelPhase.STARTING -> R.string.vpn_starting_body
                    TunnelPhase.GUARDED -> R.string.vpn_guarded_body
                    else -> R.string.no_protection
                }
                Text(
                    stringResource(body),
                    color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The connection error is a string resource id, not text. It shows under the body
                // in any phase as long as it is non-null.
                state.connection.error?.let {
                    Text(
                        stringResource(it),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                val account = state.account
                // Disconnecting is always allowed; connecting needs an idle account with a ready server, if any.
                val connectEnabled = when (visiblePhase) {
                    TunnelPhase.CONNECTED ->
                        true
                    TunnelPhase.STARTING ->
                        false
                    else ->
                        !state.accountBusy &&
                            (account == null || account.selected?.ready == true)
                }
                // The same onConnect fires whether the label reads Connect, Retry or Disconnect.
                // The handler must work out which action is meant from the state, not from the
                // button.
                Button(
                    onClick = onConnect,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    enabled = connectEnabled,
                    contentPadding = PaddingValues(16.dp),
                ) {
                    // GUARDED offers a retry, while REVOKED falls to the plain Connect label, just
                    // as the idle phases do.
                    val label = when (visiblePhase) {
                        TunnelPhase.CONNECTED -> R.string.disconnect
                        TunnelPhase.STARTING -> R.string.vpn_starting
                        TunnelPhase.GUARDED -> R.string.retry_connection
                        else -> R.string.connect
                    }
                    Text(stringResource(label))
                }
                // This checks the raw connection.active flag, not preparing. Cancel appears for an
                // active tunnel that is starting or guarded, and it is hidden once the tunnel is
                // connected, where the main button already disconnects.
                if (state.connection.active && visiblePhase != TunnelPhase.CONNECTED) {
                    TextButton(onClick = onStop) { Text(stringResource(R.string.cancel)) }
                }
            }
        }
        // This tests the raw phase rather than visiblePhase, and it also needs a snapshot. A null
        // snapshot simply leaves the traffic card out of the list.
        if (state.connection.phase == TunnelPhase.CONNECTED && snapshot != null) {
            item { TrafficCard(snapshot) }
        }
        item {
            // With an account, the card shows the account's selected server and only links to
            // server management. Without one, it falls back to the single imported profile with
            // its import, replace and remove actions.
            if (state.account != null) Card(shape = RoundedCornerShape(24.dp)) {
                Column(
                    Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(stringResource(R.string.selected_server), color = blue)
                    Text(
                        state.account.selected?.name ?: stringResource(R.string.no_server),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    state.account.selected?.let {
                        LtrText("${it.host}:${it.port}", color = muted)
                    }
                    FilledTonalButton(onClick = onServers, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.manage_servers))
                    }
                }
            } else Card(shape = RoundedCornerShape(24.dp)) {
                Column(
                    Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(stringResource(R.string.server), color = blue, style = MaterialTheme.typography.labelLarge)
                    Text(
                        state.profile?.name ?: stringResource(R.string.no_server),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The elvis applies to the result of let. The lambda ends in a Text call,
                    // which returns Unit and never null, so the hint shows only when profile is
                    // null.
                    state.profile?.let {
                        LtrText("${it.server}:${it.port}", color = muted)
                        LtrText(stringResource(R.string.transport), color = muted)
                        Text(stringResource(R.string.security_label), color = muted, style = MaterialTheme.typography.bodySmall)
                    } ?: Text(stringResource(R.string.server_hint), color = muted)
                    // Importing is disabled while state.loading is true. This stops a second
                    // import from starting during a load.
                    FilledTonalButton(
                        onClick = onImport,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.loading,
                    ) {
                        Icon(Icons.Default.Add, null, Modifier.size(18.dp))
                        Text(
                            stringResource(if (state.profile == null) R.string.import_server else R.string.replace_server),
                            Modifier.padding(start = 8.dp),
                        )
                    }
                    if (state.profile != null) {
                        TextButton(onClick = onDelete) {
                            Text(stringResource(R.string.remove_server))
                        }
                    }
                    TextButton(onClick = onServers) { Text(stringResource(R.string.manage_servers)) }
                }
            }
        }
        item {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(stringResource(R.string.readiness_title), style = MaterialTheme.typography.titleMedium)
                // rules_count receives two numbers: the size of the policy's app list and the size
                // of its IP list.
                Text(
                    stringResource(R.string.rules_count, state.policy.apps.size, state.policy.ips.size),
                    color = blue,
                )
            }
        }
    }
}

@Composable
private fun StoneEmblem() {
    // Three faint circles are drawn under the stone drawable. The icon uses Color.Unspecified as
    // its tint, so the drawable keeps its own colours instead of taking the content colour.
    Box(Modifier.size(132.dp), contentAlignment = Alignment.TopStart) {
        Canvas(Modifier.matchParentSize()) {
            val center = Offset(size.width / 2f, size.height / 2f)
            // The outer disc fills the box. The two rings sit at 0.46 and 0.37 of the width, which
            // in the 132 dp box gives radii of about 60.7 dp and 48.8 dp. The disc uses the draw
            // scope's default center, which is the same point as center.
            drawCircle(blue.copy(alpha = 0.045f), radius = size.width / 2f)
            drawCircle(
                blue.copy(alpha = 0.18f),
                radius = size.width * 0.46f,
                center = center,
                style = Stroke(1.dp.toPx()),
            )
            drawCircle(
                blue.copy(alpha = 0.1f),
                radius = size.width * 0.37f,
                center = center,
                style = Stroke(1.dp.toPx()),
            )
        }
        Icon(
            painter = painterResource(R.drawable.ic_stone),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            tint = Color.Unspecified,
        )
    }
}

@Composable
private fun BrandHeader() {
    Column(
        Modifier.fillMaxWidth().padding(top = 24.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.tagline), color = muted, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Live traffic of the running session: time connected, current rates with their recent history,
 * session totals and the exit address once it is known.
 */
@Composable
private fun TrafficCard(snapshot: TrafficSnapshot) {
    Card(shape = RoundedCornerShape(24.dp)) {
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(stringResource(R.string.traffic_scope), color = blue, style = MaterialTheme.typography.labelLarge)
            // The elapsed time is the snapshot's at minus since. For example, 95 000 ms becomes
            // "1:35".
            Text(stringResource(R.string.traffic_connected_for, elapsedText(snapshot.at - snapshot.since)), style = MaterialTheme.typography.titleMedium)
            val latest = snapshot.latest
            Text(stringResource(R.string.traffic_speed, rateText(latest.up), rateText(latest.down)))
            // Both lines share one scale, the 1-2-5 step at or above the peak rate.
            val max = trafficChartMax(snapshot.samples).toFloat()
            Canvas(Modifier.fillMaxWidth().height(64.dp)) {
                // n samples make n - 1 segments across the width. For example, 5 samples on a 300
                // px width give a step of 75 px. The coerceAtLeast keeps a lone sample from
                // dividing by zero; zipWithNext then yields no pairs, so nothing is drawn.
                val step = size.width / (snapshot.samples.size - 1).coerceAtLeast(1)
                // The upload line is drawn in green and the download line in blue. Each point's y
                // is height × (1 − value / max), so a sample equal to max touches the top edge and
                // zero lies on the bottom edge.
                listOf(Color(0xFF7BD88F) to { s: TrafficSample -> s.up }, blue to { s: TrafficSample -> s.down }).forEach { (color, pick) ->
                    snapshot.samples.zipWithNext().forEachIndexed { i, (a, b) ->
                        drawLine(
                            color,
                            Offset(i * step, size.height * (1f - pick(a) / max)),
                            Offset((i + 1) * step, size.height * (1f - pick(b) / max)),
                            strokeWidth = 2.dp.toPx(),
                        )
                    }
                }
            }
            Text(stringResource(R.string.traffic_session, sizeText(snapshot.up), sizeText(snapshot.down)), color = muted, style = MaterialTheme.typography.bodySmall)
            // Until the snapshot carries an exit address, a detecting message takes its place.
            snapshot.exitIp?.let {
                LtrText(stringResource(R.string.traffic_vpn_ip, it), color = muted)
            } ?: Text(stringResource(R.string.traffic_detecting), color = muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Whole seconds as m:ss, or h:mm:ss from one hour on. */
private fun elapsedText(millis: Long): String {
    // Negative spans clamp to zero, and integer division drops partial seconds. For example, 3 725
    // 000 ms gives 3725 s, which formats as "1:02:05", and 59 999 ms gives "0:59".
    val seconds = millis.coerceAtLeast(0L) / 1000
    return if (seconds >= 3600) "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
    else "%d:%02d".format(seconds / 60, seconds % 60)
}

@Composable
private fun rateText(bytesPerSecond: Long): String = when {
    bytesPerSecond < 1024 -> stringResource(R.string.unit_bps, bytesPerSecond.toString())
    bytesPerSecond < 1024 * 1024 -> stringResource(R.string.unit_kbps, "%.1f".format(bytesPerSecond / 1024.0))
    else -> stringResource(R.string.unit_mbps, "%.1f".format(bytesPerSecond / (1024.0 * 1024)))
}

@Composable
private fun sizeText(bytes: Long): String = when {
    bytes < 1024 -> stringResource(R.string.unit_bytes, bytes.toString())
    bytes < 1024 * 1024 -> stringResource(R.string.unit_kb, "%.1f".format(bytes / 1024.0))
    bytes < 1024 * 1024 * 1024 -> stringResource(R.string.unit_mb, "%.1f".format(bytes / (1024.0 * 1024)))
    else -> stringResource(R.string.unit_gb, "%.2f".format(bytes / (1024.0 * 1024 * 1024)))
}

@Preview(showBackground = true, widthDp = 390, heightDp = 844)
@Composable
private fun HomePreview() {
    // The three lambdas fill onImport, onDelete and onConnect by position. onStop and onServers
    // keep their defaults.
    SangTheme { HomeScreen(AppState(loading = false), null, {}, {}, {}) }
}

@Preview(showBackground = true, name = "Connecting")
@Composable
private fun ConnectingPreview() {
    SangTheme {
        HomeScreen(
            AppState(loading = false, preparing = true),
            null,
            {},
            {},
            {},
            onStop = {},
        )
    }
}

@Preview(showBackground = true, name = "Connected with traffic")
@Composable
private fun ConnectedPreview() {
    // The snapshot carries a single sample, so the chart draws no segment. The card's text lines,
    // totals and detecting message still render.
    val now = System.currentTimeMillis()
    SangTheme {
        HomeScreen(
            AppState(loading = false).copy(
                connection = AppState().connection.copy(
                    phase = TunnelPhase.CONNECTED,
                ),
            ),
            TrafficSnapshot(
                now - 95_000,
                now,
                220_000_000L,
                2_800_000_000L,
                listOf(TrafficSample(now, 1_000, 12_400)),
            ),
            {},
            {},
            {},
        )
    }
}
