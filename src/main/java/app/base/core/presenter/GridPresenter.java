/*
 * A leanback vertical grid presenter that rewrites the grid view's left padding, and optionally
 * its top padding, each time a grid view holder is initialised.
 */
package app.base.core.presenter;

import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;

/**
 * A vertical grid that starts its items the given padding from its left edge and, when given, from
 * its top edge.
 */
public class GridPresenter extends VerticalGridPresenter {
    private final int paddingLeft;
    private final int paddingTop;

    public GridPresenter(int focusZoomFactor, boolean useFocusDimmer, int paddingLeft) {
        // -1 marks the top padding as unset, so the grid keeps the padding it already has.
        this(focusZoomFactor, useFocusDimmer, paddingLeft, -1);
    }

    public GridPresenter(int focusZoomFactor, boolean useFocusDimmer, int paddingLeft, int paddingTop) {
        super(focusZoomFactor, useFocusDimmer);
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
    }

    @Override
    protected void initializeGridViewHolder(ViewHolder vh) {
        super.initializeGridViewHolder(vh);
        VerticalGridView grid = vh.getGridView();
        // Right and bottom padding stay as the grid has them. A top of 0 is applied; only a
        // negative value keeps the existing top.
        grid.setPadding(paddingLeft, paddingTop < 0 ? grid.getPaddingTop() : paddingTop,
                grid.getPaddingRight(), grid.getPaddingBottom());
    }
}
