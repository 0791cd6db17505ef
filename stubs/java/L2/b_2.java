/* Stand-in for an exception of the barcode scanner plugin merged into the app's classes (see README). */
package L2;

/** The scanner was already started. */
public final class b_2 extends Exception {
}
