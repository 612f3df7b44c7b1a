/*
 * Mutable pair of x and y doubles, both set by the constructor.
 */
package org.welmetra.android.action;

/** Poor man's struct */
final class Coordinate
{
    double posX;
    double posY;

    Coordinate(double posX, double posY)
    {
        this.posX = posX;
        this.posY = posY;
    }
}
