/* Stand-in for the Flutter engine's restoration data holder. */
package restoration;

public final class ResultBuffer {
    public byte[] data;
}
