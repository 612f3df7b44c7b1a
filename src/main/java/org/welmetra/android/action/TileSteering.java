/*
 * Computes left and right wheel outputs that steer a robot toward a heading or a point, and
 * returns null once a controller treats its goal as met. Every controller wraps its angle error
 * with normalizeAngle and scales its output by the natural log of one plus the error's magnitude.
 * All results go into the single outputPair array, so each call overwrites the array returned by
 * the previous call. Counters that persist between calls end turns after repeated reversals and
 * end approaches after lingering near the target; reset clears them, and applyPreset swaps the
 * gain and speed set.
 */
package org.welmetra.android.action;

/**
 * Steering helpers for {@link ActionTile}: turn and approach controllers that
 * return left/right motor outputs, or {@code null} once the target is reached.
 */
class TileSteering
{
    final ActionTile tile;

    // ---- Turn controller instance state ----
    int[] outputPair;
    /**
     * Each gain multiplies ln(1 + |error|): lineGain for pivotTurn and turnWithHysteresis,
     * turnGain for turnTowardHeading, and curveGain for approachPoint and its gated form.
     */
    double lineGain, turnGain, curveGain;
    /**
     * straightSpeed goes to both wheels when a curve approach is aimed within 0.01 rad; speedLimit
     * caps only the arcing speed.
     */
    int straightSpeed, speedLimit;
    double speedScale, arcScale;
    /**
     * State kept across calls: the last turn directions, the reversal count, and counts of
     * consecutive calls near the target.
     */
    int lastSign, lastSide, flipCount, slowCount, closeCount;

    /**
     * The starting values equal preset 3.
     */
    TileSteering(ActionTile tile)
    {
        this.tile = tile;
        // Every controller returns this same array, so a caller keeping a returned array sees it
        // change on the next call.
        this.outputPair = new int[2];
        this.lineGain = 30.0;
        this.turnGain = 30.0;
        this.curveGain = 30.0;
        this.straightSpeed = 20;
        this.speedLimit = 20;
        this.speedScale = 1.0;
        this.arcScale = 35.0;
    }

    /**
     * Corrects by one full turn at most, so the result lies in [-π, π] only for inputs between -3π
     * and 3π; for example 4.0 becomes 4.0 − 2π ≈ −2.28.
     */
    double normalizeAngle(double a)
    {
        if (a > Math.PI)
            a -= 2.0 * Math.PI;
        else if (a < -Math.PI)
            a += 2.0 * Math.PI;
        return a;
    }

    void reset()
    {
        lastSign = 0;
        flipCount = 0;
        lastSide = 0;
        slowCount = 0;
        closeCount = 0;
    }

    /**
     * A config outside 1 to 5 leaves every parameter as it was.
     */
    void applyPreset(int config)
    {
        switch (config)
        {
            case 1: lineGain = 18; turnGain = 18; curveGain = 18; straightSpeed = 18; speedLimit = 18; speedScale = 0.67; arcScale = 17.5; break;
            case 2: lineGain = 20; turnGain = 20; curveGain = 20; straightSpeed = 20; speedLimit = 20; speedScale = 0.67; arcScale = 23.33; break;
            case 3: lineGain = 30; turnGain = 30; curveGain = 30; straightSpeed = 20; speedLimit = 20; speedScale = 1.0; arcScale = 35; break;
            case 4: lineGain = 30; turnGain = 30; curveGain = 30; straightSpeed = 30; speedLimit = 30; speedScale = 1.5; arcScale = 52.5; break;
            case 5: lineGain = 30; turnGain = 30; curveGain = 30; straightSpeed = 50; speedLimit = 50; speedScale = 2.0; arcScale = 70; break;
        }
    }

    /**
     * In-place turn with equal and opposite wheel outputs of at least 18 in magnitude; returns
     * null inside a 0.08 rad dead band.
     */
    int[] turnTowardHeading(double heading, double desired)
    {
        double err = normalizeAngle(desired - heading);
        double abs = Math.abs(err);
        if (abs < 0.08) return null;

        int dir = (err > 0) ? 1 : -1;
        // flipCount only grows until reset, so the sixth reversal since reset ends the turn, and
        // lastSign is then left unchanged.
        if (lastSign * dir < 0) { flipCount++; if (flipCount > 5) return null; }
        lastSign = dir;

        double log;
        // Example: err 1.0 gives ln 2 × 30 ≈ 20.8, so the outputs are [-20, 20]; err 0.3 gives ≈
        // 7.9, raised to the floor of 18, so [-18, 18].
        if (err > 0) { log = Math.log(1 + abs) * turnGain; if (log < 18) log = 18; }
        else { log = -Math.log(1 + abs) * turnGain; if (log > -18) log = -18; }

        outputPair[0] = (int) -log;
        outputPair[1] = (int) log;
        return outputPair;
    }

