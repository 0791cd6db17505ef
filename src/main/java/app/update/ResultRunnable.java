/*
 * Turns an action code into a fixed reply on a ResultSender, so a canned result can be handed to
 * another thread as a Runnable and delivered when it runs. Codes 1, 8, 9 and any unlisted code all
 * send an empty string. Code 4 sends null, code 6 sends Boolean.FALSE, and code 0 reports the call
 * as not implemented.
 */
package app.update;

public final class ResultRunnable implements Runnable {
    public final int action;
    public final ResultSender sender;

    public ResultRunnable(ResultSender sender, int action) {
        this.action = action;
        this.sender = sender;
    }

    @Override
    public final void run() {
        ResultSender resultSender = this.sender;
        switch (this.action) {
            case 0:
                resultSender.notImplemented();
                return;
            case 1:
                resultSender.sendResult("");
                return;
            case 2:
                resultSender.sendResult("{\"active\":false,\"reason\":\"native crash\",\"categories\":[]}");
                return;
            case 3:
                resultSender.sendResult("[]");
                return;
            // Null is the result the install path sends once a package session has been committed.
            case 4:
                resultSender.sendResult(null);
                return;
            case 5:
                resultSender.sendResult("{}");
                return;
            case 6:
                resultSender.sendResult(Boolean.FALSE);
                return;
            case 7:
                resultSender.sendResult("unknown");
                return;
            case 8:
                resultSender.sendResult("");
                return;
            case 9:
                resultSender.sendResult("");
                return;
            default:
                resultSender.sendResult("");
                return;
        }
    }
}
