/*
 * Holds a video's id, title, description, link, raw subtitle JSON, view-time text and thumbnail,
 * and carries all seven across a Parcel in one fixed order. The subtitle string is stored as given
 * and not parsed here, so a null or malformed list passes through untouched.
 */
package vn.galnodex.ntvgosmart.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video with its subtitles, given as a JSON list of {language, src}. It travels to the player
 * under "data".
 */
public class ItemVideo implements Parcelable {
	private String id;
	private String title;
	private String description;
	private String link;
	private String subtitle;
	private String timeView;
	private String thumbnail;

	public ItemVideo(String id, String title, String description, String link, String subtitle, String timeView,
			String thumbnail) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.link = link;
		this.subtitle = subtitle;
		this.timeView = timeView;
		this.thumbnail = thumbnail;
	}

	/**
	 * Uses the same order as writeToParcel. All seven fields are strings, so a swapped pair would
	 * go unnoticed; a null that was written reads back as null.
	 */
	protected ItemVideo(Parcel in) {
		id = in.readString();
		title = in.readString();
		description = in.readString();
		link = in.readString();
		subtitle = in.readString();
		timeView = in.readString();
		thumbnail = in.readString();
	}

	public static final Creator<ItemVideo> CREATOR = new Creator<ItemVideo>() {
		@Override
		public ItemVideo createFromParcel(Parcel in) {
			return new ItemVideo(in);
		}

		@Override
		public ItemVideo[] newArray(int size) {
			return new ItemVideo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(link);
		dest.writeString(subtitle);
		dest.writeString(timeView);
		dest.writeString(thumbnail);
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getTimeView() {
		return timeView;
	}

	public String getThumbnail() {
		return thumbnail;
	}
}
