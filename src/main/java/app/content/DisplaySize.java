/*
 * Reads the default display's pixel width and height once, at construction, and keeps them. If no
 * window manager is available, the fallback size of 720 by 1280 stays.
 */
package app.content;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplaySize {
    private Context context = null;
    private int width = 720;
    private int height = 1280;

    public DisplaySize(Context context) {
        this.context = context;
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        if (wm == null)
            return;
        DisplayMetrics metrics = new DisplayMetrics();
        // The metrics are read only here, so a later rotation does not update the stored values.
        wm.getDefaultDisplay().getMetrics(metrics);
        this.width = metrics.widthPixels;
        this.height = metrics.heightPixels;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

}
