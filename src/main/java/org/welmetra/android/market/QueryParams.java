/*
 * Mutable holder for the market query's country, language, category, keyword and an extra value.
 */
package org.welmetra.android.market;

final class QueryParams {

	private String country;
	private String language;

	private String category = "all";
	private String keyword = "";
	private String extra;

	String getCountry() {
		return country;
	}
	void setCountry(String country) {
		this.country = country;
	}

	String getLanguage() {
		return language;
	}
	void setLanguage(String language) {
		this.language = language;
	}

	String getCategory() {
		return category;
	}
	void setCategory(String category) {
		// Null resets the category to "all", the same value it starts with, so getCategory never
		// returns null.
		this.category = category == null ? "all" : category;
	}

	String getExtra() {
		return extra;
	}

	void setKeyword(String keyword) {
		this.keyword = keyword == null ? "" : keyword;
	}
	void setExtra(String extra) {
		this.extra = extra;
	}


}
