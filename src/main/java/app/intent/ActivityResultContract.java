package app.intent;

/** The caller's contract for an activity result; ContractInput only holds it. */
public abstract class ActivityResultContract {
}
