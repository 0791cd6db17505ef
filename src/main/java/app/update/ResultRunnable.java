package app.update;

import com.cyrevel.tunnel.MainActivity;

public final class ResultRunnable implements Runnable {
    public final int action;
    public final ResultSender sender;

    public ResultRunnable(ResultSender resultSender, int i) {
        this.action = i;
        this.sender = resultSender;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ResultSender resultSender = this.sender;
        switch (this.action) {
            case 0:
                resultSender.notifyEmpty();
                return;
            case 1:
                int state = MainActivity.state;
                resultSender.sendResult("");
                return;
            case 2:
                int state2 = MainActivity.state;
                resultSender.sendResult("{\"active\":false,\"reason\":\"native crash\",\"categories\":[]}");
                return;
            case 3:
                int state3 = MainActivity.state;
                resultSender.sendResult("[]");
                return;
            case 4:
                int state4 = MainActivity.state;
                resultSender.sendResult(null);
                return;
            case 5:
                int state5 = MainActivity.state;
                resultSender.sendResult("{}");
                return;
            case 6:
                int state6 = MainActivity.state;
                resultSender.sendResult(Boolean.FALSE);
                return;
            case 7:
                int state7 = MainActivity.state;
                resultSender.sendResult("unknown");
                return;
            case 8:
                int state8 = MainActivity.state;
                resultSender.sendResult("");
                return;
            case 9:
                int state9 = MainActivity.state;
                resultSender.sendResult("");
                return;
            default:
                int state10 = MainActivity.state;
                resultSender.sendResult("");
                return;
        }
    }
}