    /**
     * Drives forward around a base of 15 per wheel while steering from (cx, cy) toward (tx, ty).
     */
    int[] approachPoint(double cx, double cy, double heading, double tx, double ty)
    {
        double desired = Math.atan2(ty - cy, tx - cx);
        double err = normalizeAngle(desired - heading);
        double abs = Math.abs(err);

        double dx = tx - cx, dy = ty - cy;
        double dist = Math.sqrt(dx * dx + dy * dy);
        // Closer than 3 ends at once; between 3 and 5, the sixth such call ends it and zeroes
        // closeCount, which is not cleared when the robot moves back beyond 5.
        if (dist < 3.0) return null;
        if (dist < 5.0) { closeCount++; if (closeCount > 5) { closeCount = 0; return null; } }

        double log;
        if (err > 0) log = Math.log(1.0 + abs) * curveGain;
        else log = -Math.log(1.0 + abs) * curveGain;

        // Positive error speeds up the right wheel: err 0.5 with gain 30 gives log ≈ 12.2,
        // truncated to 12, so [3, 27]; err 2.0 gives ≈ 33.0, so [-17, 47], with the left wheel
        // reversing.
        outputPair[0] = 15 - (int) log;
        outputPair[1] = (int) log + 15;
        return outputPair;
    }

    /**
     * Pivot in a fixed direction, where turnLeft gives the right wheel the positive output;
     * returns null within 0.09 rad.
     */
    int[] pivotTurn(double heading, double desired, boolean turnLeft)
    {
        double err = normalizeAngle(desired - heading);
        double abs = Math.abs(err);
        if (abs < 0.09) return null;
        // Stop as soon as the error points against the requested direction
        if (turnLeft && err < 0) return null;
        if (!turnLeft && err > 0) return null;

        double log;
        if (turnLeft)
        {
            log = Math.log(1 + abs) * lineGain;
            if (log < 18) log = 18;
        }
        else
        {
            log = -Math.log(1 + abs) * lineGain;
            if (log > -18) log = -18;
        }

        // With err 0.5 and lineGain 30, ln 1.5 × 30 ≈ 12.2 is raised to 18, giving [-18, 18] when
        // turning left.
        outputPair[0] = (int) -log;
        outputPair[1] = (int) log;
        return outputPair;
    }

    /**
     * Same output shape as turnTowardHeading, but with lineGain and a 0.09 rad dead band.
     */
    int[] turnWithHysteresis(double heading, double desired)
    {
        double err = normalizeAngle(desired - heading);
        double abs = Math.abs(err);
        if (abs < 0.09) return null;

        // Never reverse the last turning direction
        int dir = (err > 0) ? 1 : -1;
        // The opposite-sign case returns null without updating lastSide, so every later
        // opposite-sign call also returns null until reset or until the error's sign matches
        // again.
        if (lastSide * dir < 0) return null;
        lastSide = dir;

        double log;
        if (err > 0)
        {
            log = Math.log(1 + abs) * lineGain;
            if (log < 18) log = 18;
        }
        else
        {
            log = -Math.log(1 + abs) * lineGain;
            if (log > -18) log = -18;
        }

        outputPair[0] = (int) -log;
        outputPair[1] = (int) log;
        return outputPair;
    }

