/*
 * Checks the fixed-point helpers against exact values, with one as 8192, that is 13 fraction bits.
 * Sine is one at 12867, cosine is -1 at 25735, and sine at 51470 is close to zero.
 * GameConfig.MAX_ROTATION is 1720 short of 12867.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilTest {

    @Test
    public void fixedPointHasThirteenFractionBits() {
        assertEquals(8192, Util.sine(12867));
        assertEquals(-8192, Util.cosine(25735));
        assertEquals(0, Util.sine(51470) / 8);
        assertEquals(Util.toFixed(3) / 2, Util.multiply(Util.toFixed(3), Util.parseFixed("0.5")));
        assertEquals(Util.toFixed(4), Util.divide(Util.toFixed(12), Util.toFixed(3)));
        assertEquals(Util.toFixed(4), Util.sqrt(Util.toFixed(16)));
        assertEquals(148, Util.toInt(Util.multiply(Util.toFixed(200), Util.parseFixed("0.74"))));
        assertEquals(12867 - 1720, GameConfig.MAX_ROTATION);
        assertEquals(3, Util.toInt(Util.scale(Util.parseFixed("2.6"))));
    }

    @Test
    public void toCartesianTakesDegrees() {
        // Unlike sine and cosine, toCartesian takes whole degrees and a radius and leaves integer
        // results in static fields.
        Util.toCartesian(90, 19);
        assertEquals(0, Util.cartesianX);
        assertEquals(19, Util.cartesianY);
        Util.toCartesian(180, 6);
        assertEquals(-6, Util.cartesianX);
    }
}
