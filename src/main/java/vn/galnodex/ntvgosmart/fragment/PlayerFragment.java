/*
 * Drives an ExoPlayer for a host screen, which supplies views, URLs, subtitles and artwork through
 * setters and attachPlayerView, then calls checkPlayLink or ensurePlayback. checkPlayLink either
 * plays streamUrl directly or first resolves a playable link through linkService or
 * youtubeExtractor. Resolution ends either in a start or in fallbackToDefaultLink, which returns
 * to the URL given to setStreamUrl. startPlayback releases any old player, builds a new one, picks
 * a media source by content type, merges a separate audio link and SubRip subtitles, and prepares
 * it. A one-second timer updates the time labels and progress bar. Unless the host is
 * PlayerActivity, a refresh timer restarts playback about every 35 minutes while playRequested
 * holds, and player errors queue a retry two seconds later.
 */
package vn.galnodex.ntvgosmart.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import i.a.a.i;
import i.a.a.j;
import i.a.a.k;
import vn.galnodex.ntvgosmart.R;
import vn.galnodex.ntvgosmart.activity.PlayerActivity;
import vn.galnodex.ntvgosmart.adapter.RadioButtonAdapter;
import vn.galnodex.ntvgosmart.app.Logger;
import vn.galnodex.ntvgosmart.app.MyApplication;
import vn.galnodex.ntvgosmart.model.Category;
import vn.galnodex.ntvgosmart.model.ItemOption;
import vn.galnodex.ntvgosmart.service.ApiClient;

public class PlayerFragment extends Fragment implements Player.Listener {
    /**
     * Period of the refresh timer; each tick adds checkIntervalMs / 1000 to elapsedSeconds, so
     * 3000 adds 3 seconds.
     */
    private int checkIntervalMs = 3000;
    /**
     * Delay before the first refresh tick; with the 3 s period, ticks fall at 5 s, 8 s, 11 s and
     * so on after startRefreshTimer.
     */
    private int initialDelayMs = 5000;
    /**
     * Seconds counted by the refresh timer since it started or last restarted playback; reset by
     * stopRefreshTimer and whenever it reaches 2100.
     */
    private long elapsedSeconds = 0;
    private Timer refreshTimer;
    /**
     * True while playback is wanted; the refresh timer and scheduleRetry do nothing once it is
     * false, and stopRefreshTimer clears it.
     */
    private boolean playRequested;
    private View rootView;
    private StyledPlayerView playerView;
    private ProgressBar loadingView;
    private DataSource.Factory dataSourceFactory;
    private ExoPlayer player;
    /**
     * Set when the player is released, ends or fails, and cleared by startPlayback; ensurePlayback
     * uses it to choose between a full rebuild and only restarting the refresh timer.
     */
    private boolean playbackEnded;
    private boolean controllerEnabled = true;
    private LinearLayout mediaController;
    private TextView titleView;
    private TextView descriptionView;
    private TextView timeStartView;
    private TextView timeEndView;
    private ImageView playButton;
    private ImageView rewindButton;
    private ImageView forwardButton;
    private ImageView subtitleButton;
    private ProgressBar seekProgress;
    private String title;
    private String description;
    /**
     * URL given to createMediaSource when no separate video and audio pair is set; link resolution
     * overwrites it and fallbackToDefaultLink puts defaultUrl back.
     */
    private String streamUrl;
    private ArrayList<ItemOption> subtitleTracks;
    private boolean artworkEnabled;
    private String artworkUrl;
    private ImageView overlayView;
    /**
     * Copy of the URL given to setStreamUrl, kept so fallbackToDefaultLink can return to it after
     * a resolved link fails.
     */
    private String defaultUrl;
    private Timer positionTimer;
    /**
     * Shared by every instance and installed as the process-wide CookieHandler in
     * attachPlayerView.
     */
    private static final CookieManager cookieManager;
    private boolean useYoutube = false;
    private String youtubeUrl;
    private boolean linkNeedsRefresh;
    private ApiClient linkService;
    private DefaultTrackSelector trackSelector;
    private TrackGroupArray trackGroups;
    /**
     * Position last picked in the subtitle dialog; it preselects that row next time and is passed
     * to selectSubtitleTrack as a track group index.
     */
    private int selectedSubtitleIndex = 0;
    private SubtitleView subtitleView;
    private j youtubeExtractor;
    private RtmpDataSource.Factory rtmpFactory = new RtmpDataSource.Factory();
    /**
     * Both are non-blank only when handleYoutubeFiles picked a separate video and audio pair;
     * startPlayback then merges the two instead of playing streamUrl alone.
     */
    private String videoLink = "";
    private String audioLink = "";
    /**
     * Wait before retryRunnable restarts playback after a player error.
     */
    private int retryDelayMs = 2000;
    private Handler retryHandler;

