/*
 * The meaning of reference depends on kind: for kind 0 it must be the PackageManager used to load
 * each ActivityInfo label, and for any other kind it must be the target Rational. Because this is
 * a raw Comparator, both arguments are cast, so mixing element types throws ClassCastException.
 */
package app.tunnel.task;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Rational;

import java.util.Comparator;
import java.util.Locale;

/**
 * Orders activities by their lower-cased label, or aspect ratios by how
 * close they are to a reference ratio, closest first.
 */
public final class ComparatorByKey implements Comparator {
    public final int kind;
    public final Object reference;

    public ComparatorByKey(int kind, Object reference) {
        this.kind = kind;
        this.reference = reference;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        switch (this.kind) {
            case 0: {
                PackageManager packageManager = (PackageManager) this.reference;
                String lhs = ((ActivityInfo) o1).loadLabel(packageManager).toString().toLowerCase(Locale.ROOT);
                String rhs = ((ActivityInfo) o2).loadLabel(packageManager).toString().toLowerCase(Locale.ROOT);
                return lhs.compareTo(rhs);
            }

            default: {
                Rational ratio1 = (Rational) o1;
                Rational ratio2 = (Rational) o2;
                Rational target = (Rational) this.reference;
                float targetValue = target.floatValue();
                float value1 = ratio1.floatValue();
                // Closeness is the smaller of value and target divided by the larger, so it falls
                // in (0, 1]; with target 16/9 (1.778), 4/3 (1.333) scores 0.75 and 16/9 scores
                // 1.0.
                float first = value1 > targetValue ? targetValue / value1 : value1 / targetValue;
                float value2 = ratio2.floatValue();
                // The arguments are swapped so the higher closeness sorts first.
                return Float.compare(value2 > targetValue ? targetValue / value2 : value2 / targetValue, first);
            }
        }
    }
}
