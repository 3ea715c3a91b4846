/*
 * A plain holder of a channel's id, image, link and group id, plus a thumbnail that can be set
 * after construction.
 */
package vn.galnodex.ntvgosmart.model;

/**
 * A live or radio channel and the group it belongs to.
 */
public class ItemChannel {
	private String channelId;
	private String image;
	private String link;
	private String groupId;
	private String thumb;

	public ItemChannel(String channelId, String name, String image, String description, String link, String groupId) {
		this.channelId = channelId;
		this.image = image;
		this.link = link;
		this.groupId = groupId;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getChannelId() {
		return channelId;
	}

	public String getImage() {
		return image;
	}

	public String getGroupId() {
		return groupId;
	}
}
