/*
 * Builds a focusable leanback card of a caller-given size for an ItemSchedule entry. setData shows
 * a title made from the start and end times, plus the name when present, and shows a live badge
 * only for live items. Selection is shown by setting the selected state on the whole root layout.
 */
package vn.galnodex.ntvgosmart.cardview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.leanback.widget.BaseCardView;

import java.util.Locale;

import vn.galnodex.ntvgosmart.R;
import vn.galnodex.ntvgosmart.app.MyApplication;
import vn.galnodex.ntvgosmart.model.ItemSchedule;

public class ReplayCardView extends BaseCardView {

    private TextView titleView;
    private LinearLayout liveTextLayout;
    private ImageView thumbnailView;
    private RelativeLayout rootLayout;
    private int cardWidth = 315, cardHeight = 210;

    public ReplayCardView(Context context, int width, int height) {
        super(context);
        cardWidth = width;
        cardHeight = height;
        initViews();
    }

    // Initialize views
    private void initViews() {
        setFocusable(true);
        setFocusableInTouchMode(true);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.item_replay_card_view, this);

        titleView = view.findViewById(R.id.textTitle);
        thumbnailView = view.findViewById(R.id.imageThumbnail);
        rootLayout = view.findViewById(R.id.layoutRoot);
        liveTextLayout = view.findViewById(R.id.layoutTextLive);

        // Both dimensions are forced here, unlike in NewsCardView, which sets only the width.
        LayoutParams layoutParams = (LayoutParams) rootLayout.getLayoutParams();
        layoutParams.width = cardWidth;
        layoutParams.height = cardHeight;
        rootLayout.setLayoutParams(layoutParams);
    }

    // Set card selected
    public void setCardViewSelected(boolean selected) {
        // Marks the whole root layout as selected instead of only the title text.
        rootLayout.setSelected(selected);
    }

    // Set data for view
    public void setData(ItemSchedule item) {
        // Title
        String titleViewText = String.format(Locale.ENGLISH, getContext().getString(R.string.replay_title), item.getStartTime(), item.getEndTime());
        // The name is appended only if it has non-whitespace text, giving the formatted times
        // followed by ": " and the name; otherwise the title is just the formatted times.
        if (!MyApplication.getInstance().isBlank(item.getName())) {
            titleViewText += ": " + item.getName();
        }
        titleView.setText(titleViewText);
        // Live status
        int liveTextVisibility = item.isLive() ? View.VISIBLE : View.GONE;
        // GONE removes the live badge from the layout for items that are not live, so it takes no
        // space.
        liveTextLayout.setVisibility(liveTextVisibility);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
