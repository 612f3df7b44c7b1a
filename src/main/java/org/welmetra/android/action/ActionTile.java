/*
 * Steers a robot with two motor channels across a grid of square tiles, using cell numbers read
 * from two position sensors. playNext is called once per tick. Each tick, updateSensors turns new
 * readings into tile-local coordinates, a heading angle and a voted tile/side, and then one step
 * of the state machine in `state` drives the motors through the TileSteering planner. Settings
 * arrive through parseSettings: grid layout, start side, planner preset and a list of movement
 * commands, which nextCommand consumes one at a time. encodeSettings sends the received settings
 * back, plus a one-shot report when the robot enters a new tile or reaches a wait command.
 * configure must bind the channels and the grid settings must be valid before onStart will set
 * state 1; onStop returns everything to the idle state.
 */
package org.welmetra.android.action;

import android.os.Handler;
import android.util.SparseArray;
import org.robot.device.DeviceSession;
import org.robot.device.MotorChannel;

public final class ActionTile extends RobotActionService {
    /**
     * Posted one second after both sensors go blank following a reading. It is cancelled as soon
     * as either sensor reads again, and also by stopAndClear.
     */
    private final Runnable resetTask = new TileResetTask(this);
    /**
     * gridCells[0] is the row width used to split a raw cell number into x and y. The product of
     * both entries is the number of cells in one layer, computed into cellCount by onStart.
     */
    private final int[] gridCells = new int[2];
    /**
     * Width and height of one tile in raw cells. Local coordinates run from 0 to size - 1 on each
     * axis.
     */
    private final int[] gridSize = new int[2];
    /**
     * Side 1..4 through which the robot leaves its first tile; onStart refuses any other value.
     */
    private final int[] startSide = new int[1];
    /**
     * Planner preset. parseSettings replaces values outside 0..5 with 3 before passing the value
     * to the planner.
     */
    private final int[] defaultSide = new int[] { 3 };
    /**
     * Sent once by encodeSettings when needsUpdate is set. State 7 fills it with {1, tile code,
     * entry side} on entering a tile, and command 9 fills it with {2, tile code, 0}.
     */
    final int[] outgoingPayload = new int[3];
    /**
     * Reused by every encodeSettings call and replaced only when a larger size is needed.
     */
    private byte[] buffer;
    /**
     * Bits 30..26 record which settings fields have been received, so encodeSettings echoes only
     * those; reset() clears it.
     */
    private int presentMask;
    MotorChannel motorLeft;
    MotorChannel motorRight;
    private MotorChannel sensorX;
    private MotorChannel sensorY;
    MotorChannel positionOutput;
    MotorChannel angleOutput;
    /**
     * Cells per layer, set in onStart. Decoding divides by it, so it must be positive before any
     * reading is decoded.
     */
    private int cellCount = 0;
    /**
     * Stays -1 until the first sensor reading decodes inside a tile; afterwards it holds a
     * tile-local coordinate.
     */
    private int cellX = -1;
    private int cellY = -1;
    /**
     * Previous coordinate, copied just before cellX/cellY change. States 8 and 9 use the
     * difference to estimate heading from motion.
     */
    private int prevCellX = -1;
    private int prevCellY = -1;
    /**
     * Radians from atan2. -200 lies outside atan2's range of [-π, π] and marks that no heading has
     * been measured yet.
     */
    private double angle = -200.0;
    /**
     * 0 means idle and 1..14 are the steps of playNext's state machine; other classes of this
     * package can also read and write it.
     */
    int state;
    /**
     * Set by every positive first-sensor reading and cleared when resetTask is posted, so a single
     * blank spell posts the task at most once.
     */
    private boolean startPending;
    /**
     * Set when the matching sensor reads zero while the machine is running. updateSensors treats
     * the robot as off the grid only when both flags are set.
     */
    private boolean idleA;
    private boolean idleB;
    /**
     * Command list from settings and the index of the next entry to run. Commands 1 and 9 drop the
     * list.
     */
    private int[] pendingCommands;
    private int commandIndex;
    /**
     * Side 1..4 the robot is travelling toward, or 0 when unknown. Exit targets are chosen from
     * it; 0 makes those switches stop the motors.
     */
    private int heading;
    /**
     * Layer, tile column and tile row packed by updateSensors; -1 until the first vote.
     */
    private int lastCellCode = -1;
    /**
     * Side that won the most recent vote, 0 before any vote.
     */
    private int lastSide;
    /**
     * Tells encodeSettings to append outgoingPayload once; encodeSettings clears it after writing.
     */
    boolean needsUpdate;
    /**
     * Counts tallied tile-code changes since the last vote; a vote is taken on the third.
     */
    private int stepCounter = 0;
    /**
     * Set by every vote and consumed by state 7, which starts a new approach when it sees it.
     */
    private boolean cellChanged = false;
    /**
     * Both tallies map a key (tile code or side) to int[]{key, count}, so valueAt gives the key
     * without a separate keyAt call.
     */
    private SparseArray cellCounts = new SparseArray();
    private SparseArray sideCounts = new SparseArray();
    /**
     * Tile-local target. Values such as -W/2 or 3W/2 lie half a tile beyond an edge, so steering
     * toward them points the robot out through that side.
     */
    private int targetX;
    private int targetY;
    /**
     * Each steering call returns {left, right} motor values, or null once its goal is met. reset()
     * is called before every new goal.
     */
    TileSteering planner = new TileSteering(this);
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object;
     * resetTask runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Pairs sides 1 and 2, and sides 3 and 4. For example, 1 gives 2 and 4 gives 3. Any other
     * input gives 0, which the heading switches treat as a stop.
     */
    private int oppositeSide(final int side) {
        int result = 0;
        switch (side) {
            case 1: {
                result = 2;
                break;
            }
            case 2: {
                result = 1;
                break;
            }
            case 3: {
                result = 4;
                break;
            }
            case 4: {
                result = 3;
                break;
            }
        }
        return result;
    }

