/*
 * Builds a focusable leanback card of a caller-given pixel size that shows an ItemHomeCategory's
 * title and thumbnail. The constructor sizes the inflated root, and setData fills the title and
 * starts an image load through MyApplication. setCardViewSelected switches the title between
 * marquee scrolling and an end ellipsis.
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

public class MenuCardView extends BaseCardView {

    private TextView titleView;
    private ImageView thumbnailView;
    /**
     * These defaults are overwritten by the only constructor before initViews reads them.
     */
    private int cardWidth = 315, cardHeight = 210;

    public MenuCardView(Context context, int width, int height) {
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
        // Passing this as the parent attaches the layout to the card, so the root's params are the
        // card's own LayoutParams type and the cast below holds.
        View view = inflater.inflate(R.layout.item_menu_card_view, this);

        titleView = view.findViewById(R.id.textTitle);
        thumbnailView = view.findViewById(R.id.imageThumbnail);

        RelativeLayout rootLayout = view.findViewById(R.id.layoutRoot);
        LayoutParams layoutParams = (LayoutParams) rootLayout.getLayoutParams();
        layoutParams.width = cardWidth;
        layoutParams.height = cardHeight;
        rootLayout.setLayoutParams(layoutParams);
    }

    // Set card selected
    public void setCardViewSelected(boolean selected) {
        // A marquee scrolls only while its TextView is selected, so both calls are needed
        // together.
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

    /**
     * Returning false lets alpha changes be drawn without an offscreen layer.
     */
    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
