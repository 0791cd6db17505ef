/* Stand-in for an exception of the barcode scanner plugin merged into the app's classes (see README). */
package scanner;

/** No camera is available. */
public final class NoCameraException extends Exception {
}
