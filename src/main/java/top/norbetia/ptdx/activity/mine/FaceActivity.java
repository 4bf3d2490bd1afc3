/*
 * Shows the member's 表情 items in a four-column grid. The member can tick items and delete them
 * with the toolbar button. getFace fills mainArrayList, the list the adapter draws from, through
 * MemberFaceModel; after a failure it retries every two seconds until a request succeeds. A delete
 * sends the checked ids joined by commas and closes the screen if it succeeds.
 */
package top.norbetia.ptdx.activity.mine;

import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;

import java.util.ArrayList;
import java.util.Objects;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.adapter.FaceManagerListAdapter;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.CountDown;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.bean.MemberFaceBean;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.model.MemberFaceModel;
import top.norbetia.ptdx.util.JsonUtil;
import top.norbetia.ptdx.view.PullRefreshView;

public class FaceActivity extends BaseActivity {

    private AppCompatImageView toolbarImageView;
    private ArrayList<MemberFaceBean> mainArrayList;
    private FaceManagerListAdapter mainAdapter;
    private PullRefreshView mainPullRefreshView;
    private Toolbar mainToolbar;

    @Override
    public void initView() {

        setContentView(R.layout.activity_pull_refresh);

        mainToolbar = findViewById(R.id.mainToolbar);
        toolbarImageView = findViewById(R.id.toolbarImageView);
        mainPullRefreshView = findViewById(R.id.mainPullRefreshView);

    }

    @Override
    public void initData() {

        mainArrayList = new ArrayList<>();
        mainAdapter = new FaceManagerListAdapter(mainArrayList);

        toolbarImageView.setImageResource(R.drawable.ic_action_delete);
        mainPullRefreshView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        mainPullRefreshView.setAdapter(mainAdapter);
        // Pull-to-refresh and load-more are off, so the list loads once here and reloads only when
        // a request fails.
        mainPullRefreshView.setCanRefresh(false);
        mainPullRefreshView.setCanLoadMore(false);

        setToolbar(mainToolbar, "表情管理");

        observeKeyborad(findViewById(R.id.mainLinearLayout));

        getFace();

    }

    @Override
    public void initEven() {

        toolbarImageView.setOnClickListener(v -> {

            // Checked ids are joined with a trailing comma, for example ids 5 and 9 give "5,9,";
            // deleteFace removes the last comma.
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < mainArrayList.size(); ++i) {
                if (mainArrayList.get(i).isCheck()) {
                    builder.append(mainArrayList.get(i).getFaceId());
                    builder.append(",");
                }
            }

            // No item checked leaves the builder empty, so only a toast is shown and no request is
            // sent.
            if (TextUtils.isEmpty(builder.toString())) {
                ToastHelp.get().show("未选中表情");
                return;
            }

            deleteFace(builder.toString());

        });

    }
    
    private void getFace() {
        // The list is cleared before every request, retries included, so a success never adds to
        // leftover items.
        mainArrayList.clear();
        MemberFaceModel.get().getList(new HttpListener() {
            @Override
            public void onSuccess(String result) {
                mainArrayList.addAll(Objects.requireNonNull(JsonUtil.json2ArrayList(result, MemberFaceBean.class)));
                mainAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String message) {
                // After a failure a countdown runs for 2000 ms, ticking every 1000 ms, then
                // getFace runs again; there is no limit on the number of retries.
                new CountDown(2000, 1000) {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        getFace();
                    }
                }.start();
            }
        });
    }

    private void deleteFace(String faceId) {
        // Drops the final character, which must be the trailing comma, so "5,9," becomes "5,9";
        // the caller only passes a non-empty string built that way.
        faceId = faceId.substring(0, faceId.length() - 1);
        MemberFaceModel.get().delete(faceId, new HttpListener() {
            @Override
            public void onSuccess(String result) {
                ToastHelp.get().showSuccess();
                // A successful delete closes the screen instead of reloading the grid.
                ActivityManager.get().finish(getActivity());
            }

            @Override
            public void onFailure(String message) {
                ToastHelp.get().show(message);
            }
        });
    }

}
