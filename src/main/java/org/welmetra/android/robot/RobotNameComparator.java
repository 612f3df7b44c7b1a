/*
 * Orders RobotEntry objects by name with the list activity's shared collator, so sorting follows
 * locale collation rather than raw string order; compare casts both arguments, so any other
 * element type throws ClassCastException.
 */
package org.welmetra.android.robot;

import java.util.Comparator;

class RobotNameComparator implements Comparator
{

    public int compareByName(RobotEntry r1, RobotEntry r2)
    {
        return RobotListActivity.collator.compare(r1.getName(), r2.getName());
    }

    @Override
    public int compare(Object left, Object right)
    {
        return compareByName((RobotEntry)left, (RobotEntry)right);
    }
}
