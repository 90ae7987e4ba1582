// Stand-in for the tun device: a Robolectric shadow of VpnService.Builder that keeps what the service asked for and hands back a descriptor.
package com.github.cytavel.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The builder whose establish() last handed back a descriptor. */
    public static ShadowVpnServiceBuilder last;

    @RealObject private VpnService.Builder real;
    public String session;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    public ParcelFileDescriptor descriptor;

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return real;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Keeps any address and prefix unchecked; the platform builder throws
        // IllegalArgumentException on an invalid one.
        addresses.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApplications.add(packageName);
        return real;
    }

    /** Like the device: null while the app holds no VPN permission. */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        // A temporary file backs the descriptor, where the platform's establish() creates a tun
        // interface.
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        descriptor = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        last = this;
        return descriptor;
    }

    @Resetter
    public static void reset() {
        last = null;
    }
}
