/*
 * Keeps a category's id, style, title, thumbnail and type, and carries them across a Parcel so
 * that an Intent extra can hand the category to another screen. The parcel constructor reads the
 * fields in exactly the order that writeToParcel writes them.
 */
package vn.galnodex.ntvgosmart.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A category of the home menu or of the News and Video grids. It travels to the news list under
 * "data".
 */
public class ItemHomeCategory implements Parcelable {
	private int id;
	private int style;
	private String title;
	private String thumbnail;
	private String type;

	public ItemHomeCategory(int id, int style, String description, String title, String thumbnail, String type,
			String url, String alias, String channel, String webview, String banner, boolean live) {
		this.id = id;
		this.style = style;
		this.title = title;
		this.thumbnail = thumbnail;
		this.type = type;
	}

	/**
	 * The order must match writeToParcel: two ints, then three strings. A mismatch silently reads
	 * the wrong values.
	 */
	protected ItemHomeCategory(Parcel in) {
		id = in.readInt();
		style = in.readInt();
		title = in.readString();
		thumbnail = in.readString();
		type = in.readString();
	}

	/**
	 * Parcelable requires this; getParcelableExtra rebuilds the category through it.
	 */
	public static final Creator<ItemHomeCategory> CREATOR = new Creator<ItemHomeCategory>() {
		@Override
		public ItemHomeCategory createFromParcel(Parcel in) {
			return new ItemHomeCategory(in);
		}

		@Override
		public ItemHomeCategory[] newArray(int size) {
			return new ItemHomeCategory[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(style);
		dest.writeString(title);
		dest.writeString(thumbnail);
		dest.writeString(type);
	}

	public int getId() {
		return id;
	}

	public int getStyle() {
		return style;
	}

	public String getTitle() {
		return title;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getType() {
		return type;
	}
}
