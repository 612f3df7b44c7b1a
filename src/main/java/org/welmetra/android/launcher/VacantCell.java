package org.welmetra.android.launcher;

/**
 * Instances are pooled in a linked free list through nextInPool, so reused cells keep their old
 * coordinates until the caller sets them.
 */
final class VacantCell {

    /** Rectangle left. */
    int x;

    /** Rectangle top. */
    int y;

    /** Rectangle horizontal span. */
    int spanX;

    /** Rectangle vertical span. */
    int spanY;
    
    /** Pool for unused vacant cells. */
    private static VacantCell pool;
    
    /** Lock for thread-safe pool access. */
    private static final Object poolLock = new Object();
    
    /** Pool size. */
    private static int poolSize = 0;
    
    /** Maximum pool size. */
    private static final int maxPoolSize = 100;
    
    /** Next free cell in pool. */
    private VacantCell nextInPool;

    /** Obtains vacant cell from pool. */
    static VacantCell obtain() {
        final VacantCell cell;
        synchronized (poolLock) {
            // An empty pool falls back to allocation, so obtain never returns null.
            if (pool == null) {
                cell = new VacantCell();
            } else {
                // The pool is last in, first out: the most recently recycled cell is handed out
                // first.
                cell = pool;
                pool = cell.nextInPool;
                poolSize--;
            }
        }
        return cell;
    }

    /** Recycles this vacant cell. */
    void recycle() {
        synchronized (poolLock) {
            // Once 100 cells are pooled, further recycled cells are not kept and are left to the
            // garbage collector.
            if (poolSize < maxPoolSize) {
                poolSize++;
                this.nextInPool = pool;
                pool = this;
            }
        }
    }

    @Override
    public String toString() {
        return "VacantCell[x=" + this.x + ", y=" + this.y + ", spanX=" + this.spanX + ", spanY=" + this.spanY + "]";
    }
}
