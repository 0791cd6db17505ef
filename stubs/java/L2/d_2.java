/* Stand-in for an exception of the barcode scanner plugin merged into the app's classes (see README). */
package L2;

/** The camera could not be opened. */
public final class d_2 extends Exception {
}
