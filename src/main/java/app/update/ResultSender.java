/*
 * Delivers a method call's outcome in one of three ways, chosen by type. Type 0 posts the work to
 * a Handler and forwards it to another ResultSender held in payload. Type 1 stores bytes into a
 * ResultBuffer. Any other type encodes the outcome with the channel holder's codec and replies
 * through the ResultCallback held in payload. What target and payload hold depends entirely on
 * type, so a sender must be built with a matching pair or the casts fail.
 */
package app.update;

import channel.ChannelHolder;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Objects;

import restoration.ResultBuffer;
import reply.ResultCallback;

public final class ResultSender {
    public final int type;
    public final Object target;
    public final Object payload;

    public ResultSender(Object target, int type, Object payload) {
        this.type = type;
        this.target = target;
        this.payload = payload;
    }

    public final void sendError(String errorCode, String errorMessage, Object errorDetails) {
        switch (this.type) {
            case 0:
                ((Handler) this.target).post(new UpdateInstaller(this, errorCode, errorMessage, errorDetails, 0));
                return;
            case 1:
                String message = "Error " + errorCode + " while sending restoration data to framework: " + errorMessage;
                Log.e("RestorationChannel", message);
                return;
            default:
                // The callback receives the code, message and details in the codec's error
                // encoding rather than as a plain reply.
                ByteBuffer byteBuffer = ((ChannelHolder) this.target).codecHolder.codec.encodeError(errorCode, errorMessage, errorDetails);
                ((ResultCallback) this.payload).reply(byteBuffer);
                return;
        }
    }

    public final void sendResult(Object result) {
        switch (this.type) {
            case 0:
                ((Handler) this.target).post(new dispatch.ResultDispatch(this, 13, result));
                return;
            case 1:
                ((ResultBuffer) this.target).data = (byte[]) this.payload;
                return;
            default:
                ByteBuffer byteBuffer = ((ChannelHolder) this.target).codecHolder.codec.encodeSuccess(result);
                ((ResultCallback) this.payload).reply(byteBuffer);
                return;
        }
    }

    public void notImplemented() {
        switch (this.type) {
            case 0:
                // requireNonNull fails here, on the calling thread, instead of later inside the
                // posted runnable.
                ResultSender resultSender = (ResultSender) this.payload;
                Objects.requireNonNull(resultSender);
                ((Handler) this.target).post(new ResultRunnable(resultSender, 0));
                return;
            default:
                ((ResultCallback) this.payload).reply(null);
                return;
        }
    }

    // Forwards every call to the given sender on the main thread.
    public ResultSender(ResultSender resultSender) {
        // Type 0 makes every method post to the main looper, and the posted jobs read the wrapped
        // sender back from payload.
        this.type = 0;
        this.target = new Handler(Looper.getMainLooper());
        this.payload = resultSender;
    }
}
