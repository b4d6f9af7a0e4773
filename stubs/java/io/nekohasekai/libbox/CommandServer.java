// Stand-in for the engine library (see README): runs one service from a checked config. It carries
// no traffic; starting a service opens the tun, takes the local DNS transport and starts the
// default-network watch through the platform, as the engine does.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommandServer {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private boolean started;
    private boolean running;

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public synchronized void start() throws Exception {
        started = true;
    }

    /** Starts the service, or reloads the running one in place; throws when it cannot. */
    public synchronized void startOrReloadService(String config, OverrideOptions options) throws Exception {
        if (!started) throw new IllegalStateException("command server not started");
        Libbox.checkConfig(config);
        running = false;
        JSONArray inbounds = new JSONObject(config).optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if (inbound.getString("type").equals("tun")) {
                if (platform.openTun(new TunOptions(inbound.optInt("mtu", 9000))) < 0) throw new Exception("open tun: no descriptor");
            }
        }
        LocalDNSTransport dns = platform.localDNSTransport();
        if (dns == null) throw new Exception("missing local DNS transport");
        platform.startDefaultInterfaceMonitor();
        running = true;
    }

    /** Stops the running service; nothing happens when none runs. */
    public synchronized void closeService() {
        running = false;
    }

    public synchronized void close() {
        closeService();
        started = false;
    }

    /** Cumulative totals of what the running service carried (the stand-in carries nothing). */
    public synchronized SangTraffic sangTraffic() {
        SangTraffic traffic = new SangTraffic();
        traffic.setAvailable(running);
        traffic.setUplink(0);
        traffic.setDownlink(0);
        traffic.setConnections(0);
        return traffic;
    }
}
