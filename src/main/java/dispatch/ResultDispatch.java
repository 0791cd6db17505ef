/*
 * Runs a forwarded result on the main thread by passing it to the real sender stored in the
 * forwarding sender.
 */
package dispatch;

import app.update.ResultSender;

/** Runs on the main thread for a forwarding sender: hands the value on to the sender it wraps. */
public final class ResultDispatch implements Runnable {
    public final ResultSender sender;
    public final int kind;
    public final Object value;

    public ResultDispatch(ResultSender sender, int kind, Object value) {
        this.sender = sender;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final void run() {
        ((ResultSender) sender.payload).sendResult(value);
    }
}
