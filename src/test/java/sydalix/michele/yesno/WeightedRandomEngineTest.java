/*
 * Tests WeightedRandomEngine on its own, with no activity. It checks the cycle count start() logs
 * under the ENGINE tag, the share of UP_RESULT sessions with and without weighting, and the limits
 * on the two bias values.
 */
package sydalix.michele.yesno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WeightedRandomEngineTest {

    private static String lastCycles() {
        // Takes the newest ENGINE message; get() throws if the engine logged nothing.
        return ShadowLog.getLogsForTag("ENGINE").stream().reduce((a, b) -> b).get().msg;
    }

    /** The share of yes answers over many sessions. */
    private static double yesShare(WeightedRandomEngine engine) {
        int yes = 0;
        // 3000 sessions keep chance variation well inside the bands asserted below.
        for (int i = 0; i < 3000; i++) {
            yes += engine.runSession() == engine.UP_RESULT ? 1 : 0;
        }
        return yes / 3000.0;
    }

    @Test
    public void startRunsBetweenTenAndAThousandCycles() {
        WeightedRandomEngine engine = new WeightedRandomEngine();
        // Counts are clamped to 10..1000: 3 becomes 10, 250 stays and 5000 becomes 1000.
        engine.start(3);
        assertEquals("Nr Cycles = 10", lastCycles());
        engine.start(250);
        assertEquals("Nr Cycles = 250", lastCycles());
        engine.start(5000);
        assertEquals("Nr Cycles = 1000", lastCycles());
    }

    @Test
    public void weightingRaisesTheChanceOfItsSide() {
        WeightedRandomEngine even = new WeightedRandomEngine();
        WeightedRandomEngine yes = new WeightedRandomEngine();
        // Weight 5 tilts sessions toward yes and weight 1 toward no.
        yes.enableWeighting(5);
        WeightedRandomEngine no = new WeightedRandomEngine();
        no.enableWeighting(1);
        double evenShare = yesShare(even);
        assertTrue("even " + evenShare, evenShare > 0.35 && evenShare < 0.65);
        assertTrue(yesShare(yes) > 0.7);
        assertTrue(yesShare(no) < 0.3);
        no.disableWeighting();
        double off = yesShare(no);
        assertTrue("off " + off, off > 0.35 && off < 0.65);
    }

    @Test
    public void biasStaysWithinItsLimits() throws Exception {
        WeightedRandomEngine engine = new WeightedRandomEngine();
        engine.enableWeighting(3);
        // Starting from weight 3, five raises run past the limit; the values are held at 5 and 1.
        for (int i = 0; i < 5; i++) {
            engine.raiseBias();
        }
        assertEquals(5, Device.field(engine, "highBias"));
        assertEquals(1, Device.field(engine, "lowBias"));
        // Nine lowers pass the opposite limit and stop at 1 and 5.
        for (int i = 0; i < 9; i++) {
            engine.lowerBias();
        }
        assertEquals(1, Device.field(engine, "highBias"));
        assertEquals(5, Device.field(engine, "lowBias"));
    }
}
