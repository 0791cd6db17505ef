/* Stand-in for the task library's main-thread executor (see shared.IntegrityManagerBuilder). */
package R1;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class g_2 {
    public static final Executor a = command -> new Handler(Looper.getMainLooper()).post(command);
}
