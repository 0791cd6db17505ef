/* Stand-in for the Play Integrity token request (see shared.IntegrityManagerBuilder). */
package S1;

public final class g_2 {
    public final String nonce;

    public g_2(String nonce) {
        this.nonce = nonce;
    }
}
