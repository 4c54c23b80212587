/**
 * Fixed-point arithmetic with 13 fraction bits: 8192 is 1.0, 51470 is 2 pi, 25735 pi and 12867
 * pi/2. Angles are radians in this format, except toCartesian, which takes whole degrees.
 */
public final class Util {

    private static final int ONE = 1 << 13;

    public static int cartesianX;
    public static int cartesianY;

    public static int toFixed(int value) {
        // Only whole values from -262144 to 262143 fit in 32 bits with 13 fraction bits.
        return value << 13;
    }

    /**
     * Rounds to the nearest whole number: 200 scaled by 0.74 gives 148.
     */
    public static int toInt(int value) {
        // Half (4096) is added before the shift, so halves round up: 1.5 gives 2 and -1.5 gives
        // -1.
        return (value + (ONE >> 1)) >> 13;
    }

    public static int multiply(int a, int b) {
        // The product is taken in long, so only the result must fit in int: 16.0 times 16.0 gives
        // 256.0.
        return (int) (((long) a * b) >> 13);
    }

    /**
     * A division by zero gives 0.
     */
    public static int divide(int a, int b) {
        if (b == 0) {
            return 0;
        }
        // a is widened to long before the shift, so values above 262143 still divide correctly.
        return (int) (((long) a << 13) / b);
    }

    /**
     * Negative values give 0.
     */
    public static int sqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        // Multiplying by ONE under the root keeps the 13 fraction bits: 4.0 (32768) gives
        // sqrt(268435456) = 16384, which is 2.0.
        return (int) Math.sqrt((double) value * ONE);
    }

    public static int sine(int angle) {
        // floor(x + 0.5) rounds to the nearest value, so sine(12867) gives 8192.
        return (int) Math.floor(Math.sin((double) angle / ONE) * ONE + 0.5);
    }

    public static int cosine(int angle) {
        return (int) Math.floor(Math.cos((double) angle / ONE) * ONE + 0.5);
    }

    /**
     * Parses a decimal such as "0.74"; the fraction is cut, not rounded, to 13 bits.
     */
    public static int parseFixed(String text) {
        // "0.74" gives 6062.08, which is cut to 6062.
        return (int) (Double.parseDouble(text) * ONE);
    }

    /**
     * Rounds to the nearest whole number, so toInt of the result is the nearest pixel.
     */
    public static int scale(int value) {
        // The result stays in fixed point: 1.5 (12288) becomes 16384, which is 2.0.
        return (value + (ONE >> 1)) & ~(ONE - 1);
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /**
     * Leaves the point at the given angle, in degrees, and whole-number radius in cartesianX and
     * cartesianY.
     */
    public static void toCartesian(int degrees, int radius) {
        double angle = Math.toRadians(degrees);
        // Rounded to the nearest pixel: 90 degrees at radius 10 gives 0, 10.
        cartesianX = (int) Math.floor(Math.cos(angle) * radius + 0.5);
        cartesianY = (int) Math.floor(Math.sin(angle) * radius + 0.5);
    }
}
