/*
 * Shows a fixed list of prebuilt views as ViewPager pages, with a parallel list of titles. Each
 * view serves as its own page key. instantiateItem attaches the view to the container and returns
 * it, isViewFromObject compares by identity, and destroyItem detaches the view again.
 */
package top.norbetia.ptdx.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {

    private final List<String> titleList;
    private final List<View> viewList;

    /**
     * Positions are counted from viewList, and getPageTitle uses the same positions to index
     * titleList. titleList therefore needs at least as many entries as viewList.
     */
    public ViewPagerAdapter(List<View> viewList, List<String> titleList) {
        this.viewList = viewList;
        this.titleList = titleList;
    }

    @Override
    public int getCount() {
        return viewList.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // A view can have only one parent, so a page has to be detached by destroyItem before the
        // pager adds it again.
        container.addView(viewList.get(position));
        return viewList.get(position);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView(viewList.get(position));
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titleList.get(position);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

}
