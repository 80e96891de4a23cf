/*
 * Checks that RhythmTable turns a mode's cumulative beat times into gaps: the first gap is the
 * first time, and the gaps add up to the last time. Mode 5's times are stretched by 10000/9375
 * first, and modes outside 1 to 5 give null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RhythmTableTest {

	@Test
	public void gapsStartFromZeroAndAddUpToTheLastBeat() {
		RhythmTable one = new RhythmTable(1);
		long[] gaps = one.getDeltaTimes();
		assertEquals(one.timesOne.length, gaps.length);
		assertEquals(1848, gaps[0]);
		// 1848 is the first time itself; 462 is the second time minus the first.
		assertEquals(462, gaps[1]);
		int[][] times = {one.timesOne, one.timesTwo, one.timesThree, one.timesFour};
		for (int mode = 1; mode <= 4; mode++) {
			long sum = 0;
			for (long gap : new RhythmTable(mode).getDeltaTimes()) {
				sum += gap;
			}
			// The sum telescopes to the last cumulative time.
			assertEquals(times[mode - 1][times[mode - 1].length - 1], sum);
		}
	}

	@Test
	public void modeFiveIsStretchedBeforeTheGapsAreTaken() {
		RhythmTable five = new RhythmTable(5);
		long[] gaps = five.getDeltaTimes();
		assertEquals(1604, gaps[0]);
		assertEquals(399, gaps[1]);
		long sum = 0;
		for (long gap : gaps) {
			sum += gap;
		}
		// The cast to long comes before the multiply, so the product can't overflow an int.
		assertEquals((long) five.timesFive[five.timesFive.length - 1] * 10000 / 9375, sum);
		assertEquals(five.patternFive, five.getPattern());
	}

	@Test
	public void modesOutsideOneToFiveHaveNoTable() {
		assertNull(new RhythmTable(0).getDeltaTimes());
		assertNull(new RhythmTable(6).getDeltaTimes());
		assertNull(new RhythmTable(6).getPattern());
	}
}
