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
        int comparison;
        switch (this.kind) {
            case 0: {
                PackageManager packageManager = (PackageManager) this.reference;
                String label1 = ((ActivityInfo) o1).loadLabel(packageManager).toString();
                Locale locale = Locale.ROOT;
                // Locale.ROOT keeps the order independent of the device locale, for example of
                // Turkish dotted and dotless i.
                String lhs = label1.toLowerCase(locale);
                String label2 = ((ActivityInfo) o2).loadLabel(packageManager).toString();
                String rhs = label2.toLowerCase(locale);
                // == is true only for the same String object. Equal but distinct labels still give
                // 0 through compareTo.
                if (lhs == rhs) {
                    comparison = 0;
                } else {
                    Comparable lhs2 = lhs;
                    Comparable rhs2 = rhs;
                    return lhs2.compareTo(rhs2);
                }
                return comparison;
            }

            default: {
                Rational ratio1 = (Rational) o1;
                Rational ratio2 = (Rational) o2;
                Rational target = (Rational) this.reference;
                float value1 = ratio1.floatValue();
                float targetValue1 = target.floatValue();
                // The ratio is folded into (0, 1], where 1 is an exact match. For example, target
                // 16/9 ≈ 1.778 and 4/3 ≈ 1.333 give 0.75.
                float first = value1 > targetValue1 ? targetValue1 / value1 : value1 / targetValue1;
                float value2 = ratio2.floatValue();
                float targetValue2 = target.floatValue();
                // The second closeness is compared against the first, so the order is descending
                // and the closest ratio sorts first.
                return Float.compare(value2 > targetValue2 ? targetValue2 / value2 : value2 / targetValue2, first);
            }
        }
    }
}
