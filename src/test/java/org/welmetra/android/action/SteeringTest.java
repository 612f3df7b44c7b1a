package org.welmetra.android.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The steering rules of navigation (TurnController) and tile (TileSteering): wheels (left, right). */
public class SteeringTest {
    private static final double QUARTER = Math.PI / 2;

    @Test
    public void turnsStopInTheirBandAndDoNotSwingToAndFro() {
        TurnController turn = new TurnController();
        // a quarter turn to the left: left wheel back, right forward; at least 18 near the end
        assertArrayEquals(new int[] { -28, 28 }, turn.turnTowardHeading(0, QUARTER));
        assertArrayEquals(new int[] { -18, 18 }, turn.turnTowardHeading(0, 0.1));
        assertNull(turn.turnTowardHeading(0, 0.05));
        // the sixth change of direction ends the turn
        for (int i = 0; i < 5; i++) {
            turn.turnTowardHeading(0, i % 2 == 0 ? -0.5 : 0.5);
        }
        assertNull(turn.turnTowardHeading(0, 0.5));

        // hysteresis: after turning left, a small error to the right is left alone, a larger one is not
        turn.reset();
        turn.turnWithHysteresis(0, QUARTER);
        assertNull(turn.turnWithHysteresis(0, -0.15));
        assertArrayEquals(new int[] { 18, -18 }, turn.turnWithHysteresis(0, -0.3));
        // mirrored: the robot runs backwards, its heading turned by half a turn
        turn.setMirrored(1);
        assertNull(turn.turnWithHysteresis(Math.PI, 0));

        TileSteering tile = new TileSteering(null);
        tile.turnWithHysteresis(0, QUARTER);
        assertNull(tile.turnWithHysteresis(0, -0.3));
    }

    @Test
    public void approachesArriveAndWaitCloseToTheTarget() {
        TurnController turn = new TurnController();
        // straight at the target: 15 each (approach), 20 (curve), 50 at speed level 5
        assertArrayEquals(new int[] { 15, 15 }, turn.approachPoint(0, 0, 0, 50, 0));
        assertArrayEquals(new int[] { 20, 20 }, turn.approachPointCurve(0, 0, 0, 50, 0));
        turn.applyPreset(5);
        assertArrayEquals(new int[] { 50, 50 }, turn.approachPointCurve(0, 0, 0, 50, 0));
        // a target on the left: the right wheel faster
        assertArrayEquals(new int[] { -13, 43 }, turn.approachPoint(0, 0, 0, 0, 50));
        // within 3 (approach), 5 (curve): arrived
        assertNull(turn.approachPoint(0, 0, 0, 2, 0));
        assertNull(turn.approachPointCurve(0, 0, 0, 4, 0));
        // close by, the approach waits 5 ticks, the curve 10, then both give up
        for (int i = 0; i < 5; i++) {
            assertArrayEquals(new int[] { 15, 15 }, turn.approachPoint(0, 0, 0, 4, 0));
        }
        assertNull(turn.approachPoint(0, 0, 0, 4, 0));
        for (int i = 0; i < 10; i++) {
            turn.approachPointCurve(0, 0, 0, 8, 0);
        }
        assertNull(turn.approachPointCurve(0, 0, 0, 8, 0));
        // mirrored: backwards
        turn.setMirrored(1);
        assertArrayEquals(new int[] { -50, -50 }, turn.approachPointCurve(0, 0, Math.PI, 50, 0));

        // tile: the gated approaches also stop once past the target along the heading (2: +x)
        TileSteering tile = new TileSteering(null);
        assertArrayEquals(new int[] { 20, 20 }, tile.approachPointCurveGated(0, 0, 0, 50, 0, 2));
        assertNull(tile.approachPointCurveGated(51, 0, Math.PI, 50, 20, 2));
        assertNull(tile.approachPointGated(51, 0, Math.PI, 50, 20, 2));
        assertArrayEquals(new int[] { 15, 15 }, tile.approachPointGated(30, 0, 0, 40, 0, 2));
    }

    @Test
    public void pivotsTurnTheAskedWayAndStopPastTheTarget() {
        TurnController turn = new TurnController();
        // asked to turn left to a heading a quarter turn to the right: the long way round
        assertArrayEquals(new int[] { -28, 28 }, turn.pivotTurn(0, -QUARTER, true));
        assertArrayEquals(new int[] { 28, -28 }, turn.pivotTurn(0, -QUARTER, false));
        // just past the target (within 0.18 rad), it stops
        assertNull(turn.pivotTurn(0, -0.15, true));
        assertNull(turn.pivotTurn(0, 0.05, true));

        // the tile's pivot stops as soon as the target lies the other way
        TileSteering tile = new TileSteering(null);
        assertArrayEquals(new int[] { -28, 28 }, tile.pivotTurn(0, QUARTER, true));
        assertNull(tile.pivotTurn(0, -QUARTER, true));
    }
}
