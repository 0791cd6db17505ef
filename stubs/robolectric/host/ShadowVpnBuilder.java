/*
 * Stand-in for the device's VPN layer: Robolectric has nothing behind VpnService.Builder. This
 * shadow keeps what the app configures, applies the platform's rules for allowed and disallowed
 * apps, and establishes a pipe as the tun descriptor once the user has given VPN consent.
 */
package host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Records the app's Builder settings in public fields and, once consent is given, returns a pipe
 * as the VPN descriptor and publishes itself as established.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The builder that established last, for the launcher and the tests to read. */
    public static ShadowVpnBuilder established;

    @RealObject
    private VpnService.Builder builder;

    public String session;
    public int mtu;
    public boolean blocking = true;
    public boolean metered = true;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApps = new ArrayList<>();
    public final List<String> disallowedApps = new ArrayList<>();
    public ParcelFileDescriptor descriptor;

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Android's Builder throws IllegalArgumentException for a bad address or prefix; this stub
        // stores any value.
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder setBlocking(boolean blocking) {
        this.blocking = blocking;
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMetered(boolean metered) {
        this.metered = metered;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        return addApp(allowedApps, disallowedApps, packageName);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        return addApp(disallowedApps, allowedApps, packageName);
    }

    /** The platform's rules: only installed packages, and never allowed and disallowed apps together. */
    private VpnService.Builder addApp(List<String> apps, List<String> others, String packageName)
            throws PackageManager.NameNotFoundException {
        if (!others.isEmpty()) {
            throw new UnsupportedOperationException("allowed and disallowed apps can't be mixed");
        }
        service().getPackageManager().getApplicationInfo(packageName, 0);
        apps.add(packageName);
        return builder;
    }

    /** Null without the user's consent, which VpnService.prepare asks for while it is missing. */
    @Implementation
    protected ParcelFileDescriptor establish() {
        if (VpnService.prepare(service()) != null) {
            return null;
        }
        try {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            // Unlike Android's tun descriptor, this is a pipe whose write end is already closed,
            // so reads see end of stream and setBlocking has no effect on it.
            pipe[1].close();
            descriptor = pipe[0];
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        established = this;
        return descriptor;
    }

    private VpnService service() {
        return ReflectionHelpers.getField(builder, "this$0");
    }
}
