package org.welmetra.android.action;

/** Stops all outputs of an {@link ActionTile} and resets its planner and state. */
class TileResetTask implements Runnable
{
    final ActionTile tile;

    TileResetTask(ActionTile tile)
    {
        this.tile = tile;
    }

    @Override
    public void run()
    {
        // Stop all outputs to the individual components
        if (tile.motorLeft != null && tile.motorRight != null)
        {
            // The motors are zeroed only when both exist; with just one present, neither is
            // touched.
            tile.motorLeft.write(0);
            tile.motorRight.write(0);
        }
        if (tile.positionOutput != null)
        {
            tile.positionOutput.write(0, -1);
            tile.positionOutput.write(1, -1);
        }

        if (tile.angleOutput != null)
        {
            tile.angleOutput.write(-200);
        }

        tile.planner.reset(); // Reset the planner

        tile.state = 0;
        tile.outgoingPayload[0] = 3;
        tile.outgoingPayload[1] = 0;
        tile.outgoingPayload[2] = 0;

        // needsUpdate is raised only after the planner, state and payload have all been reset.
        tile.needsUpdate = true;
    }
}
