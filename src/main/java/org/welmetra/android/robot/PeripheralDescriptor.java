package org.welmetra.android.robot;

/**
 * What a peripheral row shows of one attached peripheral: its type and id, its texts and icon,
 * and whether its icon spins. PeripheralCatalog shares one per type, id and rank. The maker and
 * vendor texts are not shown on the rows.
 */
public final class PeripheralDescriptor
{

    final int kind;
    final int id;
    final int mode;
    private final int nameRes;
    private final int iconRes;
    private final int productRes;
    private boolean animating;

    PeripheralDescriptor(int type, int deviceId, int rank, int nameRes, int iconRes, int productRes, int makerRes, int vendorRes)
    {
        kind = type;
        id = deviceId;
        mode = rank;
        this.nameRes = nameRes;
        this.iconRes = iconRes;
        this.productRes = productRes;
    }

    public int getType()
    {
        return kind;
    }

    public int getId()
    {
        return id;
    }

    public int getTitle()
    {
        return nameRes;
    }

    public int getIconResource()
    {
        return iconRes;
    }

    public int getProductNameResource()
    {
        return productRes;
    }

    public boolean isAnimating()
    {
        return animating;
    }

    public void setAnimating(boolean animating)
    {
        this.animating = animating;
    }
}