    static {
        cookieManager = new CookieManager();
        // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that sent
        // them.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Requests youtubeUrl through linkService and routes the answer: a failure falls back to the
     * default URL, a success goes to parseLinkResponse. While a request is in flight a second call
     * returns at once; otherwise an existing client is cancelled and reused instead of being
     * recreated.
     */
    private void connectLinkService() {
        if (linkService != null && !linkService.isIdle())
            return;
        if (linkService == null)
            linkService = new ApiClient(getActivity());
        else
            linkService.cancel();
        linkService.request(false, youtubeUrl, null, true, new ApiClient.ApiCallback() {
            @Override
            public void onFailure(int status) {
                // The answer can come after the fragment is gone; without an activity the fallback
                // and playback steps would fail, so it is dropped.
                if (getActivity() == null || isDetached()) {
                    return;
                }
                fallbackToDefaultLink();
            }

            @Override
            public void onSuccess(int status, String response) {
                if (getActivity() == null || isDetached()) {
                    return;
                }
                parseLinkResponse(response);
            }
        });
    }

    /**
     * Starts a fresh run for youtubeUrl. Old video and audio links are cleared first so a failed
     * run cannot leave a pair that startPlayback would merge, and any earlier extractor is
     * cancelled before it is replaced.
     */
    private void fetchYoutubeLinks() {
        videoLink = "";
        audioLink = "";
        if (youtubeExtractor != null) {
            cancelYoutubeExtraction();
        }
        youtubeExtractor = new j(requireContext());
        // The j.a passed to C forwards the SparseArray and the i value unchanged to
        // handleYoutubeFiles; D is called only after that callback is in place.
        youtubeExtractor.C(new j.a() {
            @Override
            public void a(SparseArray<k> sparseArray, i videoMeta) {
                handleYoutubeFiles(sparseArray, videoMeta);
            }
        });
        youtubeExtractor.D(youtubeUrl);
    }

    /**
     * Pulls a manifest URL out of the raw response text by string splitting, not JSON parsing. A
     * missing marker, or a live flag that reads exactly false, sends playback to the default URL.
     */
    private void parseLinkResponse(String response) {
        if (MyApplication.getInstance().isBlank(response)) {
            fallbackToDefaultLink();
            return;
        }

        // Text after the first isLiveNow marker; when the marker is absent the array has one
        // element and the check below falls back.
        String[] parts = response.split("\"isLiveNow");
        if (parts.length <= 1) {
            fallbackToDefaultLink();
            return;
        }

        // The value is the text up to the next comma with backslashes, quotes and colons removed,
        // so the fragment ":true, yields true and playback goes on. Only the exact word false
        // falls back; any other value, even an empty one, continues.
        if (parts[1].split(",")[0].replace("\\", "").replace("\":", "").replace("\"", "").replace(":", "").trim().equals("false")) {
            fallbackToDefaultLink();
            return;
        }

        parts = response.split("\"hlsManifestUrl");
        if (parts.length <= 1) {
            fallbackToDefaultLink();
            return;
        }
        // For a fragment such as ":"X"}, splitting on quote-brace and then on quote-comma leaves
        // ":"X, and removing backslashes, the ":" prefix and any quotes leaves X. Removing
        // backslashes also turns escaped slashes into plain ones.
        String url = parts[1].split("\"\\}")[0].split("\",")[0].replace("\\", "").replace("\":\"", "").replace("\"},", "").replace("\"", "").trim();

        // The result is not checked for blank here; startPlayback returns without playing if it is
        // blank.
        streamUrl = url;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A start is skipped only when a player exists and is set to pause, so a late
                // answer does not override a user pause.
                if (player == null || player.getPlayWhenReady()) {
                    startPlayback();
                }
            }
        });
    }

    /**
     * Picks what to play from entries keyed by number. Keys 22 and then 18 are tried as single
     * streams, then 135 and then 136, each paired with 140. The first entry whose a() string is
     * non-blank is trimmed and stored before startPlaybackIfReady; if none qualifies, the pair is
     * cleared and the default URL is used.
     */
    private void handleYoutubeFiles(SparseArray<k> ytFiles, i videoMeta) {
        if (ytFiles == null || ytFiles.size() == 0) {
            Logger.log("PlayerFragment_handleGetLinkVODYoutube", "ytFiles == null || ytFiles.size()");
            fallbackToDefaultLink();
            return;
        }

        k file_22 = ytFiles.get(22);
        if (file_22 != null) {
            String url = file_22.a();
            if (!MyApplication.getInstance().isBlank(url)) {
                url = url.trim();
                streamUrl = url;
                startPlaybackIfReady();
                return;
            }
        }

        k file_18 = ytFiles.get(18);
        if (file_18 != null) {
            String url = file_18.a();
            if (!MyApplication.getInstance().isBlank(url)) {
                url = url.trim();
                streamUrl = url;
                startPlaybackIfReady();
                return;
            }
        }

        // Separate video and audio streams, merged at playback
        k file_135 = ytFiles.get(135);
        // In the paired cases streamUrl also gets the video link, so it passes the blank check in
        // startPlayback, which then merges videoLink and audioLink.
        if (file_135 != null) {
            videoLink = file_135.a();
            if (!MyApplication.getInstance().isBlank(videoLink)) {
                videoLink = videoLink.trim();
                // If 140 is missing or blank, videoLink keeps the value just read, but the next
                // branch overwrites it or the reset at the end clears it.
                k file_audio = ytFiles.get(140);
                if (file_audio != null) {
                    audioLink = file_audio.a();
                    if (!MyApplication.getInstance().isBlank(audioLink)) {
                        audioLink = audioLink.trim();
                        streamUrl = videoLink;
                        startPlaybackIfReady();
                        return;
                    }
                }
            }
        }

        k file_136 = ytFiles.get(136);
        if (file_136 != null) {
            videoLink = file_136.a();
            if (!MyApplication.getInstance().isBlank(videoLink)) {
                videoLink = videoLink.trim();
                k file_audio = ytFiles.get(140);
                if (file_audio != null) {
                    audioLink = file_audio.a();
                    if (!MyApplication.getInstance().isBlank(audioLink)) {
                        audioLink = audioLink.trim();
                        streamUrl = videoLink;
                        startPlaybackIfReady();
                        return;
                    }
                }
            }
        }

        // Clearing both stops a half-filled pair from being merged on a later start.
        videoLink = "";
        audioLink = "";
        fallbackToDefaultLink();
    }

    /**
     * Posted on the main looper by scheduleRetry; it checks that the fragment still has an
     * activity before restarting playback on the UI thread.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDetached() || getActivity() == null)
                return;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startPlayback();
                }
            });
        }
    };

    /**
     * Keeps at most one retry queued: a pending retry is removed first, and a new one is posted
     * only while playRequested is true, so an error after a pause does not restart playback.
     */
    private void scheduleRetry() {
        if (retryHandler == null) {
            retryHandler = new Handler(Looper.getMainLooper());
        }
        retryHandler.removeCallbacks(retryRunnable);
        Logger.log("MY_CHECK", "onPlayerError");
        if (!playRequested)
            return;
        retryHandler.postDelayed(retryRunnable, retryDelayMs);
    }

    /**
     * Used by the extraction results; it moves to the UI thread and, like parseLinkResponse,
     * starts only when no player exists or the current one is set to play.
     */
    private void startPlaybackIfReady() {
        if (isDetached() || !isAdded()) {
            return;
        }
        getActivity()
                .runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (player == null || player.getPlayWhenReady()) {
                                    startPlayback();
                                }
                            }
                        });
    }

    /**
     * Short presses seek by 15 s and long presses by 60 s. The long-click handlers return true to
     * consume the event, so the click handler does not also fire.
     */
    private void bindControllerListeners() {
        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rewind(false);
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayPause();
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fastForward(false);
            }
        });

        rewindButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                rewind(true);
                return true;
            }
        });

        forwardButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                fastForward(true);
                return true;
            }
        });

        subtitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSubtitleDialog();
            }
        });
    }

    /**
     * Returns videoSource unchanged when there are no subtitle tracks. Otherwise it builds an
     * array with the video at index 0 and one SubRip source per track after it, in list order, so
     * two tracks give three merged sources.
     */
    private MediaSource mergeSubtitleSources(MediaSource videoSource) {
        if (subtitleTracks == null || subtitleTracks.size() == 0)
            return videoSource;

        MediaSource[] sourceList = new MediaSource[subtitleTracks.size() + 1];
        sourceList[0] = videoSource;
        for (int index = 0; index < subtitleTracks.size(); index++) {
            ItemOption track = subtitleTracks.get(index);
            sourceList[index + 1] = createSubtitleSource(track.getLanguage(), track.getUrl());
        }
        return new MergingMediaSource(sourceList);
    }

    /**
     * Builds a new ExoPlayer whose adaptive track selector is kept in trackSelector, so
     * selectSubtitleTrack can later override text tracks.
     */
    private void initPlayer() {
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();

        trackSelector = new DefaultTrackSelector(getActivity(), videoTrackSelectionFactory);

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getActivity());

        player = new ExoPlayer.Builder(getActivity(), renderersFactory)
                .setTrackSelector(trackSelector)
                .build();
        // The built-in controls are off because this fragment drives its own mediaController
        // layout.
        playerView.setUseController(false);
        player.addListener(PlayerFragment.this);
        playerView.setPlayer(player);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        // Playback starts as soon as prepare has enough data, with no separate play call.
        player.setPlayWhenReady(true);
    }

    /**
     * Base HTTP factory with a fixed user agent, 45 s connect and read timeouts, and redirects
     * allowed between http and https.
     */
    private DefaultHttpDataSource.Factory createHttpFactory() {
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();

        httpDataSourceFactory.setUserAgent("ExoPlayer_" + "Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.2.3986.149 Safari/517.32");
        httpDataSourceFactory.setConnectTimeoutMs(45000);
        httpDataSourceFactory.setReadTimeoutMs(45000);
        httpDataSourceFactory.setAllowCrossProtocolRedirects(true);
        return httpDataSourceFactory;
    }

    /**
     * Each player header with a non-empty name becomes a request header, name to code. A later
     * duplicate name overwrites an earlier one. With a null or empty list, no extra headers are
     * sent.
     */
    public DataSource.Factory createDataSourceFactory() {
        DefaultHttpDataSource.Factory httpDataSourceFactory = createHttpFactory();
        ArrayList<Category> keyHeaderValues = MyApplication.getInstance().getPlayerHeaders();

        if (keyHeaderValues != null && !keyHeaderValues.isEmpty()) {
            HashMap<String, String> headers = new HashMap<>();

            for (Category item : keyHeaderValues) {
                if (item.getName() != null && !item.getName().isEmpty()) {
                    String headerName = item.getName();
                    String headerValue = item.getCode();
                    headers.put(headerName, headerValue);
                }
            }
            httpDataSourceFactory = httpDataSourceFactory.setDefaultRequestProperties(headers);
        }

        return httpDataSourceFactory;
    }

    /**
     * Calls i(true) on the current youtubeExtractor, if there is one; any exception from that call
     * is printed and swallowed so fetchYoutubeLinks can still replace it.
     */
    public void cancelYoutubeExtraction() {
        if (youtubeExtractor != null) {
            try {
                youtubeExtractor.i(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Entry point for a new start. A blank youtubeUrl plays streamUrl directly; otherwise the link
     * is resolved first, through linkService when useYoutube is set and through youtubeExtractor
     * when it is not. The loading indicator is shown first so it stays visible while the link
     * resolves.
     */
    public void checkPlayLink() {
        videoLink = "";
        audioLink = "";
        linkNeedsRefresh = true;
        showLoading();
        if (MyApplication.getInstance().isBlank(youtubeUrl)) {
            Logger.log("PlayerFragment_checkPlayLink", "youtubeUrl empty");
            startPlayback();
            return;
        }

        Logger.log("PlayerFragment_checkPlayLink", "youtubeUrl = " + youtubeUrl);
        linkNeedsRefresh = false;
        if (useYoutube) {
            connectLinkService();
        } else {
            fetchYoutubeLinks();
        }
    }

    /**
     * A full rebuild happens only when no player exists or playbackEnded is set; a live player
     * only gets its refresh timer restarted.
     */
    public void ensurePlayback() {
        if (playbackEnded || player == null) {
            startPlayback();
            return;
        }
        startRefreshTimer();
    }

    /**
     * Splits whole seconds into parts and shows hours only when non-zero: 3725000 ms is 3725 s,
     * giving 01:02:05, while 65000 ms gives 01:05. Negative input gives --:--.
     */
    protected String formatTime(long timeMs) {
        if (timeMs < 0)
            return "--:--";
        int totalSeconds = (int) (timeMs / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
    }

    public LinearLayout getMediaController() {
        return mediaController;
    }

    /**
     * Abandons the resolved link. It clears youtubeUrl so a later checkPlayLink plays directly,
     * then restores defaultUrl on the UI thread and restarts. It does nothing once the fragment is
     * no longer added.
     */
    public void fallbackToDefaultLink() {
        if (isDetached() || !isAdded())
            return;
        showLoading();
        linkNeedsRefresh = true;
        youtubeUrl = "";
        getActivity()
                .runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                streamUrl = defaultUrl;
                                startPlayback();
                            }
                        });
    }

    /**
     * The controller is set to GONE only when the hide animation ends, so it stays visible and
     * focusable while the animation runs. The call is skipped when the controller is disabled,
     * missing or already gone.
     */
    public void hideController() {
        if (!controllerEnabled || mediaController == null || mediaController.getVisibility() == View.GONE) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.media_controller_hide);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mediaController.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mediaController.startAnimation(animation);
    }

    /**
     * Must run before startPlayback, which returns early without a playerView. The cookie handler
     * is replaced only when the default is not already cookieManager, so repeated calls leave it
     * alone.
     */
    public void attachPlayerView(StyledPlayerView playerView, ProgressBar loadingView) {
        this.playerView = playerView;
        this.loadingView = loadingView;
        this.dataSourceFactory = createDataSourceFactory();
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }
    }

    /**
     * Needs setRootView first and returns silently without it. subtitleTracks should also be set
     * beforehand, because the subtitle button's visibility is fixed here. Each call schedules a
     * new position timer.
     */
    public void bindViews() {
        if (rootView == null) {
            return;
        }
        mediaController = rootView.findViewById(R.id.layoutMediaController);
        titleView = rootView.findViewById(R.id.textTitle);
        descriptionView = rootView.findViewById(R.id.textDescription);
        timeStartView = rootView.findViewById(R.id.textTimeStart);
        timeEndView = rootView.findViewById(R.id.textTimeEnd);
        seekProgress = rootView.findViewById(R.id.progressMediaController);
        rewindButton = rootView.findViewById(R.id.buttonMediaRewind);
        playButton = rootView.findViewById(R.id.buttonMediaPlay);
        forwardButton = rootView.findViewById(R.id.buttonMediaForward);
        subtitleButton = rootView.findViewById(R.id.buttonSelectSubTitle);
        // The button is visible with two or more tracks, or with one track whose language is not
        // "no"; a single "no" track hides it.
        final int buttonVisibility = subtitleTracks != null && subtitleTracks.size() > 0 && (subtitleTracks.size() > 1 || !subtitleTracks.get(0).getLanguage().equals("no")) ? View.VISIBLE : View.GONE;
        playButton.setSelected(true);
        subtitleButton.setVisibility(buttonVisibility);
        seekProgress.setSecondaryProgress(0);
        seekProgress.setProgress(0);
        if (MyApplication.getInstance().isBlank(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
        if (MyApplication.getInstance().isBlank(description)) {
            descriptionView.setVisibility(View.GONE);
        } else {
            descriptionView.setText(description);
            descriptionView.setVisibility(View.VISIBLE);
        }
        bindControllerListeners();
        // Fires every second after a one-second delay on a timer thread; the work moves to the UI
        // thread because it reads the player and sets views.
        positionTimer = new Timer();
        positionTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        if (isDetached() || getActivity() == null) {
                            return;
                        }
                        getActivity()
                                .runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (player == null) {
                                                    return;
                                                }
                                                long currentPosition = player.getCurrentPosition();
                                                long totalDuration = player.getDuration();

                                                timeStartView.setText(formatTime(currentPosition));
                                                timeEndView.setText(formatTime(totalDuration));

                                                // Position and buffered position as whole
                                                // percentages of the duration: 30000 ms played of
                                                // 120000 ms gives 25.
                                                int progressPercentage = (int) (currentPosition * 100 / totalDuration);
                                                int bufferedPercentage =
                                                        (int) (player.getBufferedPosition() * 100 / totalDuration);

                                                seekProgress.setProgress(progressPercentage);
                                                seekProgress.setSecondaryProgress(bufferedPercentage);
                                            }
                                        });
                    }
                },
                1000,
                1000);
        playButton.requestFocus();
    }

    /**
     * Reports whether one of the three transport buttons holds focus; when rewind has it, focus is
     * moved to play before returning true.
     */
    public boolean isControlFocused() {
        if (rewindButton.isFocused()) {
            playButton.requestFocus();
            return true;
        }
        if (playButton.isFocused()) {
            return true;
        }
        if (forwardButton.isFocused()) {
            return true;
        }
        return false;
    }

    /**
     * Shows artworkUrl as the player's default artwork when artwork is enabled and the URL is
     * non-blank; it runs when the player becomes ready. The callback also sets the exo_artwork
     * view directly, and checks playerView again inside the callback.
     */
    public void loadArtwork() {
        if (getActivity() == null) {
            return;
        }
        if (!artworkEnabled || MyApplication.getInstance().isBlank(artworkUrl)) {
            return;
        }
        playerView.setUseArtwork(true);
        MyApplication.getInstance()
                .loadImageAsDrawable(
                        getActivity(), artworkUrl, new MyApplication.DrawableCallback() {
                            @Override
                            public void onDrawableReady(Drawable drawable) {
                                if (playerView != null) {
                                    playerView.setDefaultArtwork(drawable);
                                    ImageView artworkImageView = playerView.findViewById(R.id.exo_artwork);
                                    if (artworkImageView != null) {
                                        artworkImageView.setVisibility(View.VISIBLE);
                                        artworkImageView.setImageDrawable(drawable);
                                    }
                                }
                            }
                        });
    }

    /**
     * Seeks 15 s ahead, or 60 s on a long press, capped at the duration: at 100000 ms a short
     * press goes to 115000 and a long press to 160000. It seeks only when the duration is not
     * negative, and any exception is printed.
     */
    public void fastForward(boolean isLongClick) {
        try {
            if (player == null || !controllerEnabled) {
                return;
            }
            long duration = player.getDuration();
            if (duration > -1) {
                long newPosition = player.getCurrentPosition() + 15000;
                if (isLongClick) {
                    newPosition += 45000;
                }
                newPosition = Math.min(newPosition, player.getDuration());
                player.seekTo(newPosition);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the overlay even with no player, then pauses and stops the refresh timer, which also
     * clears playRequested so no retry is queued.
     */
    public void pausePlayback() {
        try {
            setOverlayVisible(true);
            if (player == null) {
                return;
            }
            player.setPlayWhenReady(false);
            playButton.setSelected(false);
            stopRefreshTimer();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void resumePlayback() {
        try {
            // Read before the overlay is hidden, because only an overlay that was visible before
            // the call leads to the refresh timer being restarted.
            boolean restartRefreshTimer = overlayView != null && overlayView.getVisibility() == View.VISIBLE;
            setOverlayVisible(false);
            if (player == null) {
                ensurePlayback();
                return;
            }
            player.setPlayWhenReady(true);
            playButton.setSelected(true);
            playRequested = true;
            if (restartRefreshTimer) {
                startRefreshTimer();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads getPlayWhenReady before flipping it. When playing, it shows the overlay and stops the
     * refresh timer; when paused, it hides the overlay and restarts the timer. The play button's
     * selected state flips with it and stands for playing. With no player, ensurePlayback starts
     * one.
     */
    public void togglePlayPause() {
        try {
            setOverlayVisible(false);
            if (player == null) {
                ensurePlayback();
                return;
            }
            if (player.getPlayWhenReady()) {
                setOverlayVisible(true);
                playRequested = false;
                stopRefreshTimer();
            } else {
                setOverlayVisible(false);
                playRequested = true;
                startRefreshTimer();
            }
            player.setPlayWhenReady(!player.getPlayWhenReady());
            playButton.setSelected(!playButton.isSelected());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Seeks back 15 s, or 60 s on a long press, never below zero: from 20000 ms a long press gives
     * -40000, which is clamped to 0.
     */
    public void rewind(boolean isLongClick) {
        try {
            if (player == null || !controllerEnabled) {
                return;
            }
            long newPosition = player.getCurrentPosition() - 15000;
            if (isLongClick) {
                newPosition -= 45000;
            }
            if (newPosition < 0) {
                newPosition = 0;
            }
            player.seekTo(newPosition);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds playback from scratch. It returns with no effect when the fragment or activity is
     * gone, playerView is unset, streamUrl is blank, or linkService has a request in flight. The
     * old player is always released first, so a new player is built on every call.
     */
    public void startPlayback() {
        if (isDetached() || getActivity() == null) {
            return;
        }
        if (playerView == null
                || getActivity() == null
                || getActivity().isFinishing()
                || getActivity().isDestroyed()
                || isDetached()) {
            return;
        }
        if (MyApplication.getInstance().isBlank(streamUrl)) {
            return;
        }
        if (linkService != null && !linkService.isIdle()) {
            return;
        }
        // releasePlayer nulls player, sets playbackEnded and shows the overlay; the steps below
        // undo the last two, so they must come after it.
        releasePlayer();
        MediaSource videoSource = null;
        if (player == null) {
            initPlayer();
        }
        MediaSource mediaSource;
        playbackEnded = false;
        setOverlayVisible(false);
        playRequested = true;

        getActivity()
                .runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                loadingView.setVisibility(View.VISIBLE);
                            }
                        });
        // The factory is rebuilt on every start so that changes to the player header list take
        // effect.
        dataSourceFactory = createDataSourceFactory();

        // A separate pair is merged only when both links are non-blank; otherwise streamUrl plays,
        // covering direct URLs and single-file results.
        if (MyApplication.getInstance().isBlank(videoLink) || MyApplication.getInstance().isBlank(audioLink)) {
            Logger.log("PlayerFragment_linkPlay", "" + streamUrl);
            mediaSource = createMediaSource(Uri.parse(streamUrl));
        } else {
            Logger.log("PlayerFragment_linkOnlyVideoHD", "" + videoLink);
            Logger.log("PlayerFragment_linkOnlyAudioHD", "" + audioLink);
            videoSource = createMediaSource(Uri.parse(videoLink));
            MediaSource audioSource = createMediaSource(Uri.parse(audioLink));
            mediaSource = new MergingMediaSource(videoSource, audioSource);
        }
        Logger.log("linkPlay", "" + streamUrl);

        if (subtitleView != null) {
            // White text with a drop shadow and no background or window colour.
            CaptionStyleCompat captionStyleCompat = new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, Color.TRANSPARENT, null);
            subtitleView.setStyle(captionStyleCompat);
        }
        MediaSource finalMediaSource = mergeSubtitleSources(mediaSource);
        // Passing true resets position and state, so a restart does not keep the old player's
        // position.
        player.setMediaSource(finalMediaSource, true);
        player.prepare();
        startRefreshTimer();
        Handler handler = new Handler(Looper.getMainLooper());
        // Hides the custom controller 3 s after each start, if the fragment still has an activity.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDetached() || getActivity() == null)
                    return;

                getActivity()
                        .runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        hideController();
                                    }
                                });
            }
        }, 3000);
    }

    /**
     * Releases the player and drops the reference so later calls see no player; playbackEnded is
     * set even if release throws. With no player, it only shows the overlay.
     */
    public void releasePlayer() {
        try {
            setOverlayVisible(true);
            if (player != null) {
                playbackEnded = true;
                try {
                    player.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                player = null;
                getActivity()
                        .runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingView.setVisibility(View.GONE);
                                    }
                                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets an existing player to play before ensurePlayback, which then only restarts the refresh
     * timer unless playback had ended; with no player, ensurePlayback builds one.
     */
    public void resumeOrPlay() {
        if (player != null) {
            player.setPlayWhenReady(true);
            ensurePlayback();
            return;
        }
        ensurePlayback();
    }

    /**
     * Picks the source type from the URI through Util.inferContentType. DASH and SmoothStreaming
     * load chunks through dataSourceFactory and manifests through a freshly built factory. HLS and
     * any unlisted type use HLS, and other content plays progressively, through rtmpFactory when
     * the scheme is exactly rtmp. dataSourceFactory must already be set, as attachPlayerView and
     * startPlayback do.
     */
    private MediaSource createMediaSource(Uri uri) {
        int mediaType = Util.inferContentType(uri);
        DataSource.Factory httpFactory = dataSourceFactory;
        MediaItem mediaItem = new MediaItem.Builder().setUri(uri).build();
        switch (mediaType) {
            case C.CONTENT_TYPE_DASH:
                return new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(httpFactory), createDataSourceFactory())
                        .createMediaSource(mediaItem);
            case C.CONTENT_TYPE_HLS:
                return new HlsMediaSource.Factory(httpFactory).createMediaSource(mediaItem);
            case C.CONTENT_TYPE_OTHER:
                if (uri.getScheme() != null && uri.getScheme().equals("rtmp")) {
                    return new ProgressiveMediaSource.Factory(rtmpFactory).createMediaSource(mediaItem);
                }
                return new ProgressiveMediaSource.Factory(httpFactory).createMediaSource(mediaItem);
            case C.CONTENT_TYPE_SS:
                return new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(httpFactory), createDataSourceFactory())
                        .createMediaSource(mediaItem);
            default:
                return new HlsMediaSource.Factory(httpFactory).createMediaSource(mediaItem);
        }
    }

    /**
     * Wraps one SubRip file as a standalone source of unknown duration; every track is flagged
     * default and gets the same label, with the language from the caller.
     */
    private MediaSource createSubtitleSource(String language, String url) {
        Uri uri = Uri.parse(url);
        MediaItem.SubtitleConfiguration.Builder subtitleBuilder =
                new MediaItem.SubtitleConfiguration.Builder(uri);
        subtitleBuilder
                .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                .setLanguage(language)
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                .setRoleFlags(C.ROLE_FLAG_SUBTITLE)
                .setLabel("ENGLISH-EXTERNAL");

        MediaItem.SubtitleConfiguration subtitle = subtitleBuilder.build();

        return new SingleSampleMediaSource.Factory(dataSourceFactory)
                .createMediaSource(subtitle, C.TIME_UNSET);
    }

    public void setArtworkEnabled(boolean enabled) {
        artworkEnabled = enabled;
    }

    /**
     * Tapping the overlay toggles between play and pause.
     */
    public void setOverlayView(ImageView overlay) {
        overlayView = overlay;
        if (overlayView != null) {
            overlayView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            togglePlayPause();
                        }
                    });
        }
    }

    public void setArtworkUrl(String url) {
        artworkUrl = url;
    }

    public void setSubtitleTracks(ArrayList<ItemOption> subtitles) {
        subtitleTracks = subtitles;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
        // Also kept as defaultUrl, which fallbackToDefaultLink returns to.
        defaultUrl = streamUrl;
    }

    public void setRootView(View root) {
        rootView = root;
    }

    public void setSubtitleView(SubtitleView subtitleView) {
        this.subtitleView = subtitleView;
    }

    public void setControllerEnabled(boolean enabled) {
        controllerEnabled = enabled;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onDestroy() {
        // Stops everything this fragment schedules that outlives a pause: the player, the position
        // timer and any queued retry.
        super.onDestroy();

        releasePlayer();
        if (positionTimer != null) {
            positionTimer.cancel();
            positionTimer.purge();
        }
        if (retryHandler != null) {
            retryHandler.removeCallbacks(retryRunnable);
        }
    }

    /**
     * The player is released on every pause, and the refresh timer and a queued retry stop with
     * it, so returning to the screen needs ensurePlayback or resumeOrPlay to rebuild it.
     */
    @Override
    public void onPause() {
        super.onPause();
        releasePlayer();
        stopRefreshTimer();
        if (retryHandler != null) {
            retryHandler.removeCallbacks(retryRunnable);
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (isDetached()) {
            return;
        }
        switch (state) {
            case Player.STATE_BUFFERING:
                loadingView.setVisibility(View.VISIBLE);
                break;
            case Player.STATE_IDLE:
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                break;
            case Player.STATE_READY:
                loadingView.setVisibility(View.GONE);
                loadArtwork();
                break;
            case Player.STATE_ENDED:
                playbackEnded = true;
                break;
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        if (isDetached() || !isAdded()) {
            return;
        }
        error.printStackTrace();
        playbackEnded = true;
        scheduleRetry();
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        // Video wider than tall is stretched to fill the view, and other video fits inside it:
        // 1920x1080 gives FILL, 1080x1920 gives FIT.
        int resizeMode = videoSize.width > videoSize.height ? AspectRatioFrameLayout.RESIZE_MODE_FILL : AspectRatioFrameLayout.RESIZE_MODE_FIT;
        playerView.setResizeMode(resizeMode);
    }

    public void setYoutubeUrl(String youtubeUrl) {
        this.youtubeUrl = youtubeUrl;
    }

    /**
     * Lists subtitleTracks with the current choice checked. Picking a row stores its position,
     * closes the dialog and applies the choice through selectSubtitleTrack; any exception from
     * that is printed and ignored.
     */
    public void showSubtitleDialog() {
        if (subtitleTracks == null || subtitleTracks.size() == 0) {
            return;
        }
        Dialog dialog = new Dialog(getActivity());
        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.layout_listview_dialog);

        TextView title = dialog.findViewById(R.id.textTitle);
        ListView listView = dialog.findViewById(R.id.listContent);

        // Set up the title
        title.setText(R.string.choose_subtitle);

        // Prepare the radio buttons for subtitle selection
        RadioButtonAdapter adapter = new RadioButtonAdapter(getActivity(), subtitleTracks);
        adapter.setSelectedPosition(selectedSubtitleIndex);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        selectedSubtitleIndex = position;
                        dialog.dismiss();
                        try {
                            selectSubtitleTrack(selectedSubtitleIndex);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
        // Set up the dialog state listener
        DialogInterface.OnShowListener dialogStateListener =
                new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        // Once shown, focus moves to the list and it scrolls to the current
                        // choice.
                        listView.requestFocus();
                        listView.setSelection(selectedSubtitleIndex);
                    }
                };
        dialog.setOnShowListener(dialogStateListener);
        dialog.show();
    }

    public void showController() {
        // Mirror of hideController: visibility becomes VISIBLE, and focus moves to play, only when
        // the show animation ends.
        if (!controllerEnabled || mediaController == null || mediaController.getVisibility() == View.VISIBLE) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.media_controller_show);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mediaController.setVisibility(View.VISIBLE);
                playButton.requestFocus();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mediaController.startAnimation(animation);
    }

    public void showLoading() {
        // Does nothing when the fragment is detached or has no activity; otherwise the change is
        // posted to the UI thread.
        if (isDetached() || getActivity() == null) {
            return;
        }
        getActivity()
                .runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                loadingView.setVisibility(View.VISIBLE);
                            }
                        });
    }

    public void startRefreshTimer() {
        // Hosts of type PlayerActivity get no refresh timer. stopRefreshTimer runs first to reset
        // the counter and drop any old timer, and playRequested is set again afterwards because
        // stop clears it.
        if (getActivity() instanceof PlayerActivity) {
            return;
        }
        stopRefreshTimer();

        playRequested = true;
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // A cleared playRequested or a gone fragment cancels the timer from its own
                    // thread.
                    if (getActivity() == null || isDetached() || !playRequested) {
                        stopRefreshTimer();
                        return;
                    }
                    // Ticks come at 5 s and then every 3 s, each adding 3, so the 700th tick, 2102
                    // s after start, reaches 2100 and triggers a restart.
                    elapsedSeconds += checkIntervalMs / 1000;
                    if (elapsedSeconds < 2100) {
                        return;
                    }
                    elapsedSeconds = 0;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.setVisibility(View.VISIBLE);
                            // Checked again on the UI thread, so a pause between the tick and this
                            // runnable stops the timer instead of restarting playback.
                            if (getActivity() == null || isDetached() || !playRequested) {
                                stopRefreshTimer();
                            } else {
                                startPlayback();
                            }
                        }
                    });
                }
            }, initialDelayMs, checkIntervalMs);
        }
    }

    public void stopRefreshTimer() {
        playRequested = false;
        elapsedSeconds = 0;
        // The reference is cleared because a cancelled Timer cannot take new tasks;
        // startRefreshTimer builds a new one only when it is null.
        if(refreshTimer != null) {
            try {
                refreshTimer.cancel();
                refreshTimer.purge();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            refreshTimer = null;
        }
    }

    /**
     * Applies a subtitle choice to the first renderer of text type; the index selects the track
     * group, and the first track inside it. Missing mapped info, no text renderer, or an index at
     * or beyond the group count leaves the selection unchanged.
     */
    public void selectSubtitleTrack(int subtitleIndex) {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) {
            return;
        }

        int rendererIndex = -1;
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (player.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                rendererIndex = i;
                break;
            }
        }
        if (rendererIndex == -1) {
            return;
        }
        trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
        if (trackGroups == null || trackGroups.length <= subtitleIndex) {
            return;
        }
        try {
            DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(subtitleIndex, 0);
            DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.buildUponParameters();
            parametersBuilder.setSelectionOverride(rendererIndex, trackGroups, override);
            trackSelector.setParameters(parametersBuilder);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setOverlayVisible(final boolean visible) {
        // Posts the overlay change to the UI thread; with no activity the call throws, and the
        // exception is printed and ignored.
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (overlayView != null) {
                        overlayView.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
