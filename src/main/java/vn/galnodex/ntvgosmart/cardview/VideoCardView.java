/*
 * Builds a leanback card for an ItemVideo that shows a title, a formatted time line and a
 * thumbnail, inflated in the constructor from item_video_card_view. Unlike the other cards, it
 * takes no size and sets no focus flags, so its dimensions and focus come from the layout.
 */
package vn.galnodex.ntvgosmart.cardview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.BaseCardView;

import java.util.Locale;

import vn.galnodex.ntvgosmart.R;
import vn.galnodex.ntvgosmart.app.MyApplication;
import vn.galnodex.ntvgosmart.model.ItemVideo;

public class VideoCardView extends BaseCardView {

    private TextView titleView;
    private TextView timeView;
    private ImageView thumbnailView;

    // Set card selected
    public void setCardViewSelected(boolean selected) {
        titleView.setSelected(selected);
    }

    // Set data for view
    public void setData(ItemVideo item) {
        // Title
        titleView.setText("" + item.getTitle());
        // Time
        String timeViewString = String.format(Locale.ENGLISH, getContext().getString(R.string.news_time_view), item.getTimeView());
        // The time line uses the same news_time_view pattern and Locale.ENGLISH as NewsCardView.
        timeView.setText("" + timeViewString);
        // Thumb
        MyApplication.getInstance().loadImageWithPlaceholder(getContext(), thumbnailView, item.getThumbnail(), R.drawable.img_loading);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    /**
     * Protected, so only subclasses or classes in this package can create the card; it finds the
     * three views that setData writes to.
     */
    protected VideoCardView(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.item_video_card_view, this);
        titleView = view.findViewById(R.id.textTitle);
        timeView = view.findViewById(R.id.textTime);
        thumbnailView = view.findViewById(R.id.imageThumbnail);
    }
}
