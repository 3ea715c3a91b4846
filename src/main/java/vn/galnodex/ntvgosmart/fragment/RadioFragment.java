/*
 * Plays a radio stream inside a player fragment. loadRadio fetches the "radio" content, uses the
 * trimmed result as the stream URL, sets the artwork and then calls refreshPlayer. refreshPlayer
 * starts playback only when the hosting MainActivity reports page 3 as current. Once playback has
 * started, isUpdating stays true and later refreshes only call ensurePlayback.
 */
package vn.galnodex.ntvgosmart.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.content.ContentLoader;
import app.callback.ResponseCallback;
import vn.galnodex.ntvgosmart.R;
import vn.galnodex.ntvgosmart.activity.MainActivity;
import vn.galnodex.ntvgosmart.app.MyApplication;
import vn.galnodex.ntvgosmart.model.ItemChannel;

public class RadioFragment extends PlayerFragment {
	private boolean requested = false;
	private View rootView;
	private RelativeLayout playerLayout;
	private String radioUrl;
	private boolean isUpdating;




	public void loadRadio() {
		// Only the first call sends the request. Every later call skips it and just refreshes the
		// player, so each fragment instance fetches the URL at most once.
		if (requested) {
			refreshPlayer();
			return;
		}else requested=true;
		ContentLoader.requestCategories(getActivity(), "radio", new ResponseCallback() {
			@Override
			public void onResult(boolean success, String result) {
				// The result is dropped when the request failed or when the fragment or its
				// activity is gone, so no player setup runs against a dead screen.
				if (!success||isDetached()||getActivity()==null||getActivity().isFinishing()||getActivity().isDestroyed())return;
				if (MyApplication.getInstance().isBlank(result))
					return;
				radioUrl=result.trim();
				setStreamUrl(radioUrl);
				setArtworkEnabled(true);
				ItemChannel radioChannel=MyApplication.getInstance().getRadioChannel();
				// The artwork comes from the radio channel that the "radio" content stored, and only when one is set.
				if (radioChannel!=null)
					setArtworkUrl(radioChannel.getImage());
				refreshPlayer();
			}
		});
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// define the layout
		if (container == null) {
			// With no container nothing is inflated, and Android then skips onViewCreated, so
			// initViews never runs.
			return null;
		}
		rootView = inflater.inflate(R.layout.fragment_radio, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews();
	}

	private void initViews() {
		playerLayout=rootView.findViewById(R.id.layoutPlayer);
		setOverlayView(rootView.findViewById(R.id.imagePlayLabel));
		attachPlayerView(rootView.findViewById(R.id.playerViewRadio),rootView.findViewById(R.id.progressPlayer));
	}


	public void refreshPlayer() {
		if(isDetached()||getActivity()==null)return;
		if(isUpdating){
			ensurePlayback();
			return;
		}
		MainActivity activity = (MainActivity) getActivity();
		// only start playback while the radio page is the current one
		if (activity.getCurrentPage() != 3) {
			isUpdating = false;
			return;
		}
		isUpdating = true;
		// runOnUiThread runs startPlayback at once when the caller is already on the UI thread,
		// and posts it otherwise.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startPlayback();
			}});
	}
}