    /**
     * Zeroes the motors and cancels a pending resetTask first, then returns every runtime field to
     * its initial value. Channels and the settings arrays are kept, so onStart can run again
     * without a new configure or settings message.
     */
    private void stopAndClear() {
        if (this.motorLeft != null && this.motorRight != null) {
            this.motorLeft.write(0);
            this.motorRight.write(0);
        }
        this.handler.removeCallbacks(this.resetTask);
        this.state = 0;
        this.needsUpdate = false;
        this.startPending = false;
        this.idleA = false;
        this.idleB = false;
        this.pendingCommands = null;
        this.commandIndex = 0;
        this.cellX = -1;
        this.cellY = -1;
        this.prevCellX = -1;
        this.prevCellY = -1;
        this.angle = -200.0;
        this.lastCellCode = -1;
        this.stepCounter = 0;
        this.cellChanged = false;
        this.lastSide = 0;
        this.heading = 0;
        this.cellCounts.clear();
        this.sideCounts.clear();
        this.planner.reset();
    }

    /**
     * Each sensor is read at most once per tick, and only when it reports a new value. The first
     * sensor updates position and the tile vote. The second sensor only refines angle, because it
     * needs the position the first sensor has just set. The blank checks at the end then post or
     * cancel resetTask.
     */
    private void updateSensors() {
        if (this.sensorX == null || this.sensorY == null) {
            return;
        }
        // A positive value is a cell number under the first sensor; zero means no cell was read.
        if (this.sensorX.hasNewValue()) {
            final int cellNum = this.sensorX.read();
            if (cellNum > 0) {
                this.idleA = false;
                this.startPending = true;
                // Decode the absolute cell number into tile-local coordinates (y grows upward)
                final int totalIndex = cellNum - 1;
                // cellLayer counts whole layers of cellCount cells, and cellIndex is the 1-based
                // position inside that layer. Example with gridCells {20, 10} and gridSize {10,
                // 10}: cellCount is 200, and cell number 35 gives layer 0, index 35, raw (14, 1),
                // tile column 1, tile row 0, local (4, 1), and after the flip local (4, 8).
                final int cellLayer = totalIndex / this.cellCount;
                int cellIndex = cellNum - 1;
                cellIndex %= this.cellCount;
                ++cellIndex;
                final int gridCols = this.gridCells[0];
                final int cellW = this.gridSize[0];
                final int cellH = this.gridSize[1];
                // Cells are laid out in rows of gridCells[0]. Integer division by the tile size
                // picks the tile, and the remainder is the position inside it.
                final int rawX = (cellIndex - 1) % gridCols;
                final int rawY = (cellIndex - 1) / gridCols;
                final int gridCol = rawX / cellW;
                final int gridRow = rawY / cellH;
                int localX = rawX - gridCol * cellW;
                int localY = rawY - gridRow * cellH;
                // Row 0 of a tile maps to cellH - 1, so local y counts from the tile's bottom
                // edge.
                localY = cellH - localY - 1;
                // prevCellX and prevCellY change only together with their coordinate, so the
                // motion estimate in states 8 and 9 always compares two real readings.
                if (localX >= 0 && localX < cellW) {
                    this.prevCellX = this.cellX;
                    this.cellX = localX;
                }
                if (localY >= 0 && localY < cellH) {
                    this.prevCellY = this.cellY;
                    this.cellY = localY;
                }
                // Layer, tile column and tile row go into bits 16..23, 8..15 and 0..7. Each is
                // masked to 8 bits, so values of 256 or more wrap. Example: layer 0, column 1, row
                // 0 gives 256.
                final int cellCode = ((cellLayer & 0xFF) << 16 | (gridCol & 0xFF) << 8 | (gridRow & 0xFF));
                // Only readings whose tile differs from the last voted tile are tallied. Moving
                // around inside the current tile therefore never starts a vote.
                if (cellCode != this.lastCellCode) {
                    final int[] entry = (int[]) this.cellCounts.get(cellCode);
                    if (entry == null) {
                        this.cellCounts.put(cellCode, new int[] {cellCode, 1});
                    }
                    else {
                        ++entry[1];
                    }
                    // Side of the tile the robot is on, judged by the diagonals
                    int side;
                    // Compares the current position against the diagonal y = x and the
                    // anti-diagonal y = H - x. Example with W = H = 10: (2, 5) is above y = x but
                    // not above y = 8, so it is side 1, the low-x side; (5, 9) is above both
                    // lines, so it is side 3, the top. A point lying exactly on a line falls into
                    // the else branch.
                    if (this.cellY > this.cellX) {
                        if (this.cellY > this.gridSize[1] - this.cellX) {
                            side = 3;
                        }
                        else {
                            side = 1;
                        }
                    }
                    else if (this.cellY > this.gridSize[1] - this.cellX) {
                        side = 2;
                    }
                    else {
                        side = 4;
                    }
                    // Side tallies are kept in parallel with tile tallies, so every vote yields
                    // both a tile and the side it was entered from.
                    final int[] sideEntry = (int[]) this.sideCounts.get(side);
                    if (sideEntry == null) {
                        this.sideCounts.put(side, new int[] {side, 1});
                    }
                    else {
                        ++sideEntry[1];
                    }
                    // A vote happens on the third tallied reading. One stray reading can therefore
                    // be outvoted, but a tile visited only briefly still wins if it has the most
                    // readings.
                    ++this.stepCounter;
                    if (this.stepCounter > 2) {
                        // Pick the most frequently seen cell and side
                        int count = this.cellCounts.size();
                        // The strict > keeps the first maximum found. SparseArray iterates keys in
                        // ascending order, so on a tie the lowest tile code or side wins.
                        int bestCount = -1;
                        int bestCode = -1;
                        for (int i = 0; i < count; i++) {
                            final int[] item = (int[]) this.cellCounts.valueAt(i);
                            if (item[1] > bestCount) {
                                bestCount = item[1];
                                bestCode = item[0];
                            }
                        }
                        count = this.sideCounts.size();
                        bestCount = -1;
                        int bestSide = 0;
                        for (int i = 0; i < count; i++) {
                            final int[] item = (int[]) this.sideCounts.valueAt(i);
                            if (item[1] > bestCount) {
                                bestCount = item[1];
                                bestSide = item[0];
                            }
                        }
                        // Tallies are emptied so the next vote uses only readings taken after this
                        // one.
                        this.cellCounts.clear();
                        this.sideCounts.clear();
                        this.stepCounter = 0;
                        // The tile code is replaced only together with a valid side, but lastSide
                        // is written either way. The winning code always differs from the old
                        // lastCellCode, because matching readings were never tallied.
                        if (bestCode >= 0 && bestSide > 0) {
                            this.lastCellCode = bestCode;
                        }
                        this.lastSide = bestSide;
                        this.cellChanged = true;
                    }
                }
            }
            else if (this.state != 0) {
                // A zero reading counts as blank only while the machine runs; in state 0 it is
                // ignored.
                this.idleA = true;
            }
        }
        if (this.sensorY.hasNewValue()) {
            final int cellNum = this.sensorY.read();
            if (cellNum > 0) {
                this.idleB = false;
                // The angle needs the first sensor's position, which was updated earlier in this
                // same call.
                if (this.cellX >= 0 && this.cellY >= 0) {
                    // Decodes the same way as the first sensor but ignores the layer, since only
                    // local coordinates are used.
                    final int cellIndex = (cellNum - 1) % this.cellCount;
                    final int c = cellIndex + 1;
                    final int gridCols = this.gridCells[0];
                    final int cellW = this.gridSize[0];
                    final int cellH = this.gridSize[1];
                    final int rawX = (c - 1) % gridCols;
                    final int rawY = (c - 1) / gridCols;
                    final int gridCol = rawX / cellW;
                    final int gridRow = rawY / cellH;
                    int localX = rawX - gridCol * cellW;
                    int localY = rawY - gridRow * cellH;
                    localY = cellH - localY - 1;
                    if (localX >= 0 && localX < cellW && localY >= 0 && localY < cellH) {
                        // Points from the second sensor's cell toward the first's. Example: first
                        // at (5, 5) and second at (5, 3) gives atan2(2, 0) = π/2, pointing toward
                        // +y.
                        this.angle = Math.atan2(this.cellY - localY, this.cellX - localX);
                    }
                }
            }
            else if (this.state != 0) {
                this.idleB = true;
            }
        }
        // When both sensors are blank, resetTask is posted once per spell. As soon as either
        // sensor reads again, the task is removed; removeCallbacks does nothing when nothing is
        // queued.
        if (this.idleA && this.idleB) {
            if (this.startPending) {
                this.startPending = false;
                this.handler.postDelayed(this.resetTask, 1000L);
            }
        }
        else {
            this.handler.removeCallbacks(this.resetTask);
        }
    }

