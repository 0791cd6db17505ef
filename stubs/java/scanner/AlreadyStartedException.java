/* Stand-in for an exception of the barcode scanner plugin merged into the app's classes (see README). */
package scanner;

/** The scanner was already started. */
public final class AlreadyStartedException extends Exception {
}
