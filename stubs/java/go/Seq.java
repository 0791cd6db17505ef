/*
 * Stand-in for gomobile's go.Seq, the Java side of the Go bridge: loads the native library (here
 * the C stand-in built from stubs/c) and counts the Java references to each Go object.
 */
package go;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Seq {
    private static final Map<Integer, Integer> references = new ConcurrentHashMap<>();

    static {
        System.loadLibrary("gojni");
    }

    /** A Java handle to a Go object. */
    public interface Proxy {
        int incRefnum();
    }

    /** Loads the library on first use. */
    public static void touch() {
    }

    public static void trackGoRef(int refnum, Proxy proxy) {
        // Only counts; gomobile also rejects positive refnums and frees collected proxies' Go
        // objects.
        references.merge(refnum, 1, Integer::sum);
    }

    public static void incGoRef(int refnum, Proxy proxy) {
        references.merge(refnum, 1, Integer::sum);
    }
}
