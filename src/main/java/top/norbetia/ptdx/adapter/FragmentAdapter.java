/*
 * Supplies ViewPager pages directly from a fragment list owned by the caller, and the list's size
 * is the page count.
 */
package top.norbetia.ptdx.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages over the given fragments, in list order.
 */
public class FragmentAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragmentList;

    @SuppressWarnings("deprecation")
    public FragmentAdapter(FragmentManager fragmentManager, List<Fragment> fragmentList) {
        // This one-argument constructor is deprecated. It keeps the older behaviour, where
        // off-screen fragments stay resumed and are only told through the user-visible hint.
        super(fragmentManager);
        this.fragmentList = fragmentList;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // The pager calls this only for a position that has no fragment yet, so replacing list
        // entries later does not replace pages already created.
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

}
