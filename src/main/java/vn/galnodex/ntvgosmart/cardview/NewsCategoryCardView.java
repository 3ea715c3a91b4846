/*
 * Builds a focusable leanback card of a caller-given size for an ItemHomeCategory in a news
 * context, showing a title and a thumbnail. initViews sets the root to the given width and height.
 * The thumbnail height is then derived from the width at either 7:16 or 9:16, chosen by the
 * wideRatio flag. setData and setCardViewSelected work as in the menu card.
 */
package vn.galnodex.ntvgosmart.cardview;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.leanback.widget.BaseCardView;

import vn.galnodex.ntvgosmart.R;
import vn.galnodex.ntvgosmart.app.MyApplication;
import vn.galnodex.ntvgosmart.model.ItemHomeCategory;

public class NewsCategoryCardView extends BaseCardView {

    private TextView titleView;
    private ImageView thumbnailView;
    private int cardWidth = 315, cardHeight = 210;
    /**
     * True picks the shorter 7:16 thumbnail, and false picks 9:16.
     */
    private boolean useWideRatio = false;

    public NewsCategoryCardView(Context context, int width, int height, boolean wideRatio) {
        super(context);

        cardWidth = width;
        cardHeight = height;
        useWideRatio = wideRatio;
        initViews();
    }

    // Initialize views
    private void initViews() {
        setFocusable(true);
        setFocusableInTouchMode(true);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.item_news_category_card_view, this);

        titleView = view.findViewById(R.id.textTitle);
        thumbnailView = view.findViewById(R.id.imageThumbnail);

        RelativeLayout rootLayout = view.findViewById(R.id.layoutRoot);
        LayoutParams layoutParams = (LayoutParams) rootLayout.getLayoutParams();
        layoutParams.width = cardWidth;
        layoutParams.height = cardHeight;
        rootLayout.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) thumbnailView.getLayoutParams();
        // Integer division: a width of 315 gives 315*7/16 = 137 px in this branch and 315*9/16 =
        // 177 px in the other.
        if (useWideRatio) {
            imageParams.height = cardWidth * 7 / 16;
        } else {
            imageParams.height = cardWidth * 9 / 16;
        }
        thumbnailView.setLayoutParams(imageParams);
    }

    // Set card selected
    public void setCardViewSelected(boolean selected) {
        // Marquee needs the selected state to scroll, so the mode and the state change together.
        titleView.setEllipsize(selected ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.END);
        titleView.setSelected(selected);
    }

    // Set data for view
    public void setData(ItemHomeCategory item) {
        // Title
        titleView.setText("" + item.getTitle());
        // Thumb
        MyApplication.getInstance().loadImageWithPlaceholder(getContext(), thumbnailView, item.getThumbnail(), R.drawable.img_loading);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
