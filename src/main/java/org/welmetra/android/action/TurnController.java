package org.welmetra.android.action;

/**
 * Steering controller that turns heading and position errors into
 * left/right motor outputs. Each controller returns {@code null} once
 * its target is reached.
 */
final class TurnController
{

    // ── State for anti-flip protection ─────────────
    int lastSign = 0;      // -1 = left, 1 = right
    int flipCount = 0;
    int lastSide = 0;       // -1 = left, 1 = right (for turnWithHysteresis)
    int slowCount = 0;      // consecutive timesteps near target (for approachPointCurve)
    int closeCount = 0;     // consecutive timesteps close to target (for approachPoint)
    int mirrored = 0;       // 1=field flipped 180° (heading inverted, speed/turn outputs negated)

    // ── Tune these gains if the robot turns too much/little
    double lineGain = 30;     // Turn strength for pivots (pivotTurn, turnWithHysteresis)
    double turnGain = 30;     // Turn strength for in-place turns (turnTowardHeading)
    double curveGain = 30;    // Turn strength for motor curves (approachPoint)
    int straightSpeed = 20; // Speed when heading straight at the target (approachPointCurve)
    int speedLimit = 20;    // Max speed cap when arcing
    double speedScale = 1.0;  // Multiplier applied to non-straight speed
    double arcScale = 35.0;   // Turn amount per radian of error (higher = sharper arcs)

    // Reused output buffer for all controllers
    int[] outputPair = new int[2];

    /**
     * Wraps only once, so the input must lie within (-3π, 3π). Example: 1.5π becomes -0.5π, but 4π
     * comes back as 2π.
     */
    double normalizeAngle(double a)
    {
        if (a > Math.PI)
            a -= 2.0 * Math.PI;
        else if (a < -Math.PI)
            a += 2.0 * Math.PI;
        return a;
    }

    /**
     * Clears only the per-manoeuvre counters; gains, speeds and mirrored are kept.
     */
    void reset()
    {
        lastSign = 0;
        flipCount = 0;
        lastSide = 0;
        slowCount = 0;
        closeCount = 0;
    }

    /**
     * Apply a preset tuning configuration by number (1-5).
     * Each preset sets all turn controller parameters to a fixed combination.
     */
    void applyPreset(int config)
    {
        // A value outside 1-5 matches no case and leaves every parameter unchanged.
        switch (config)
        {
            case 1: // Slow & gentle (18 speed, arcScale 17.5)
                lineGain = 18;
                this.turnGain = 18;
                curveGain = 18;
                straightSpeed = 18;
                speedLimit = 18;
                speedScale = 0.67;
                arcScale = 17.5;
                break;
            case 2: // Medium-slow (20 speed, arcScale 23.33)
                lineGain = 20;
                this.turnGain = 20;
                curveGain = 20;
                straightSpeed = 20;
                speedLimit = 20;
                speedScale = 0.67;
                arcScale = 23.33;
                break;
            case 3: // Default (20 speed, arcScale 35)
                lineGain = 30;
                this.turnGain = 30;
                curveGain = 30;
                straightSpeed = 20;
                speedLimit = 20;
                speedScale = 1.0;
                arcScale = 35;
                break;
            case 4: // Medium-fast (30 speed, arcScale 52.5)
                lineGain = 30;
                this.turnGain = 30;
                curveGain = 30;
                straightSpeed = 30;
                speedLimit = 30;
                speedScale = 1.5;
                arcScale = 52.5;
                break;
            case 5: // Full speed (50 speed, arcScale 70)
                lineGain = 30;
                this.turnGain = 30;
                curveGain = 30;
                straightSpeed = 50;
                speedLimit = 50;
                speedScale = 2.0;
                arcScale = 70;
                break;
        }
    }

    // ── Mirror mode ──────────────────────────────────

    void setMirrored(int val)
    {
        mirrored = val;
    }

    // ── Turn controls — log-based gain + anti-flip ─────

    /** Turn toward a desired heading using log proportional gain. Decelerates smoothly as error shrinks. */
    int[] turnTowardHeading(double heading, double desired)
    {
        double err = normalizeAngle(desired - heading);
        double abs = Math.abs(err);

        // 0.08 rad is about 4.6°.
        if (abs < 0.08)
            return null;

        int dir = (err > 0) ? 1 : -1;
        // lastSign starts at 0, so the first call never counts as a flip. flipCount is cleared
        // only by reset(). From the sixth reversal on, each reversing call returns null without
        // updating lastSign.
        if (lastSign * dir < 0)
        {
            flipCount++;
            if (flipCount > 5)
                return null;
        }
        lastSign = dir;

        double log;
        if (err > 0)
        {
            // The magnitude never drops below 18. With turnGain 30, an error of 0.2 gives
            // ln(1.2)·30 ≈ 5.5, raised to 18; an error of π gives about 42.6.
            log = Math.log(1 + abs) * turnGain;
            if (log < 18) log = 18;
        }
        else
        {
            log = -Math.log(1 + abs) * turnGain;
            if (log > -18) log = -18;
        }

        // Opposite signs spin in place; a positive error drives the right side forward and the
        // left side backward.
        outputPair[0] = (int) -log;
        outputPair[1] = (int) log;
        return outputPair;
    }

