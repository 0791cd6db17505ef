/* Stand-in for the Play Integrity token request (see shared.IntegrityManagerBuilder). */
package shared;

public final class IntegrityTokenRequest {
    public final String nonce;

    public IntegrityTokenRequest(String nonce) {
        this.nonce = nonce;
    }
}
