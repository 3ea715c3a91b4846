/*
 * A ListRowPresenter that hands the focus zoom factor and the dimmer choice to leanback unchanged.
 */
package app.base.core.presenter;

import androidx.leanback.widget.ListRowPresenter;

/**
 * The rows presenter of the Home menu and the search results.
 */
public class GridItemPresenter extends ListRowPresenter {

    public GridItemPresenter(int focusZoomFactor, boolean useFocusDimmer) {
        super(focusZoomFactor, useFocusDimmer);
    }
}
