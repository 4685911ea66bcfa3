/**
 * Every array holds three entries, so indexes run from 0 to 2.
 */
public interface Thresholds {
    public static final int[] steps = {3, 5, 10};
    public static final int[] bases = {2, 10, 20};
    public static final int[] limits = {15, 25, 40};
    public static final int[] maxValues = {100, 250, 500};
    public static final int[] minSteps = {1, 5, 10};
    public static final int[] bigSteps = {100000, 1000000, 10000000};
}
