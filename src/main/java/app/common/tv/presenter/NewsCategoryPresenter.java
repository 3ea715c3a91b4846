/*
 * Builds one NewsCategoryCardView per category, sized so that the configured number of columns fit
 * between the left-bar margins, with a 4:3 height. The card is filled from an ItemHomeCategory on
 * bind, and focus toggles its selected look.
 */
package app.common.tv.presenter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import app.content.DisplaySize;
import vn.galnodex.ntvgosmart.R;
import vn.galnodex.ntvgosmart.cardview.NewsCategoryCardView;
import vn.galnodex.ntvgosmart.model.ItemHomeCategory;

/**
 * Shows a category in the News and Video grids as a NewsCategoryCardView sized so that the given
 * number of columns fit beside the left bar.
 */
public class NewsCategoryPresenter extends Presenter {
    private final int columns;

    public NewsCategoryPresenter(int columns) {
        this.columns = columns;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        int margin = context.getResources().getDimensionPixelSize(R.dimen.dimen_margin_left_bar);
        // Each column gets 9/10 of its share. For example, 1920 px less two 60 px margins is 1800;
        // over 3 columns that is 600, giving a card 540 px wide and 405 px tall. columns must be
        // above zero, or the division throws.
        int width = (new DisplaySize(context).getWidth() - 2 * margin) / columns * 9 / 10;
        final NewsCategoryCardView card = new NewsCategoryCardView(context, width, width * 3 / 4, false);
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
        ((NewsCategoryCardView) viewHolder.view).setData((ItemHomeCategory) item);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
