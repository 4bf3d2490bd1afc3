/*
 * Shows friends in groups and lets the user pick one, returning that friend's mobile to the
 * caller. FriendModel loads the groups once at start. Pull-to-refresh and load-more are both
 * turned off, so the list stays as loaded. Tapping a group header folds or unfolds it, tapping a
 * friend finishes the screen with the mobile extra, and long clicks do nothing.
 */
package top.norbetia.ptdx.activity.chat;

import android.content.Intent;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Objects;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.adapter.FriendChooseListAdapter;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.base.LineDecoration;
import top.norbetia.ptdx.bean.FriendBean;
import top.norbetia.ptdx.model.FriendModel;
import top.norbetia.ptdx.util.JsonUtil;
import top.norbetia.ptdx.view.PullRefreshView;

/**
 * 好友选择界面
 */
public class FriendCDActivity extends BaseActivity {

    private Toolbar mainToolbar;
    private PullRefreshView mainPullRefreshView;
    private FriendChooseListAdapter mainAdapter;
    /**
     * Backing list shared with the adapter. getFriend refills it in place.
     */
    private ArrayList<FriendBean> mainArrayList;

    @Override
    public void initView() {
        setContentView(R.layout.activity_chat_friend_cd);
        mainToolbar = findViewById(R.id.mainToolbar);
        mainPullRefreshView = findViewById(R.id.mainPullRefreshView);
    }

    @Override
    public void initData() {
        setToolbar(mainToolbar, "选择好友");
        observeKeyborad(findViewById(R.id.mainLinearLayout));
        mainArrayList = new ArrayList<>();
        mainAdapter = new FriendChooseListAdapter(mainArrayList);
        mainPullRefreshView.setItemDecoration(new LineDecoration(1));
        mainPullRefreshView.setAdapter(mainAdapter);
        // Both are turned off, so the getFriend call in initData is the only load.
        mainPullRefreshView.setCanRefresh(false);
        mainPullRefreshView.setCanLoadMore(false);
        getFriend();
    }

    @Override
    public void initEven() {
        mainAdapter.setOnItemClickListener(new FriendChooseListAdapter.OnItemClickListener() {

            @Override
            public void onClick(int position, FriendBean detail) {
                // Flips the open flag of the tapped group and redraws only that row.
                if (detail.isOpen()) {
                    mainArrayList.get(position).setOpen(false);
                } else {
                    mainArrayList.get(position).setOpen(true);
                }
                mainAdapter.notifyItemChanged(position);
            }

            @Override
            public void onClickItem(int groupPosition, int childPosition, FriendBean.FriendDataBean detail) {
                Intent intent = new Intent();
                // Only the mobile is returned; the caller reads it from the mobile extra.
                intent.putExtra("mobile", detail.getMemberMobile());
                ActivityManager.get().finishOk(getActivity(), intent);
            }

            @Override
            public void onLongClick(int position, FriendBean detail) {

            }

            @Override
            public void onLongClickItem(int groupPosition, int childPosition, FriendBean.FriendDataBean detail) {

            }
        });
    }

    /**
     * 获取好友列表
     */
    private void getFriend() {
        // Shows the loading state, which setComplete or setFailure ends.
        mainPullRefreshView.setLoading();
        FriendModel.get().getList(new HttpListener() {

            @Override
            public void onSuccess(String json) {
                mainArrayList.clear();
                // requireNonNull turns a null parse result into a NullPointerException instead of
                // silently adding nothing.
                mainArrayList.addAll(Objects.requireNonNull(JsonUtil.json2ArrayList(json, FriendBean.class)));
                // Every group starts open and every friend's show flag is set to false, so each
                // load resets any earlier state.
                for (int i = 0; i < mainArrayList.size(); i++) {
                    mainArrayList.get(i).setOpen(true);
                    for (int j = 0; j < mainArrayList.get(i).getFriendData().size(); j++) {
                        mainArrayList.get(i).getFriendData().get(j).setShow(false);
                    }
                }
                mainPullRefreshView.setComplete();
            }

            @Override
            public void onFailure(String message) {
                // The list is left as it was; only the view switches to its failure state.
                mainPullRefreshView.setFailure();
            }
        });
    }

}
