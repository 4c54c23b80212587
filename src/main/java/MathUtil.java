import java.util.Random;

/**
 * Whole-number helpers: random numbers, distances and rectangle tests.
 */
public final class MathUtil {

    private static final Random random = new Random();

    /**
     * A random number from min to max, both included.
     */
    public static int random(int min, int max) {
        // nextInt needs a bound of at least 1, so max must not be below min; random(3, 3) always
        // gives 3.
        return min + random.nextInt(max - min + 1);
    }

    public static int length(int dx, int dy) {
        // The products are taken in double so large distances do not overflow int. The root is
        // cut, not rounded: 3 and 4 give 5, 1 and 1 give 1.
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        return length(x2 - x1, y2 - y1);
    }

    /**
     * Each rectangle is given by its left, top, right and bottom edges; touching edges overlap.
     */
    public static boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        return left1 <= right2 && left2 <= right1 && top1 <= bottom2 && top2 <= bottom1;
    }
}