    /**
     * Consumes the next command and sets targets, heading and state for it; playNext then carries
     * it out. An absent or exhausted list stops the motors, returns to state 0 and calls
     * complete().
     */
    private void nextCommand() {
        if (this.pendingCommands == null || this.commandIndex >= this.pendingCommands.length) {
            if (this.motorLeft != null && this.motorRight != null) {
                this.motorLeft.write(0);
                this.motorRight.write(0);
            }
            this.planner.reset();
            this.state = 0;
            this.pendingCommands = null;
            this.commandIndex = 0;
            this.complete();
            return;
        }
        // commandIndex is advanced before dispatch, so the states that peek at
        // pendingCommands[commandIndex] see the command after this one.
        switch (this.pendingCommands[this.commandIndex++]) {
            // Command 1 goes straight: it aims half a tile beyond the heading side and uses state
            // 6 to drive to the edge. The list is dropped afterwards, so later entries never run.
            // The robot then crosses into the next tile, centres, faces its heading in state 10
            // and completes.
            case 1: {
                this.planner.reset();
                switch (this.heading) {
                    case 1: {
                        this.targetX = -this.gridSize[0] / 2;
                        this.targetY = this.gridSize[1] / 2;
                        this.state = 6;
                        break;
                    }
                    case 2: {
                        this.targetX = this.gridSize[0] * 3 / 2;
                        this.targetY = this.gridSize[1] / 2;
                        this.state = 6;
                        break;
                    }
                    case 3: {
                        this.targetX = this.gridSize[0] / 2;
                        this.targetY = this.gridSize[1] * 3 / 2;
                        this.state = 6;
                        break;
                    }
                    case 4: {
                        this.targetX = this.gridSize[0] / 2;
                        this.targetY = -this.gridSize[1] / 2;
                        this.state = 6;
                        break;
                    }
                    default: {
                        if (this.motorLeft != null && this.motorRight != null) {
                            this.motorLeft.write(0);
                            this.motorRight.write(0);
                        }
                        this.state = 0;
                        this.pendingCommands = null;
                        this.commandIndex = 0;
                        break;
                    }
                }
                this.pendingCommands = null;
                this.commandIndex = 0;
                break;
            }
            // Command 2 maps heading 1→4, 2→3, 3→1, 4→2. With y growing upward and side 1 at low
            // x, this is a left quarter turn. It is carried out by pivotTurn with true in state
            // 12. Heading 0 stops the robot and clears the list; complete() is not called on this
            // path.
            case 2: {
                this.planner.reset();
                switch (this.heading) {
                    case 1: {
                        this.targetX = this.gridSize[0] / 2;
                        this.targetY = -this.gridSize[1] / 2;
                        this.state = 12;
                        this.heading = 4;
                        break;
                    }
                    case 2: {
                        this.targetX = this.gridSize[0] / 2;
                        this.targetY = this.gridSize[1] * 3 / 2;
                        this.state = 12;
                        this.heading = 3;
                        break;
                    }
                    case 3: {
                        this.targetX = -this.gridSize[0] / 2;
                        this.targetY = this.gridSize[1] / 2;
                        this.state = 12;
                        this.heading = 1;
                        break;
                    }
                    case 4: {
                        this.targetX = this.gridSize[0] * 3 / 2;
                        this.targetY = this.gridSize[1] / 2;
                        this.state = 12;
                        this.heading = 2;
                        break;
                    }
                    default: {
                        if (this.motorLeft != null && this.motorRight != null) {
                            this.motorLeft.write(0);
                            this.motorRight.write(0);
                        }
                        this.state = 0;
                        this.pendingCommands = null;
                        this.commandIndex = 0;
                        this.heading = 0;
                        break;
                    }
                }
                break;
            }
            // Command 3 is the other quarter turn: heading 1→3, 2→4, 3→2, 4→1. It is carried out
            // by pivotTurn with false in state 13.
            case 3: {
                this.planner.reset();
                switch (this.heading) {
                    case 1: {
                        this.targetX = this.gridSize[0] / 2;
                        this.targetY = this.gridSize[1] * 3 / 2;
                        this.state = 13;
                        this.heading = 3;
                        break;
                    }
                    case 2: {
                        this.targetX = this.gridSize[0] / 2;
                        this.targetY = -this.gridSize[1] / 2;
                        this.state = 13;
                        this.heading = 4;
                        break;
                    }
                    case 3: {
                        this.targetX = this.gridSize[0] * 3 / 2;
                        this.targetY = this.gridSize[1] / 2;
                        this.state = 13;
                        this.heading = 2;
                        break;
                    }
                    case 4: {
                        this.targetX = -this.gridSize[0] / 2;
                        this.targetY = this.gridSize[1] / 2;
                        this.state = 13;
                        this.heading = 1;
                        break;
                    }
                    default: {
                        if (this.motorLeft != null && this.motorRight != null) {
                            this.motorLeft.write(0);
                            this.motorRight.write(0);
                        }
                        this.state = 0;
                        this.pendingCommands = null;
                        this.commandIndex = 0;
                        this.heading = 0;
                        break;
                    }
                }
                break;
            }
            // Command 4 reverses the heading, giving the same pairs as oppositeSide, and turns in
            // state 11.
            case 4: {
                this.planner.reset();
                switch (this.heading) {
                    case 1: {
                        this.targetX = this.gridSize[0] * 3 / 2;
                        this.targetY = this.gridSize[1] / 2;
                        this.state = 11;
                        this.heading = 2;
                        break;
                    }
                    case 2: {
                        this.targetX = -this.gridSize[0] / 2;
                        this.targetY = this.gridSize[1] / 2;
                        this.state = 11;
                        this.heading = 1;
                        break;
                    }
                    case 3: {
                        this.targetX = this.gridSize[0] / 2;
                        this.targetY = -this.gridSize[1] / 2;
                        this.state = 11;
                        this.heading = 4;
                        break;
                    }
                    case 4: {
                        this.targetX = this.gridSize[0] / 2;
                        this.targetY = this.gridSize[1] * 3 / 2;
                        this.state = 11;
                        this.heading = 3;
                        break;
                    }
                    default: {
                        if (this.motorLeft != null && this.motorRight != null) {
                            this.motorLeft.write(0);
                            this.motorRight.write(0);
                        }
                        this.state = 0;
                        this.pendingCommands = null;
                        this.commandIndex = 0;
                        this.heading = 0;
                        break;
                    }
                }
                break;
            }
            // Commands 5 to 8 set an absolute heading of 1 to 4 and turn to face that side in
            // state 11, whatever the previous heading was.
            case 5: {
                this.targetX = -this.gridSize[0] / 2;
                this.targetY = this.gridSize[1] / 2;
                this.heading = 1;
                this.planner.reset();
                this.state = 11;
                break;
            }
            case 6: {
                this.targetX = this.gridSize[0] * 3 / 2;
                this.targetY = this.gridSize[1] / 2;
                this.heading = 2;
                this.planner.reset();
                this.state = 11;
                break;
            }
            case 7: {
                this.targetX = this.gridSize[0] / 2;
                this.targetY = this.gridSize[1] * 3 / 2;
                this.heading = 3;
                this.planner.reset();
                this.state = 11;
                break;
            }
            case 8: {
                this.targetX = this.gridSize[0] / 2;
                this.targetY = -this.gridSize[1] / 2;
                this.heading = 4;
                this.planner.reset();
                this.state = 11;
                break;
            }
            // Command 9 waits: state 14 holds the motors at zero, and the report {2, tile code, 0}
            // is queued. A new command list from parseSettings resumes the machine.
            case 9: {
                this.planner.reset();
                this.state = 14;
                this.pendingCommands = null;
                this.commandIndex = 0;
                this.outgoingPayload[0] = 2;
                this.outgoingPayload[1] = this.lastCellCode;
                this.outgoingPayload[2] = 0;
                this.needsUpdate = true;
                break;
            }
            // Unknown command codes stop and clear like an empty list, but do not call complete().
            default: {
                if (this.motorLeft != null && this.motorRight != null) {
                    this.motorLeft.write(0);
                    this.motorRight.write(0);
                }
                this.planner.reset();
                this.state = 0;
                this.pendingCommands = null;
                this.commandIndex = 0;
                break;
            }
        }
    }

