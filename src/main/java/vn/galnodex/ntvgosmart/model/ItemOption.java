/*
 * Set once in the constructor and read through getters: the choice's title, language code and url.
 */
package vn.galnodex.ntvgosmart.model;

/**
 * One choice of a list, such as a subtitle track: its shown title, its language code and its url.
 */
public class ItemOption {
	private String title;
	private String language;
	private String url;

	public ItemOption(String title, String language, String url) {
		this.title = title;
		this.language = language;
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public String getLanguage() {
		return language;
	}

	public String getUrl() {
		return url;
	}
}
