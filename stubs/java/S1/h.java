/* Stand-in for the Play Integrity token response (see shared.IntegrityManagerBuilder); a is the token. */
package S1;

public final class h {
    public final String a;

    public h(String a) {
        this.a = a;
    }
}