    /**
     * Binds six channels for either of the two recognised profile categories. Any other category
     * returns without touching the fields, and onStart then refuses to start while a motor or
     * sensor channel is still null.
     */
    @Override
    public void configure(final DeviceSession session) {
        final String profile = session.getCategory();
        if ("kr.dalbevio.physical.alpha".equals(profile)) {
            this.motorLeft = session.getChannel(1048579);
            this.motorRight = session.getChannel(1048580);
            this.sensorX = session.getChannel(1048593);
            this.sensorY = session.getChannel(1048594);
            this.positionOutput = session.getChannel(1048588);
            this.angleOutput = session.getChannel(1048589);
        }
        else {
            if (!"kr.dalbevio.physical.albert".equals(profile)) {
                return;
            }
            this.motorLeft = session.getChannel(2097155);
            this.motorRight = session.getChannel(2097156);
            this.sensorX = session.getChannel(2097169);
            this.sensorY = session.getChannel(2097170);
            this.positionOutput = session.getChannel(2097164);
            this.angleOutput = session.getChannel(2097165);
        }
    }

    /**
     * Byte 1 holds the flags and fields follow from byte 3 in a fixed order: 0x40 grid cells, 0x20
     * tile size, 0x10 start side, 0x08 preset, 0x04 command list. Each field that is read sets its
     * own presentMask bit, for example 0x40 sets bit 30, matching encodeSettings.
     */
    @Override
    protected void parseSettings(final byte[] message) {
        if (message == null) {
            return;
        }
        if (message.length < 3) {
            return;
        }
        // Without flag 0x80 the whole message is ignored.
        if ((message[1] & 0x80) == 0x0) {
            return;
        }
        int pos = 3;
        int mask = 0;
        if ((message[1] & 0x40) != 0x0) {
            pos = ByteCodec.readShorts(message, pos, this.gridCells);
            mask |= 1073741824;
        }
        if ((message[1] & 0x20) != 0x0) {
            pos = ByteCodec.readShorts(message, pos, this.gridSize);
            mask |= 536870912;
        }
        if ((message[1] & 0x10) != 0x0) {
            pos = ByteCodec.readInts(message, pos, this.startSide);
            mask |= 268435456;
        }
        if ((message[1] & 0x8) != 0x0) {
            pos = ByteCodec.readInts(message, pos, this.defaultSide);
            // The stored value is clamped too, so encodeSettings echoes the value the planner
            // actually received.
            if (this.defaultSide[0] < 0 || this.defaultSide[0] > 5) {
                this.defaultSide[0] = 3;
            }
            this.planner.applyPreset(this.defaultSide[0]);
            mask |= 134217728;
        }
        // The command block is a 4-byte count followed by that many ints. Example: a 15-byte
        // message with only this block reads the count at offset 3; pos becomes 7, and (15 - 7) /
        // 4 = 2 allows at most two commands.
        if ((message[1] & 0x4) != 0x0 && pos <= message.length - 4) {
            final int count = ByteCodec.readInt(message, pos);
            pos += 4;
            // A negative or oversized count drops the block and leaves any earlier pendingCommands
            // in place.
            if (count >= 0 && count <= (message.length - pos) / 4) {
                this.pendingCommands = new int[count];
                ByteCodec.readInts(message, pos, this.pendingCommands);
                mask |= 67108864;
                // In state 14 the new list starts at once, and command 9 has already set
                // commandIndex to 0. In other states the list waits until the machine next calls
                // nextCommand.
                if (this.state == 14) {
                    this.nextCommand();
                }
            }
        }
        // OR keeps fields marked from earlier messages until reset().
        this.presentMask |= mask;
    }

