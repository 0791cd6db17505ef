/* Stand-in for the Go core's socket protector interface (see mobile.Mobile). */
package mobile;

public interface SocketProtector {
    /** Keeps the socket fd outside the tunnel; false when that failed. */
    boolean protect(long fd);
}
