// Stand-in for the tun device (see README): a Robolectric shadow of android.net.VpnService.Builder,
// registered in src/test/resources/robolectric.properties. Robolectric has no VPN device, so
// establish() gives no descriptor there; this one returns one end of a pipe, so that the service's
// own code runs on. The builder's text-address methods call an Android-only parser that the JVM
// lacks, so they parse the numeric text here and go on to the builder's own InetAddress methods.
package stub.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    @RealObject private VpnService.Builder real;

    /** The other end of the pipe, kept open while the builder lives. */
    private ParcelFileDescriptor peer;

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        peer = pipe[1];
        return pipe[0];
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return real.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return real.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return real.addDnsServer(numeric(address));
    }

    private static InetAddress numeric(String address) {
        if (!address.matches("[0-9.]+|[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*")) throw new IllegalArgumentException("Not a numeric address: " + address);
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