    @Override
    protected String getActionId() {
        return "org.welmetra.android.action.tile";
    }

    /**
     * Writes the same layout that parseSettings reads: byte 0 is 1, byte 1 is 0x80 plus one bit
     * per field written, byte 2 is 0, and fields follow from byte 3.
     */
    @Override
    protected byte[] encodeSettings() {
        byte[] out = this.buffer;
        int mask = this.presentMask;
        // 31 bytes = 3 header bytes + 4 for each short pair + 4 for each single int + 12 for the
        // three-int payload, assuming 2-byte shorts and 4-byte ints.
        int size = 31;
        if ((mask & 0x4000000) != 0x0 && this.pendingCommands != null) {
            // Adds the count and the entries, for example 31 + 4 * 3 + 4 = 47 bytes for three
            // commands.
            size += 4 * this.pendingCommands.length + 4;
        }
        // The whole buffer is returned. After an earlier call needed more room, it can be longer
        // than the data written now, and bytes past the last field keep their older content.
        if (out == null || size > out.length) {
            out = (this.buffer = new byte[size]);
        }
        int pos = 0;
        out[pos++] = 1;
        out[pos++] = 0;
        out[pos++] = 0;
        if ((mask & 0x40000000) != 0x0) {
            // Each constant is 0x80 together with the field's own flag, so header bit 0x80 is set
            // whenever any field is present.
            out[1] |= (byte) 0xc0;
            pos = ByteCodec.writeShorts(out, pos, this.gridCells);
        }
        if ((mask & 0x20000000) != 0x0) {
            out[1] |= (byte) 0xa0;
            pos = ByteCodec.writeShorts(out, pos, this.gridSize);
        }
        if ((mask & 0x10000000) != 0x0) {
            out[1] |= (byte) 0x90;
            pos = ByteCodec.writeInts(out, pos, this.startSide);
        }
        if ((mask & 0x8000000) != 0x0) {
            out[1] |= (byte) 0x88;
            pos = ByteCodec.writeInts(out, pos, this.defaultSide);
        }
        if ((mask & 0x4000000) != 0x0 && this.pendingCommands != null) {
            out[1] |= (byte) 0x84;
            pos = ByteCodec.writeInt(out, pos, this.pendingCommands.length);
            pos = ByteCodec.writeInts(out, pos, this.pendingCommands);
        }
        // The payload goes after all settings fields under flag 0x02. Clearing needsUpdate first
        // makes each report go out once.
        if (this.needsUpdate) {
            this.needsUpdate = false;
            out[1] |= (byte) 0x82;
            ByteCodec.writeInts(out, pos, this.outgoingPayload);
        }
        return out;
    }

