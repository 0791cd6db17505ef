/* Stand-in for the task library's main-thread executor (see shared.IntegrityManagerBuilder). */
package shared;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class TaskExecutors {
    public static final Executor MAIN_THREAD = command -> new Handler(Looper.getMainLooper()).post(command);
}
