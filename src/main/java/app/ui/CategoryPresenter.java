/*
 * Builds a MenuCardView one and a half times as wide as the fixed height given at construction,
 * then fills it from an ItemHomeCategory on bind. A focus listener toggles the card's selected
 * look.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import vn.galnodex.ntvgosmart.cardview.MenuCardView;
import vn.galnodex.ntvgosmart.model.ItemHomeCategory;

/**
 * Shows a home category in the Home menu row as a MenuCardView of the menu's height.
 */
public class CategoryPresenter extends Presenter {
    private final int height;

    public CategoryPresenter(int height) {
        this.height = height;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // The width is height*3/2 in integer maths, so a height of 100 gives 150 and 101 gives
        // 151.
        final MenuCardView card = new MenuCardView(parent.getContext(), height * 3 / 2, height);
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
        ((MenuCardView) viewHolder.view).setData((ItemHomeCategory) item);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
