package org.welmetra.android.launcher;

/**
 * Both bounds start at -1 and text at null until a caller sets them.
 */
class TextRange {
	
    TextRange() {}
    
	public int start = -1;
	public int end = -1;
	public String text;
}
