/* Stand-in for an exception of the barcode scanner plugin merged into the app's classes (see README). */
package scanner;

/** The camera could not be opened. */
public final class CameraException extends Exception {
}
