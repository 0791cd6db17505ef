/* Stand-in for an exception of the barcode scanner plugin merged into the app's classes (see README). */
package L2;

/** No camera is available. */
public final class s_2 extends Exception {
}
