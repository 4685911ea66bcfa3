/**
 * Three rising target tiers for each tracked statistic, from win and perfect streaks to hours
 * played and total winnings.
 */
public interface Thresholds {
    public static final int[] winStreaks = {3, 5, 10};
    public static final int[] perfectStreaks = {2, 10, 20};
    public static final int[] millionsWon = {15, 25, 40};
    public static final int[] questionsAnswered = {100, 250, 500};
    public static final int[] hoursPlayed = {1, 5, 10};
    public static final int[] totalWinnings = {100000, 1000000, 10000000};
}
