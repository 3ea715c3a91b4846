/*
 * Holds eleven string fields of a content item and carries them across a Parcel. The constructor
 * takes the item's fields in the API's order and stores eleven of them. The Parcel round trip
 * preserves exactly those eleven, in one fixed order shared by writeToParcel and the parcel
 * constructor.
 */
package vn.galnodex.ntvgosmart.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An article, video or audio item of the API, built by JsonParser.parseNews in its key order. It
 * travels to the player under "data".
 */
public class ItemNews implements Parcelable {
	private String id;
	private String thumbnail;
	private String title;
	private String description;
	private String link;
	private String type;
	private String url;
	private String youtubeUrl;
	private String timeView;
	private String updateAt;
	private String contentType;

	/**
	 * Every argument is a String, so an argument shifted by one position compiles and silently
	 * lands in the wrong field.
	 */
	public ItemNews(String id, String thumbnail, String title, String description, String content, String views,
			String comment, String link, String type, String url, String youtubeUrl,
			String timeView, String parentId, String categoryId, String categoryName, String relates,
			String updateAt, String contentType, String webview, String iconType, String gallery, String cardType) {
		this.id = id;
		this.thumbnail = thumbnail;
		this.title = title;
		this.description = description;
		this.link = link;
		this.type = type;
		this.url = url;
		this.youtubeUrl = youtubeUrl;
		this.timeView = timeView;
		this.updateAt = updateAt;
		this.contentType = contentType;
	}

	/**
	 * Reads the eleven strings in writeToParcel's order. A new field must be added at the same
	 * place in both methods.
	 */
	protected ItemNews(Parcel in) {
		id = in.readString();
		thumbnail = in.readString();
		title = in.readString();
		description = in.readString();
		link = in.readString();
		type = in.readString();
		url = in.readString();
		youtubeUrl = in.readString();
		timeView = in.readString();
		updateAt = in.readString();
		contentType = in.readString();
	}

	/**
	 * Rebuilds the items that screens read back with getParcelableExtra.
	 */
	public static final Creator<ItemNews> CREATOR = new Creator<ItemNews>() {
		@Override
		public ItemNews createFromParcel(Parcel in) {
			return new ItemNews(in);
		}

		@Override
		public ItemNews[] newArray(int size) {
			return new ItemNews[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(thumbnail);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(link);
		dest.writeString(type);
		dest.writeString(url);
		dest.writeString(youtubeUrl);
		dest.writeString(timeView);
		dest.writeString(updateAt);
		dest.writeString(contentType);
	}

	public String getId() {
		return id;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The media file to play.
	 */
	public String getLink() {
		return link;
	}

	/**
	 * "news", "video" or "audio".
	 */
	public String getType() {
		return type;
	}

	/**
	 * The article's web page.
	 */
	public String getUrl() {
		return url;
	}

	public String getYoutubeUrl() {
		return youtubeUrl;
	}

	public String getTimeView() {
		return timeView;
	}

	/**
	 * The publish date, used as the paging cursor of the news list.
	 */
	public String getUpdateAt() {
		return updateAt;
	}

	/**
	 * The kind of category the item belongs to, such as "news".
	 */
	public String getContentType() {
		return contentType;
	}
}
