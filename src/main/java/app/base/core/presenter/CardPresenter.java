/*
 * Builds one full-width ReplayCardView per schedule slot and fills it from an ItemSchedule on
 * bind. The card's width is the screen width less the left-bar margin on each side, and its height
 * is a fixed 48 dp converted to pixels. A focus listener toggles the card's selected look as the
 * D-pad moves.
 */
package app.base.core.presenter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import app.content.DisplaySize;
import vn.galnodex.ntvgosmart.R;
import vn.galnodex.ntvgosmart.app.MyApplication;
import vn.galnodex.ntvgosmart.cardview.ReplayCardView;
import vn.galnodex.ntvgosmart.model.ItemSchedule;

/**
 * Shows a schedule slot as a ReplayCardView across the one-column schedule grid.
 */
public class CardPresenter extends Presenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        int margin = context.getResources().getDimensionPixelSize(R.dimen.dimen_margin_left_bar);
        // The margin is taken off both sides: a 1920 px screen with a 60 px margin gives an 1800
        // px wide card.
        int width = new DisplaySize(context).getWidth() - 2 * margin;
        int height = (int) MyApplication.getInstance().dpToPx(context, 48);
        final ReplayCardView card = new ReplayCardView(context, width, height);
        card.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                card.setCardViewSelected(hasFocus);
            }
        });
        return new ViewHolder(card);
    }

    /**
     * Items must be ItemSchedule, or the cast throws.
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ((ReplayCardView) viewHolder.view).setData((ItemSchedule) item);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
