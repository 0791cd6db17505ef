/*
 * Holds a shared builder in a static field.
 */
package integrity;

import shared.IntegrityManagerBuilder;

/** The process's one integrity builder, created on the first attestation request. */
public final class IntegrityManagerHolder {
    /**
     * Stays null until the first request assigns it.
     */
    public static IntegrityManagerBuilder instance;
}
