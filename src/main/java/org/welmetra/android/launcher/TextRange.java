package org.welmetra.android.launcher;

/**
 * Both bounds start at -1 and text at null until a caller sets them. locale, mcc and mnc hold the
 * stored locale configuration that LauncherActivity compares with the current one.
 */
class TextRange {
	
    TextRange() {}
    
	public int start = -1;
	public int end = -1;
	public String text;
	public String locale;
	public int mcc;
	public int mnc;
}