    /**
     * Clears only the record of received settings; runtime state and the settings values are
     * untouched.
     */
    @Override
    protected void reset() {
        this.presentMask = 0;
    }

    /**
     * Refuses unless configure bound both motors and both sensors and the settings give a positive
     * grid, a positive tile size and a start side of 1..4. cellCount is computed here, for example
     * 200 for gridCells {20, 10}.
     */
    @Override
    protected boolean onStart() {
        if (this.motorLeft == null || this.motorRight == null || this.sensorX == null || this.sensorY == null) {
            return false;
        }
        this.cellCount = this.gridCells[0] * this.gridCells[1];
        if (this.cellCount <= 0 || this.gridSize[0] <= 0 || this.gridSize[1] <= 0 || this.startSide[0] < 1 || this.startSide[0] > 4) {
            return false;
        }
        this.planner.reset();
        this.state = 1;
        return true;
    }

    /**
     * Always reports success after the full clear.
     */
    @Override
    protected boolean onStop() {
        this.stopAndClear();
        return true;
    }

    /**
     * One tick: fold in sensor readings, publish position and angle, then run one step of the
     * current state. A null result from the planner usually advances to the next state, while a
     * non-null result is written to the motors.
     */
    @Override
    public void playNext() {
        this.updateSensors();
        // Position is published even before the first reading, as -1, -1.
        if (this.positionOutput != null) {
            this.positionOutput.write(0, this.cellX);
            this.positionOutput.write(1, this.cellY);
        }
        if (this.angleOutput != null) {
            // The cast truncates toward zero, so measured radians come out as -3..3 and the
            // unmeasured marker as -200.
            this.angleOutput.write((int)this.angle);
        }
        switch (this.state) {
            // State 1 spins in place at 20 / -20 until the first sensor yields a position.
            case 1: {
                if (this.cellX < 0 || this.cellY < 0) {
                    if (this.motorLeft != null && this.motorRight != null) {
                        this.motorLeft.write(20);
                        this.motorRight.write(-20);
                        break;
                    }
                    break;
                }
                else {
                    // Aims at the tile centre, for example (5, 5) for a 10 x 10 tile.
                    this.targetX = this.gridSize[0] / 2;
                    this.targetY = this.gridSize[1] / 2;
                    this.planner.reset();
                    this.state = 2;
                    break;
                }
            }
            // State 2 rotates toward the centre with the hysteresis turn before moving.
            case 2: {
                final double toTarget = Math.atan2(this.targetY - this.cellY, this.targetX - this.cellX);
                final int[] cmd = this.planner.turnWithHysteresis(this.angle, toTarget);
                if (cmd == null) {
                    this.planner.reset();
                    this.state = 3;
                    break;
                }
                if (this.motorLeft != null && this.motorRight != null) {
                    this.motorLeft.write(cmd[0]);
                    this.motorRight.write(cmd[1]);
                    break;
                }
                break;
            }
            // State 3 curves toward the centre; state 4 then makes the final straight approach.
            case 3: {
                final int[] main = this.planner.approachPointCurve(this.cellX, this.cellY, this.angle, this.targetX, this.targetY);
                if (main == null) {
                    this.planner.reset();
                    this.state = 4;
                    break;
                }
                if (this.motorLeft != null && this.motorRight != null) {
                    this.motorLeft.write(main[0]);
                    this.motorRight.write(main[1]);
                    break;
                }
                break;
            }
            case 4: {
                final int[] align = this.planner.approachPoint(this.cellX, this.cellY, this.angle, this.targetX, this.targetY);
                if (align == null) {
                    this.planner.reset();
                    // The start side chooses a point half a tile beyond that edge. Example: a 10 x
                    // 10 tile with start side 2 gives (15, 5). Any other value stops the robot.
                    switch (this.startSide[0]) {
                        case 1: {
                            this.targetX = -this.gridSize[0] / 2;
                            this.targetY = this.gridSize[1] / 2;
                            this.state = 5;
                            break;
                        }
                        case 2: {
                            this.targetX = this.gridSize[0] * 3 / 2;
                            this.targetY = this.gridSize[1] / 2;
                            this.state = 5;
                            break;
                        }
                        case 3: {
                            this.targetX = this.gridSize[0] / 2;
                            this.targetY = this.gridSize[1] * 3 / 2;
                            this.state = 5;
                            break;
                        }
                        case 4: {
                            this.targetX = this.gridSize[0] / 2;
                            this.targetY = -this.gridSize[1] / 2;
                            this.state = 5;
                            break;
                        }
                        default: {
                            if (this.motorLeft != null && this.motorRight != null) {
                                this.motorLeft.write(0);
                                this.motorRight.write(0);
                            }
                            this.state = 0;
                            break;
                        }
                    }
                    break;
                }
                if (this.motorLeft != null && this.motorRight != null) {
                    this.motorLeft.write(align[0]);
                    this.motorRight.write(align[1]);
                    break;
                }
                break;
            }
            // State 5 turns to face the exit point before driving off.
            case 5: {
                final double toEntry = Math.atan2(this.targetY - this.cellY, this.targetX - this.cellX);
                final int[] entryAlign = this.planner.turnTowardHeading(this.angle, toEntry);
                if (entryAlign == null) {
                    this.planner.reset();
                    this.state = 6;
                    break;
                }
                if (this.motorLeft != null && this.motorRight != null) {
                    this.motorLeft.write(entryAlign[0]);
                    this.motorRight.write(entryAlign[1]);
                    break;
                }
                break;
            }
            case 6: {
                // The edge band is 5 cells wide. For a 20 x 20 tile, curving stops once x < 5, x >
                // 15, y < 5 or y > 15. Clearing cellChanged means only a vote taken after this
                // point moves state 7 on.
                if (this.cellX < 5 || this.cellX > this.gridSize[0] - 5 || this.cellY < 5 || this.cellY > this.gridSize[1] - 5) {
                    this.cellChanged = false;
                    this.planner.reset();
                    this.state = 7;
                    break;
                }
                // A null result here writes nothing, so the motors keep their last values; the
                // edge check is the only way out of this state.
                final int[] seek = this.planner.approachPointCurve(this.cellX, this.cellY, this.angle, this.targetX, this.targetY);
                if (seek != null && this.motorLeft != null && this.motorRight != null) {
                    this.motorLeft.write(seek[0]);
                    this.motorRight.write(seek[1]);
                    break;
                }
                break;
            }
            // State 7 creeps straight at 20 / 20 until a vote reports a new tile.
            case 7: {
                if (this.cellChanged) {
                    this.cellChanged = false;
                    // The new target is the centre of the tile just entered, since coordinates are
                    // already local to it.
                    this.targetX = this.gridSize[0] / 2;
                    this.targetY = this.gridSize[1] / 2;
                    this.planner.reset();
                    this.state = 8;
                    this.outgoingPayload[0] = 1;
                    this.outgoingPayload[1] = this.lastCellCode;
                    this.outgoingPayload[2] = this.lastSide;
                    this.needsUpdate = true;
                    // The robot entered through lastSide, so it is travelling toward the opposite
                    // side. For example, entering through side 1 gives heading 2.
                    this.heading = this.oppositeSide(this.lastSide);
                    break;
                }
                if (this.motorLeft != null && this.motorRight != null) {
                    this.motorLeft.write(20);
                    this.motorRight.write(20);
                    break;
                }
                break;
            }
            case 8: {
                // The angle is re-estimated from motion only when both coordinates moved.
                // Otherwise the last sensor-derived angle stays.
                if (this.cellX != this.prevCellX && this.cellY != this.prevCellY) {
                    this.angle = Math.atan2(this.cellY - this.prevCellY, this.cellX - this.prevCellX);
                }
                int[] cmd;
                // When the next command is a quarter turn (2 or 3), the gated planner call
                // receives the heading as well.
                if (this.pendingCommands != null && this.commandIndex < this.pendingCommands.length && (this.pendingCommands[this.commandIndex] == 2 || this.pendingCommands[this.commandIndex] == 3)) {
                    cmd = this.planner.approachPointCurveGated(this.cellX, this.cellY, this.angle, this.targetX, this.targetY, this.heading);
                }
                else {
                    cmd = this.planner.approachPointCurve(this.cellX, this.cellY, this.angle, this.targetX, this.targetY);
                }
                if (cmd == null) {
                    this.planner.reset();
                    this.state = 9;
                    break;
                }
                if (this.motorLeft != null && this.motorRight != null) {
                    this.motorLeft.write(cmd[0]);
                    this.motorRight.write(cmd[1]);
                    break;
                }
                break;
            }
            case 9: {
                // This check looks at the list's first entry, not at commandIndex. When that entry
                // is 1, centring is skipped and the robot heads straight out through its heading
                // side.
                if (this.pendingCommands != null && this.pendingCommands.length > 0 && this.pendingCommands[0] == 1) {
                    this.planner.reset();
                    switch (this.heading) {
                        case 1: {
                            this.targetX = -this.gridSize[0] / 2;
                            this.targetY = this.gridSize[1] / 2;
                            this.state = 6;
                            break;
                        }
                        case 2: {
                            this.targetX = this.gridSize[0] * 3 / 2;
                            this.targetY = this.gridSize[1] / 2;
                            this.state = 6;
                            break;
                        }
                        case 3: {
                            this.targetX = this.gridSize[0] / 2;
                            this.targetY = this.gridSize[1] * 3 / 2;
                            this.state = 6;
                            break;
                        }
                        case 4: {
                            this.targetX = this.gridSize[0] / 2;
                            this.targetY = -this.gridSize[1] / 2;
                            this.state = 6;
                            break;
                        }
                        default: {
                            if (this.motorLeft != null && this.motorRight != null) {
                                this.motorLeft.write(0);
                                this.motorRight.write(0);
                            }
                            this.state = 0;
                            this.pendingCommands = null;
                            this.commandIndex = 0;
                            break;
                        }
                    }
                    this.pendingCommands = null;
                    this.commandIndex = 0;
                    break;
                }
                // Same motion-based angle update as in state 8.
                if (this.cellX != this.prevCellX && this.cellY != this.prevCellY) {
                    this.angle = Math.atan2(this.cellY - this.prevCellY, this.cellX - this.prevCellX);
                }
                int[] cmd2;
                if (this.pendingCommands != null && this.commandIndex < this.pendingCommands.length && (this.pendingCommands[this.commandIndex] == 2 || this.pendingCommands[this.commandIndex] == 3)) {
                    cmd2 = this.planner.approachPointGated(this.cellX, this.cellY, this.angle, this.targetX, this.targetY, this.heading);
                }
                else {
                    cmd2 = this.planner.approachPoint(this.cellX, this.cellY, this.angle, this.targetX, this.targetY);
                }
                if (cmd2 == null) {
                    // Once centred, if nothing is left, or the next command is 9 or 1, the robot
                    // first turns to face its heading's exit in state 10. Otherwise the next
                    // command runs directly.
                    if (this.pendingCommands == null || this.commandIndex >= this.pendingCommands.length || this.pendingCommands[this.commandIndex] == 9 || this.pendingCommands[this.commandIndex] == 1) {
                        this.planner.reset();
                        switch (this.heading) {
                            case 1: {
                                this.targetX = -this.gridSize[0] / 2;
                                this.targetY = this.gridSize[1] / 2;
                                this.state = 10;
                                break;
                            }
                            case 2: {
                                this.targetX = this.gridSize[0] * 3 / 2;
                                this.targetY = this.gridSize[1] / 2;
                                this.state = 10;
                                break;
                            }
                            case 3: {
                                this.targetX = this.gridSize[0] / 2;
                                this.targetY = this.gridSize[1] * 3 / 2;
                                this.state = 10;
                                break;
                            }
                            case 4: {
                                this.targetX = this.gridSize[0] / 2;
                                this.targetY = -this.gridSize[1] / 2;
                                this.state = 10;
                                break;
                            }
                            default: {
                                if (this.motorLeft != null && this.motorRight != null) {
                                    this.motorLeft.write(0);
                                    this.motorRight.write(0);
                                }
                                this.state = 0;
                                this.pendingCommands = null;
                                this.commandIndex = 0;
                                break;
                            }
                        }
                        break;
                    }
                    this.nextCommand();
                    break;
                }
                else {
                    if (this.motorLeft != null && this.motorRight != null) {
                        this.motorLeft.write(cmd2[0]);
                        this.motorRight.write(cmd2[1]);
                        break;
                    }
                    break;
                }
            }
            // State 10 turns toward the exit point. With no list left it stops and completes;
            // otherwise nextCommand consumes the waiting 1 or 9.
            case 10: {
                final double toOrigin = Math.atan2(this.targetY - this.cellY, this.targetX - this.cellX);
                final int[] rot = this.planner.turnTowardHeading(this.angle, toOrigin);
                if (rot == null) {
                    if (this.pendingCommands == null) {
                        if (this.motorLeft != null && this.motorRight != null) {
                            this.motorLeft.write(0);
                            this.motorRight.write(0);
                        }
                        this.planner.reset();
                        this.state = 0;
                        this.complete();
                        break;
                    }
                    this.nextCommand();
                    break;
                }
                else {
                    if (this.motorLeft != null && this.motorRight != null) {
                        this.motorLeft.write(rot[0]);
                        this.motorRight.write(rot[1]);
                        break;
                    }
                    break;
                }
            }
            // State 11 serves U-turns and absolute headings. When the turn is done, nextCommand
            // runs the following entry.
            case 11: {
                final double toBase = Math.atan2(this.targetY - this.cellY, this.targetX - this.cellX);
                final int[] baseAlign = this.planner.turnWithHysteresis(this.angle, toBase);
                if (baseAlign == null) {
                    this.nextCommand();
                    break;
                }
                if (this.motorLeft != null && this.motorRight != null) {
                    this.motorLeft.write(baseAlign[0]);
                    this.motorRight.write(baseAlign[1]);
                    break;
                }
                break;
            }
            // State 12 is the quarter turn from command 2, using a pivot with true.
            case 12: {
                final double toLeft = Math.atan2(this.targetY - this.cellY, this.targetX - this.cellX);
                final int[] leftAlign = this.planner.pivotTurn(this.angle, toLeft, true);
                if (leftAlign == null) {
                    this.nextCommand();
                    break;
                }
                if (this.motorLeft != null && this.motorRight != null) {
                    this.motorLeft.write(leftAlign[0]);
                    this.motorRight.write(leftAlign[1]);
                    break;
                }
                break;
            }
            // State 13 is the quarter turn from command 3, using a pivot with false.
            case 13: {
                final double toRight = Math.atan2(this.targetY - this.cellY, this.targetX - this.cellX);
                final int[] rightAlign = this.planner.pivotTurn(this.angle, toRight, false);
                if (rightAlign == null) {
                    this.nextCommand();
                    break;
                }
                if (this.motorLeft != null && this.motorRight != null) {
                    this.motorLeft.write(rightAlign[0]);
                    this.motorRight.write(rightAlign[1]);
                    break;
                }
                break;
            }
            // State 14 holds the motors at zero each tick until parseSettings delivers a new
            // command list.
            case 14: {
                if (this.motorLeft != null && this.motorRight != null) {
                    this.motorLeft.write(0);
                    this.motorRight.write(0);
                    break;
                }
                break;
            }
        }
    }
}
