/*
 * Shows a paged list of dynamic notifications, and a tap on a row opens the detail of the post it
 * refers to. Opening the screen stores "0" under "shared_dynamic_number" and posts
 * DynamicEvent(true) on the bus before loading page 1. getData uses page as in the list screen:
 * page 1 replaces the rows, a full page enables load more and advances page, and a shorter page
 * disables it.
 */
package top.norbetia.ptdx.activity.dynamic;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Objects;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.adapter.DynamicNotifyListAdapter;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseBusClient;
import top.norbetia.ptdx.base.BaseConstant;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.base.LineDecoration;
import top.norbetia.ptdx.bean.DynamicNotifyBean;
import top.norbetia.ptdx.event.DynamicEvent;
import top.norbetia.ptdx.help.SharedHelp;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.model.DynamicModel;
import top.norbetia.ptdx.util.JsonUtil;
import top.norbetia.ptdx.view.PullRefreshView;

public class NotifyActivity extends BaseActivity {

    private DynamicNotifyListAdapter mainAdapter;
    private PullRefreshView mainPullRefreshView;
    private Toolbar mainToolbar;
    private ArrayList<DynamicNotifyBean> mainArrayList;
    private int page;

    @Override
    public void initView() {
        setContentView(R.layout.activity_pull_refresh);
        mainToolbar = findViewById(R.id.mainToolbar);
        mainPullRefreshView = findViewById(R.id.mainPullRefreshView);
    }

    @Override
    public void initData() {
        setToolbar(mainToolbar, "消息通知");
        observeKeyborad((findViewById(R.id.mainLinearLayout)));
        mainArrayList = new ArrayList<>();
        mainAdapter = new DynamicNotifyListAdapter(mainArrayList);
        mainPullRefreshView.setItemDecoration(new LineDecoration(1));
        mainPullRefreshView.setAdapter(mainAdapter);
        // Resets the stored count before any data is requested, so it is cleared even if the load
        // then fails.
        SharedHelp.get().putString("shared_dynamic_number", "0");
        BaseBusClient.get().post(new DynamicEvent(true));
        page = 1;
        getData();
    }

    @Override
    public void initEven() {
        // A tap retries from page 1 only while the view shows failure.
        mainPullRefreshView.setOnClickListener(view -> {
            if (mainPullRefreshView.isFailure()) {
                page = 1;
                getData();
            }
        });
        mainPullRefreshView.setOnRefreshListener(new PullRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting page makes getData clear the list before adding the first page again.
                page = 1;
                getData();
            }

            @Override
            public void onLoadMore() {
                getData();
            }

        });
        mainAdapter.setOnItemClickListener((position, bean) -> ActivityManager.get().startDynamicDetailed(getActivity(), bean.getDynamicId()));
    }

    private void getData() {
        DynamicModel.get().notifyList(page + "", new HttpListener() {
            @Override
            public void onSuccess(String json) {
                // Page 1 replaces the rows; later pages append. A page of exactly PAGE_LIMIT items
                // advances page for the next load more.
                if (page == 1) {
                    mainArrayList.clear();
                }
                ArrayList<DynamicNotifyBean> list = new ArrayList<>(Objects.requireNonNull(JsonUtil.json2ArrayList(json, DynamicNotifyBean.class)));
                mainArrayList.addAll(list);
                if (list.size() == BaseConstant.PAGE_LIMIT) {
                    mainPullRefreshView.setCanLoadMore(true);
                    page++;
                } else {
                    mainPullRefreshView.setCanLoadMore(false);
                }
                mainPullRefreshView.setComplete();
            }

            @Override
            public void onFailure(String error) {
                // A failed first page sets the failure state, which a tap retries; a failed later
                // page only shows the error.
                if (page == 1) {
                    mainPullRefreshView.setFailure();
                } else {
                    ToastHelp.get().show(error);
                }
            }
        });
    }
}
