/*
 * Shows the news list layout, and each time it finishes it returns RESULT_OK with an empty Intent
 * to the activity that started it.
 */
package vn.galnodex.ntvgosmart.activity;

import android.content.Intent;
import android.os.Bundle;

import vn.galnodex.ntvgosmart.R;

public class NewsListActivity extends BaseActivity {

    @Override
    public void finish() {
        setResult(RESULT_OK, new Intent());
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_list);
    }

}
