package org.welmetra.android.market;

/**
 * One row of the language filter: the key stored in the preferences ("all", "system" or a
 * language code), the language sent to the server and the label shown.
 */
final class LanguageItem {

	final String key;
	final String language;
	final String label;

	LanguageItem(String key, String language, String label) {
		this.key = key;
		this.language = language;
		this.label = label;
	}

}
