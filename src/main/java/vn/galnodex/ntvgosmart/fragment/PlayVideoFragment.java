/*
 * Plays the item passed under "data" in the arguments using the inherited player. It takes the
 * link, title and description from an ItemVideo, ItemSchedule or ItemNews. Video items can also
 * supply subtitles, and news items supply a YouTube URL and, for audio, artwork. It sets the
 * views, subtitles and metadata before bindViews, and the stream and YouTube URLs before
 * checkPlayLink.
 */
package vn.galnodex.ntvgosmart.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ui.SubtitleView;

import app.content.JsonParser;
import vn.galnodex.ntvgosmart.R;
import vn.galnodex.ntvgosmart.activity.BaseActivity;
import vn.galnodex.ntvgosmart.app.MyApplication;
import vn.galnodex.ntvgosmart.model.ItemNews;
import vn.galnodex.ntvgosmart.model.ItemSchedule;
import vn.galnodex.ntvgosmart.model.ItemVideo;

public class PlayVideoFragment extends PlayerFragment {
	private View rootView;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// With no container, nothing is inflated and null is returned.
		if (container == null) 
			return null;

		rootView = inflater.inflate(R.layout.fragment_play_video, container, false);
		String description = null, name = null, sub = null, link = null, youtubeUrl = null;
		
		Bundle args = getArguments();
		// Without arguments, the inflated layout is returned unbound after a toast.
		if (args == null) {
			((BaseActivity) getActivity()).showToastRes(R.string.msg_empty_data);
			return rootView;
		}

		Parcelable item = args.getParcelable("data");
		if (item instanceof ItemVideo) {
			ItemVideo itemVideo = (ItemVideo) item;
			sub = itemVideo.getSubtitle();
			link = itemVideo.getLink();
			name = itemVideo.getTitle();
			description = itemVideo.getDescription();
		} else if (item instanceof ItemSchedule) {
			ItemSchedule itemSchedule = (ItemSchedule) item;
			link = itemSchedule.getLink();
			name = itemSchedule.getName();
			description = itemSchedule.getDescription();
		} else if (item instanceof ItemNews) {
			ItemNews itemNews = (ItemNews) item;
			link = itemNews.getLink();
			name = itemNews.getTitle();
			description = itemNews.getDescription();
			youtubeUrl = itemNews.getYoutubeUrl();
			// Audio news shows its thumbnail as artwork in place of video.
			if (itemNews.getType().equals("audio")) {
				setArtworkEnabled(true);
				setArtworkUrl(itemNews.getThumbnail());
			}
		}

		setOverlayView(rootView.findViewById(R.id.imagePlayLabel));
		attachPlayerView(rootView.findViewById(R.id.playerView), 
				rootView.findViewById(R.id.progressPlayer));

		SubtitleView subtitleView = rootView.findViewById(R.id.exo_subtitles);
		setSubtitleView(subtitleView);
		// Only ItemVideo supplies a subtitle string; it is parsed into tracks only when not blank.
		if (!MyApplication.getInstance().isBlank(sub))
			setSubtitleTracks(JsonParser.parseSubtitles(sub));

		setRootView(rootView);
		setControllerEnabled(true);

		setTitle(name);
		setDescription(description);
		bindViews();

		// Both URLs are set before checkPlayLink, which is called last; either may be null
		// depending on the item type.
		setStreamUrl(link);
		setYoutubeUrl(youtubeUrl);
		checkPlayLink();  
		return rootView;
	}
 
}