    /** Like {@link #approachPoint}, but also stops once the target has been passed
     *  along the axis given by {@code facing} (1-4). */
    int[] approachPointGated(double cx, double cy, double heading, double tx, double ty, int facing)
    {
        // The passing check runs before any distance test: facing 1 stops once cx < tx, 2 once cx
        // > tx, 3 once cy > ty, and 4 once cy < ty; other values skip it.
        switch (facing)
        {
            case 1: if (cx < tx) return null; break;
            case 2: if (cx > tx) return null; break;
            case 3: if (cy > ty) return null; break;
            case 4: if (cy < ty) return null; break;
        }
        double desired = Math.atan2(ty - cy, tx - cx);
        double err = normalizeAngle(desired - heading);
        double abs = Math.abs(err);

        double dx = tx - cx, dy = ty - cy;
        double dist = Math.sqrt(dx * dx + dy * dy);
        // From here on this follows approachPoint exactly, using the same 3 and 5 distance limits
        // and sharing its closeCount.
        if (dist < 3.0) return null;
        if (dist < 5.0) { closeCount++; if (closeCount > 5) { closeCount = 0; return null; } }

        double log;
        if (err > 0) log = Math.log(1.0 + abs) * curveGain;
        else log = -Math.log(1.0 + abs) * curveGain;

        outputPair[0] = 15 - (int) log;
        outputPair[1] = (int) log + 15;
        return outputPair;
    }

    /** Like {@link #approachPointCurve}, but also stops once the target has been passed
     *  along the axis given by {@code facing} (1-4). */
    int[] approachPointCurveGated(double cx, double cy, double heading, double tx, double ty, int facing)
    {
        // Same passing check as approachPointGated; after it, the method behaves as
        // approachPointCurve and shares its slowCount.
        switch (facing)
        {
            case 1: if (cx < tx) return null; break;
            case 2: if (cx > tx) return null; break;
            case 3: if (cy > ty) return null; break;
            case 4: if (cy < ty) return null; break;
        }
        double desired = Math.atan2(ty - cy, tx - cx);
        double err = normalizeAngle(desired - heading);
        double abs = Math.abs(err);

        double dx = tx - cx, dy = ty - cy;
        double dist = Math.sqrt(dx * dx + dy * dy);
        if (dist < 5.0) return null;
        if (dist < 10.0) { slowCount++; if (slowCount > 10) { slowCount = 0; return null; } }
        else slowCount = 0;

        double speed;
        if (abs < 0.01) { outputPair[0] = straightSpeed; outputPair[1] = straightSpeed; }
        else
        {
            speed = 18.0 + 0.5 / abs;
            speed *= speedScale;
            if (speed > speedLimit) speed = speedLimit;
            double turn = (err > 0) ? Math.log(1.0 + abs) * arcScale : -Math.log(1.0 + abs) * arcScale;
            outputPair[0] = (int)(speed - turn);
            outputPair[1] = (int)(turn + speed);
        }
        return outputPair;
    }

    /**
     * Arcs toward (tx, ty) with a forward speed that falls as the aim error grows.
     */
    int[] approachPointCurve(double cx, double cy, double heading, double tx, double ty)
    {
        double desired = Math.atan2(ty - cy, tx - cx);
        double err = normalizeAngle(desired - heading);
        double abs = Math.abs(err);

        double dx = tx - cx, dy = ty - cy;
        double dist = Math.sqrt(dx * dx + dy * dy);
        // Closer than 5 ends at once; between 5 and 10, the eleventh consecutive call ends it and
        // zeroes slowCount, while any call at 10 or more restarts the count.
        if (dist < 5.0) return null;

        if (dist < 10.0)
        {
            slowCount++;
            if (slowCount > 10) { slowCount = 0; return null; }
        }
        else slowCount = 0;

        double speed;
        // When aimed within 0.01 rad, both wheels get straightSpeed, which speedLimit does not
        // cap.
        if (abs < 0.01)
        {
            outputPair[0] = straightSpeed;
            outputPair[1] = straightSpeed;
        }
        else
        {
            // At default settings, abs 0.1 gives 18 + 5 = 23, which is capped to 20, while abs 0.5
            // gives 19, under the cap; errors just above 0.01 give large speeds that the cap holds
            // down.
            speed = 18.0 + 0.5 / abs;
            speed *= speedScale;
            if (speed > speedLimit) speed = speedLimit;

            // Example: abs 0.5 gives turn ≈ ln 1.5 × 35 ≈ 14.2, so with speed 19 the outputs are
            // (int)4.8 = 4 and (int)33.2 = 33.
            double turn = (err > 0) ? Math.log(1.0 + abs) * arcScale : -Math.log(1.0 + abs) * arcScale;

            // The left wheel takes speed minus turn and the right wheel speed plus turn, so a
            // positive error speeds up the right wheel.
            outputPair[0] = (int)(speed - turn);
            outputPair[1] = (int)(turn + speed);
        }
        return outputPair;
    }
}
