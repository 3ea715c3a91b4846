/*
 * Holds the two config values that are read back, the launch image and the video view style, from
 * a constructor that takes the full set.
 */
package vn.galnodex.ntvgosmart.model;

/**
 * The app's remote config, as saveAppConfig reads it. Only the launch image and the video view
 * style are read back.
 */
public class AppConfig {
	private String launchImage;
	private String videoView;

	public AppConfig(String appId, String appName, String logo, String background, String bgHeader,
			String launchImage, String videoView, String info, String linkShare) {
		this.launchImage = launchImage;
		this.videoView = videoView;
	}

	/**
	 * Returns launchImage; the getter's name and the field's name differ.
	 */
	public String getImageUrl() {
		return launchImage;
	}

	public String getStyle() {
		return videoView;
	}
}
