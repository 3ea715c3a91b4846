/*
 * Builds a focusable leanback card for an ItemNews, showing a title, a description, a time line
 * formatted from getTimeView, and a thumbnail. initViews forces the card width to the given value
 * and derives the thumbnail height from that width at 16:9. setData fills the texts and loads the
 * image through MyApplication, using a loading drawable as both placeholder and error image.
 */
package vn.galnodex.ntvgosmart.cardview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.leanback.widget.BaseCardView;

import java.util.Locale;

import vn.galnodex.ntvgosmart.R;
import vn.galnodex.ntvgosmart.app.MyApplication;
import vn.galnodex.ntvgosmart.model.ItemNews;

public class NewsCardView extends BaseCardView {

    private TextView titleView;
    private TextView descriptionView;
    private TextView timeView;
    private ImageView thumbnailView;
    private int cardWidth = 315, cardHeight = 210;

    public NewsCardView(Context context, int width, int height) {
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
        // Uses the same item_video_card_view layout that VideoCardView inflates.
        View view = inflater.inflate(R.layout.item_video_card_view, this);

        titleView = view.findViewById(R.id.textTitle);
        descriptionView = view.findViewById(R.id.textDescription);
        timeView = view.findViewById(R.id.textTime);
        thumbnailView = view.findViewById(R.id.imageThumbnail);

        LinearLayout rootLayout = view.findViewById(R.id.layoutRoot);
        // Only the width is forced here, and the root's height comes from the layout.
        LayoutParams layoutParams = (LayoutParams) rootLayout.getLayoutParams();
        layoutParams.width = cardWidth;
        rootLayout.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) thumbnailView.getLayoutParams();
        // Integer math rounds down, so a width of 315 gives 315*9/16 = 177 px.
        imageParams.height = cardWidth * 9 / 16;
        thumbnailView.setLayoutParams(imageParams);
    }

    // Set card selected
    public void setCardViewSelected(boolean selected) {
        // Unlike the menu and category cards, this leaves the ellipsize mode as the layout sets
        // it.
        titleView.setSelected(selected);
    }

    // Set data for view
    public void setData(ItemNews item) {
        // Title
        titleView.setText("" + item.getTitle());
        // Description
        descriptionView.setText("" + item.getDescription());
        // Time
        String timeViewString = String.format(Locale.ENGLISH, getContext().getString(R.string.news_time_view), item.getTimeView());
        // The news_time_view resource is a format pattern filled with getTimeView under
        // Locale.ENGLISH, so numbers use ASCII digits whatever the device locale.
        timeView.setText(timeViewString);
        // Thumb
        MyApplication.getInstance().loadImageWithPlaceholder(getContext(), thumbnailView, item.getThumbnail(), R.drawable.img_loading);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
