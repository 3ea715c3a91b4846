/*
 * Feeds a ViewPager a fixed, caller-supplied list of fragments by position, and treats a null list
 * as empty. Because destroyItem is overridden to do nothing, pages are not torn down when they
 * leave the pager.
 */
package vn.galnodex.ntvgosmart.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class FragmentListPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;

    public FragmentListPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        // With this behavior only the fragment at the current page is moved to resumed, and the
        // other attached pages stay at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments != null ? fragments.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        if (fragments == null) {
            return null;
        }
        if (position < fragments.size()) {
            return fragments.get(position);
        } else {
            return null;
        }
    }

    // Intentionally does nothing
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }
}
