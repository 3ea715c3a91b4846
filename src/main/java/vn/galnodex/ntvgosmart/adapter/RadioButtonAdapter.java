/*
 * Binds a list of ItemOption entries to reusable radio-style rows, showing each item's title and
 * language and marking at most one row as chosen. The chosen row is kept only as an index in
 * selectedPosition. getView compares each row's position with it to toggle the check image and the
 * root's selected state. Inflated rows are reused through a ViewHolder kept in the view tag.
 */
package vn.galnodex.ntvgosmart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import vn.galnodex.ntvgosmart.R;
import vn.galnodex.ntvgosmart.model.ItemOption;

public class RadioButtonAdapter extends BaseAdapter {

    private Context context;
    private List<ItemOption> items;
    /**
     * -1 matches no row, so nothing is marked until setSelectedPosition is called.
     */
    private int selectedPosition = -1;

    public RadioButtonAdapter(Context context, List<ItemOption> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ItemOption getItem(int position) {
        return items == null ? null : items.get(position);
    }

    /**
     * Only stores the index; rows already on screen change only when getView next runs for them.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return null;
        }

        ViewHolder holder;
        // A new row looks up its child views once and caches them in its tag, and a recycled row
        // reads them back, so findViewById runs only on inflation.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_radio_button, parent, false);
            holder = new ViewHolder();
            holder.rootLayout = convertView.findViewById(R.id.layoutRoot);
            holder.checkedImage = convertView.findViewById(R.id.imageChecked);
            holder.titleText = convertView.findViewById(R.id.textTitle);
            holder.subtitleText = convertView.findViewById(R.id.textSubtitle);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ItemOption item = getItem(position);
        if (item == null) {
            return null;
        }

        holder.titleText.setText(item.getTitle());
        holder.subtitleText.setText(item.getLanguage());
        // INVISIBLE rather than GONE keeps the image's space, so the text stays aligned whether or
        // not the row is checked.
        holder.checkedImage.setVisibility(selectedPosition == position ? View.VISIBLE : View.INVISIBLE);
        holder.rootLayout.setSelected(selectedPosition == position);

        return convertView;
    }

    private class ViewHolder {
        private ImageView checkedImage;
        private TextView titleText;
        private TextView subtitleText;
        private RelativeLayout rootLayout;
    }
}
