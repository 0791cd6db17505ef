/* Stand-in for the Play Integrity token response (see shared.IntegrityManagerBuilder). */
package shared;

public final class IntegrityTokenResponse {
    public final String token;

    public IntegrityTokenResponse(String token) {
        this.token = token;
    }
}
