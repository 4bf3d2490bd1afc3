/*
 * Shows a set of images as swipeable full-screen pages with an "n/total" counter in the title.
 * initData splits the comma-separated "content" extra into paths, inflates one page per path,
 * loads each image into its page and opens the pager at the "position" extra. The page listener
 * added in initEven then updates the counter from the same path array. An empty or missing
 * "content" shows a data error and closes the screen before any page is built.
 */
package top.norbetia.ptdx.activity.base;

import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;

import top.norbetia.ptdx.adapter.ViewPagerAdapter;
import top.norbetia.ptdx.help.ImageHelp;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;

public class ImageActivity extends BaseActivity {

    private AppCompatImageView backImageView;
    private AppCompatTextView titleTextView;
    private ViewPager mainViewPager;

    /**
     * Paths split from the "content" extra; its length is the total shown in both counter texts.
     */
    private String[] path;

    @Override
    public void initView() {
        setContentView(R.layout.activity_base_image);
        backImageView = findViewById(R.id.backImageView);
        titleTextView = findViewById(R.id.titleTextView);
        mainViewPager = findViewById(R.id.mainViewPager);
    }

    @Override
    public void initData() {
        // Zero-based page index; the counter shows it one higher, so position 2 with four paths
        // reads "3/4".
        int position = getIntent().getIntExtra("position", 0);
        String content = getIntent().getStringExtra("content");
        if (TextUtils.isEmpty(content)) {
            ToastHelp.get().showDataError();
            ActivityManager.get().finish(getActivity());
            return;
        }
        // String.split drops trailing empty strings, so "a.jpg,b.jpg," still gives two pages.
        path = content.split(",");
        String pageText = (position + 1) + "/" + path.length;
        BaseApp.get().setFullScreen(getActivity());
        titleTextView.setText(pageText);
        AppCompatImageView[] views = new AppCompatImageView[path.length];
        ArrayList<View> list = new ArrayList<>();
        for (int i = 0; i < path.length; i++) {
            // Each page is a fresh inflation, so list item i, views[i] and path[i] always belong
            // together and no two images share a view.
            list.add(getLayoutInflater().inflate(R.layout.include_image_view, null));
            views[i] = list.get(i).findViewById(R.id.mainImageView);
            ImageHelp.get().display(path[i], views[i]);
        }
        mainViewPager.setAdapter(new ViewPagerAdapter(list, null));
        mainViewPager.setCurrentItem(position);
    }

    @Override
    public void initEven() {
        //返回事件
        backImageView.setOnClickListener(v -> onReturn());
        mainViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Same counter format as initData: selecting index 0 of three pages shows "1/3".
                String pageText = (position + 1) + "/" + path.length;
                titleTextView.setText(pageText);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });
    }

}
