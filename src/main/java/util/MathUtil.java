package util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Division for ratios and averages; a zero divisor gives 0. */
public class MathUtil {

    public static double divide(double a, double b) {
        if (b == 0) {
            return 0;
        }
        return a / b;
    }

    /** a / b rounded half-up to the given number of decimals. */
    public static double divide(double a, double b, int scale) {
        if (b == 0) {
            return 0;
        }
        return BigDecimal.valueOf(a / b).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }
}
