/*
 * A leanback ListRow that passes its header and adapter straight to ListRow and also holds an
 * integer type, set after construction.
 */
package app.base.core.presenter;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

/**
 * A row of cards that carries the kind of content it holds.
 */
public class CategoryRow extends ListRow {
    private int type;

    public CategoryRow(HeaderItem header, ObjectAdapter adapter) {
        super(header, adapter);
    }

    public void setType(int type) {
        this.type = type;
    }
}
