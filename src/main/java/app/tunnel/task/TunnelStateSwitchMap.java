package app.tunnel.task;

/** Maps {@link ServiceAction} constants to the case labels used by switches over them. */
public abstract class TunnelStateSwitchMap {
    public static final int[] $SwitchMap$app$tunnel$task$ServiceAction;

    static {
        int[] cases = new int[ServiceAction.values().length];
        // Each slot is guarded so that a constant missing at runtime leaves 0, which matches no
        // case, instead of failing class initialization.
        try {
            cases[ServiceAction.TEAR_DOWN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            cases[ServiceAction.KEEP.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            cases[ServiceAction.MONITOR.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$tunnel$task$ServiceAction = cases;
    }
}
