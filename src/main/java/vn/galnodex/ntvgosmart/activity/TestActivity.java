/*
 * Plain AppCompat screen that only inflates R.layout.activity_test and has no logic of its own.
 */
package vn.galnodex.ntvgosmart.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import vn.galnodex.ntvgosmart.R;

public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
    }
}
