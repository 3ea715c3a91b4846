/*
 * Builds a NewsCardView whose width comes from the screen width and whose height is 16:9, then
 * fills it from an ItemNews on bind. A focus listener toggles the card's selected look.
 */
package app.base.core.presenter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import app.content.DisplaySize;
import vn.galnodex.ntvgosmart.cardview.NewsCardView;
import vn.galnodex.ntvgosmart.model.ItemNews;

/**
 * Shows a news item as a NewsCardView: a quarter of the screen wide in the news list's grid, a
 * fifth in a row.
 */
public class ItemPresenter extends Presenter {
    private final boolean inGrid;

    public ItemPresenter(boolean inGrid) {
        this.inGrid = inGrid;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        // Integer maths runs left to right. On a 1920 px screen the grid gives 1920/4*8/10 = 384
        // px and a row gives 1920/5*8/10 = 307 px.
        int width = new DisplaySize(context).getWidth() / (inGrid ? 4 : 5) * 8 / 10;
        // The height is 9/16 of the width, so 384 gives 216 and 307 gives 172.
        final NewsCardView card = new NewsCardView(context, width, width * 9 / 16);
        card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                card.setCardViewSelected(hasFocus);
            }
        });
        return new ViewHolder(card);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ((NewsCardView) viewHolder.view).setData((ItemNews) item);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
