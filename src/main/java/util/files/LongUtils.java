package util.files;

/** Number comparisons. */
public class LongUtils {

    private static final double EPSILON = 1e-6;

    /** Whether two numbers are equal within 1e-6 (for exact sentinels such as -1 read back as float). */
    public static boolean isApprox(double a, double b) {
        return Math.abs(a - b) < EPSILON;
    }
}
