package org.welmetra.android.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewDebug;
import android.view.ViewGroup;

/**
 * Class for setting up layout parameters of {@link CellLayout}.
 */
public class CellLayoutParams extends ViewGroup.MarginLayoutParams {

    // X coordinate of the view in the layout.
    @ViewDebug.ExportedProperty
    public int cellX;

    // Y coordinate of the view in the layout.
    @ViewDebug.ExportedProperty
    public int cellY;

    // Horizontal span for layout.
    @ViewDebug.ExportedProperty
    public int cellHSpan;

    // Vertical span for layout.
    @ViewDebug.ExportedProperty
    public int cellVSpan;

    // Pixel position of the view in the layout.
    @ViewDebug.ExportedProperty
    int pixelX;
    @ViewDebug.ExportedProperty
    int pixelY;

    // Was the view recently dropped from a drag operation?
    public boolean dropped;

    // Do pixelX and pixelY need recalculation?
    boolean dirtyX;
    boolean dirtyY;

    /**
     *  Public constructor.
     *  @param cellX Left cell.
     *  @param cellY Top cell.
     *  @param cellHSpan Horizontal span.
     *  @param cellVSpan Vertical span.
     */
    public CellLayoutParams(final int cellX, final int cellY, final int cellHSpan, final int cellVSpan) {
    	
        // MATCH_PARENT only fills the size until setupLayout computes the real width and height.
        super(MATCH_PARENT, MATCH_PARENT);
        
        this.cellX = cellX;
        this.cellY = cellY;
        this.cellHSpan = cellHSpan;
        this.cellVSpan = cellVSpan;
    }

	public CellLayoutParams(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Params built from XML or from other params start with a 1x1 span at cell 0,0.
        this.cellHSpan = 1;
        this.cellVSpan = 1;
    }

	public CellLayoutParams(final ViewGroup.LayoutParams source) {
        super(source);
        this.cellHSpan = 1;
        this.cellVSpan = 1;
    }

    
    /** Reconfigure this layout based on new layout metrics. */
    public void setupLayout(final int cellWidth, final int cellHeight, final int widthGap, final int heightGap, final int hStartPadding, final int vStartPadding) {

        final int spanX = this.cellHSpan;
        final int spanY = this.cellVSpan;
        final int cellX = this.cellX;
        final int cellY = this.cellY;

        // Set new layout metrics: width, height
        width = (spanX * cellWidth) + ((spanX - 1) * widthGap) - leftMargin - rightMargin;
        height = (spanY * cellHeight) + ((spanY - 1) * heightGap) - topMargin - bottomMargin;

         // Set new layout metrics: top, left
        this.pixelX = hStartPadding + cellX * (cellWidth + widthGap) + leftMargin;
        this.pixelY = vStartPadding + cellY * (cellHeight + heightGap) + topMargin;
    }
}
