/*
 * Turns a boxed byte into hex text.
 */
package format;

import kotlin.jvm.functions.Function1;

/** Formats a byte as two lower-case hex digits. */
public final class HexFormatter implements Function1 {
    public final int kind;

    public HexFormatter(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        // Formatter treats a negative Byte as unsigned, so 10 gives "0a" and -1 gives "ff".
        return String.format("%02x", (Byte) value);
    }
}
