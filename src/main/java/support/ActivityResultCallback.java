package support;

/** The caller's callback for an activity result; ContractInput only holds it. */
public interface ActivityResultCallback {
}
