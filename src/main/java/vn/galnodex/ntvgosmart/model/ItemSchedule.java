/*
 * Holds one schedule slot, with its times, name, description, replay flag, live state, contentId
 * and link, and carries it across a Parcel. link is the only field that can change: setLink
 * replaces it. Because writeToParcel writes the current value, a slot parcelled after setLink
 * carries the new link.
 */
package vn.galnodex.ntvgosmart.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One slot of a channel's schedule. contentId is the url that gives a replay slot's link, and the
 * link is replaced by that fetched link before the player opens.
 */
public class ItemSchedule implements Parcelable {
	private String id;
	private int replayFlag;
	private String startTime;
	private String endTime;
	private String name;
	private String description;
	private boolean live;
	private String contentId;
	private String link;

	/**
	 * startTime and endTime are kept as the strings given; nothing here parses them.
	 */
	public ItemSchedule(String id, int replayFlag, String startTime, String endTime, String name, String description,
			boolean live, boolean playback, String contentId, String link) {
		this.id = id;
		this.replayFlag = replayFlag;
		this.startTime = startTime;
		this.endTime = endTime;
		this.name = name;
		this.description = description;
		this.live = live;
		this.contentId = contentId;
		this.link = link;
	}

	/**
	 * Reads in writeToParcel's order: a string, an int, four strings, a byte, then two strings.
	 */
	protected ItemSchedule(Parcel in) {
		id = in.readString();
		replayFlag = in.readInt();
		startTime = in.readString();
		endTime = in.readString();
		name = in.readString();
		description = in.readString();
		// The boolean travels as a byte written as 1 or 0, and any non-zero byte reads back as
		// true.
		live = in.readByte() != 0;
		contentId = in.readString();
		link = in.readString();
	}

	public static final Creator<ItemSchedule> CREATOR = new Creator<ItemSchedule>() {
		@Override
		public ItemSchedule createFromParcel(Parcel in) {
			return new ItemSchedule(in);
		}

		@Override
		public ItemSchedule[] newArray(int size) {
			return new ItemSchedule[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeInt(replayFlag);
		dest.writeString(startTime);
		dest.writeString(endTime);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeByte((byte) (live ? 1 : 0));
		dest.writeString(contentId);
		dest.writeString(link);
	}

	public String getId() {
		return id;
	}

	public int getReplayFlag() {
		return replayFlag;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public boolean isLive() {
		return live;
	}

	public String getContentId() {
		return contentId;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}
}