    /** Drive toward a target position using motor arcs around a base speed of 15. */
    int[] approachPoint(double cx, double cy, double heading, double tx, double ty)
    {
        double desired = Math.atan2(ty - cy, tx - cx);
        // In mirrored mode the heading is taken as turned by π before the error is computed.
        if (mirrored == 1)
            heading += Math.PI;
        double err = normalizeAngle(desired - heading);
        double abs = Math.abs(err);

        double dx = tx - cx;
        double dy = ty - cy;
        double dist = Math.sqrt(dx * dx + dy * dy);
        if (dist < 3.0)
            return null;  // arrived
        // closeCount rises on every call within 5 and is cleared only when it fires or by reset().
        // Moving back beyond 5 does not clear it, so ticks from separate visits add up.
        if (dist < 5.0)
        {
            // Close enough — wait a few ticks for robot to straighten before DONE
            closeCount++;
            if (closeCount > 5)
            {
                closeCount = 0;
                return null;
            }
        }

        double log;
        if (err > 0)
            log = Math.log(1.0 + abs) * curveGain;
        else
            log = -Math.log(1.0 + abs) * curveGain;

        // Negating log here and both outputs below keeps right minus left at 2·log, as when
        // unmirrored; only the base of 15 becomes -15.
        if (mirrored == 1) log = -log;
        // Base speed 15 with the turn added and subtracted, and nothing clamps it. With curveGain
        // 30, error 0.5 gives log 12 and outputs 3 and 27; error π gives 42 and outputs -27 and
        // 57.
        outputPair[0] = 15 - (int) log;
        outputPair[1] = (int) log + 15;
        if (mirrored == 1)
        {
            outputPair[0] = -outputPair[0];
            outputPair[1] = -outputPair[1];
        }
        return outputPair;
    }

    /** Pivot in place to face the target heading. Stops within ~5°.
     *  turnLeft=true means turn in the left (+dir) direction, false means right (-dir). */
    int[] pivotTurn(double heading, double desired, boolean turnLeft)
    {
        double err = normalizeAngle(desired - heading);
        double abs = Math.abs(err);

        // 0.09 rad is about 5.2° and 0.18 rad about 10.3°.
        if (abs < 0.09)
            return null;  // within ~5°, good enough

        // Anti-overshoot: if close to target and error flipped, stop
        if (abs < 0.18)
        {
            // The direction comes from turnLeft, not from the sign of err. Outside the 0.18 band
            // the pivot keeps going the requested way, even the long way round.
            if (turnLeft && err < 0) return null;
            if (!turnLeft && err > 0) return null;
        }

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

        outputPair[0] = (int) -log;
        outputPair[1] = (int) log;
        return outputPair;
    }

    /** Turn to face a heading with hysteresis to prevent oscillation.
     *  In mirrored mode, compares (heading + PI) to desired.
     *  Near the target, won't flip direction until error exceeds ~10°. */
    int[] turnWithHysteresis(double heading, double desired)
    {
        double mHeading = (mirrored == 1) ? heading + Math.PI : heading;
        double err = normalizeAngle(desired - mHeading);
        double abs = Math.abs(err);

        if (abs < 0.09)
            return null;  // within ~5°

        // lastSide persists across calls until reset(). Within 0.18 rad, an error on the other
        // side from the last one returns null without updating lastSide; beyond that the side may
        // change.
        int dir = (err > 0) ? 1 : -1;
        // If error is between ~5-10° and would change last direction, ignore it (oscillation guard)
        if (abs < 0.18 && lastSide * dir < 0)
            return null;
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

    /** Drive toward a target position with speed-aware curves.
     *  Forward speed scales with turn magnitude — straight when centered, gentle curves when off. */
    int[] approachPointCurve(double cx, double cy, double heading, double tx, double ty)
    {
        double desired = Math.atan2(ty - cy, tx - cx);
        // In mirrored mode, the robot's heading is ~180° off.
        double mHeading = (mirrored == 1) ? heading + Math.PI : heading;
        double err = normalizeAngle(desired - mHeading);
        double abs = Math.abs(err);

        double dx = tx - cx;
        double dy = ty - cy;
        double dist = Math.sqrt(dx * dx + dy * dy);
        if (dist < 5.0)
            return null;

        // Path pacing — wait if too close for too long
        if (dist < 10.0)
        {
            // slowCount is cleared whenever the distance reaches 10, so only consecutive ticks
            // inside 10 count; the 11th returns null.
            slowCount++;
            if (slowCount > 10)
            {
                slowCount = 0;
                return null;
            }
        }
        else
        {
            slowCount = 0;
        }

        double speed;
        // 0.01 rad is about 0.57°; this branch also keeps the division below away from zero.
        if (abs < 0.01)
        {
            // Go straight — straight-line forward speed
            outputPair[0] = straightSpeed;
            outputPair[1] = straightSpeed;
        }
        else
        {
            // Speed falls as the error grows, and is scaled before it is capped. With defaults,
            // error 1.0 gives 18.5 and error 0.05 gives 28, capped to 20. With preset 1 (scale
            // 0.67), error 1.0 gives about 12.4.
            speed = 18.0 + 0.5 / abs;
            speed *= speedScale;
            if (speed > speedLimit)
                speed = speedLimit;

            double turn;
            if (err > 0)
                turn = Math.log(1.0 + abs) * arcScale;
            else
                turn = -Math.log(1.0 + abs) * arcScale;
            if (mirrored == 1) turn = -turn;

            // With defaults, error 0.5 gives speed 19 and turn ≈ 14.19, so outputs 4 and 33.
            outputPair[0] = (int)(speed - turn);
            outputPair[1] = (int)(turn + speed);
        }
        // This negation also covers the straight branch, so mirrored straight driving sends
        // -straightSpeed to both sides.
        if (mirrored == 1)
        {
            outputPair[0] = -outputPair[0];
            outputPair[1] = -outputPair[1];
        }
        return outputPair;
    }
}
