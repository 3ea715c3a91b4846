/*
 * Holds one stream's id, title, URL, image and live flag, all set in the constructor; there are
 * only getters, and no setter changes them.
 */
package vn.galnodex.ntvgosmart.model;

public class StreamItem {
	private String title;
	private String url;
	private String image;
	private int id;
	private boolean live;

	public StreamItem(int id, String title, String url, String image, boolean live) {
		this.id=id;
		this.title = title;
		this.url = url;
		this.image=image;
		this.live=live;
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}
	public String getImage() {
		return image;
	}

	public int getId() {
		return id;
	}
	public boolean isLive() {
		return live;
	}


}
