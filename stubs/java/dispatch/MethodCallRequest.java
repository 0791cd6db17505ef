/* Stand-in for a piece of the method-call helper library merged into the app's classes (see README). */
package dispatch;

/** A method call handed to a delegate. */
public final class MethodCallRequest {
}
