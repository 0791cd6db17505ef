/*
 * Exercises the Java handles of Go-side objects on a plain JVM. For TunnelStats and
 * QuarantineState it checks that setters, toString, equality and hashCode all follow the field
 * values, and that a second handle built from a ref number equals the first. PathProber opens a
 * TCP connection on trigger and must close it on stop, which the test sees as end of stream on the
 * accepted socket.
 */
package mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The Go-side handles, on the plain JVM where the native library loads. */
public class GoHandlesTest {
    /**
     * Builds stats with fixed values. bytesDown is added twice, 40 + 2, so toString shows 42. Two
     * calls with the same bytesUp give equal handles.
     */
    private static TunnelStats stats(long bytesUp) {
        TunnelStats stats = new TunnelStats();
        stats.setBytesUp(bytesUp);
        stats.addBytesDown(40);
        stats.addBytesDown(2);
        stats.setActiveStreams(3);
        stats.setConnectionCount(4);
        stats.setConnected(true);
        stats.setMuxState("connected", true);
        stats.setSystemKSState(true, "");
        stats.setStartTime(1700000000L);
        stats.setDataPlaneVerdict(true, false);
        return stats;
    }

    @Test
    public void tunnelStatsRoundTripTheirFields() {
        TunnelStats stats = stats(5);
        assertEquals("TunnelStats{BytesUp:5,BytesDown:42,ActiveStreams:3,ConnectionCount:4,Connected:true,ConnState:connected,"
                + "KillSwitch:true,SystemKSArmed:true,SystemKSError:,StartTime:1700000000,DataPlaneDNSOK:true,DataPlaneTCPOK:false,}",
                stats.toString());
        TunnelStats same = stats(5);
        assertEquals(stats, same);
        assertEquals(stats.hashCode(), same.hashCode());
        // storeBytesUp and loadBytesUp work on the same field the setter fills, so changing it
        // breaks equality.
        same.storeBytesUp(6);
        assertEquals(6, same.loadBytesUp());
        assertNotEquals(stats, same);
        // A new handle wrapping the ref number from incRefnum equals the original.
        assertEquals(stats, new TunnelStats(stats.incRefnum()));
    }

    @Test
    public void quarantineStateRoundTripsItsFields() {
        QuarantineState state = new QuarantineState();
        state.setHelperPath("/opt/helper");
        state.setQuarantined(true);
        // A null remediation command prints as an empty value.
        state.setRemediationCmd(null);
        assertEquals("QuarantineState{HelperPath:/opt/helper,Quarantined:true,RemediationCmd:,}", state.toString());
        QuarantineState other = new QuarantineState();
        // A fresh state differs until its fields match.
        assertNotEquals(state, other);
        other.setHelperPath("/opt/helper");
        other.setQuarantined(true);
        assertEquals(state, other);
    }

    @Test
    public void pathProberHoldsItsConnectionUntilStopped() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            PathProber prober = new PathProber(77);
            prober.trigger("127.0.0.1", server.getLocalPort(), 2000);
            try (Socket accepted = server.accept(); InputStream in = accepted.getInputStream()) {
                // Stopping the prober closes its connection, so reading the accepted socket hits
                // end of stream (-1).
                prober.stop();
                assertEquals(-1, in.read());
            }
            assertTrue(prober.toString().startsWith("PathProber"));
        }
    }
}
