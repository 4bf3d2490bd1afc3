/*
 * Lists members near the device's current location as a paged pull-to-refresh list, with a filter
 * panel for gender and radius. The toolbar button toggles the panel together with nightTextView.
 * The gender buttons and the radius field only update gender and radius, and nothing reloads until
 * confirm hides the panel and restarts from page 1. getData sends latitude, longitude, radius,
 * gender and page, and pages the same way the favorites list does. Back closes an open panel
 * before leaving the screen.
 */
package top.norbetia.ptdx.activity.mine;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Objects;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.adapter.MemberNearbyListAdapter;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.BaseConstant;
import top.norbetia.ptdx.base.HttpListener;
import top.norbetia.ptdx.bean.MemberNearbyBean;
import top.norbetia.ptdx.help.ToastHelp;
import top.norbetia.ptdx.model.NearbyModel;
import top.norbetia.ptdx.util.JsonUtil;
import top.norbetia.ptdx.view.PullRefreshView;

/**
 * 附近的人
 */
public class NearbyActivity extends BaseActivity {

    private PullRefreshView mainPullRefreshView;
    private Toolbar mainToolbar;
    private AppCompatImageView toolbarImageView;
    private ArrayList<MemberNearbyBean> mainArrayList;
    private MemberNearbyListAdapter mainAdapter;
    /**
     * Next page to request. Refresh, retry and confirm reset it to 1, and it advances only after a
     * full page arrives.
     */
    private int page;
    /**
     * Its visibility doubles as the panel-open flag for the toolbar toggle and for onReturn.
     */
    private AppCompatTextView nightTextView;
    private LinearLayoutCompat screenLinearLayout;
    private AppCompatTextView allTextView;
    private AppCompatTextView boyTextView;
    private AppCompatTextView girlTextView;
    private AppCompatEditText radiusEditText;
    private AppCompatTextView confirmTextView;
    private AppCompatTextView resetTextView;

    /**
     * Holds "all", "1" or "2" as set by the three gender buttons, and is sent unchanged.
     */
    private String gender;
    /**
     * The radius text exactly as typed, defaulting to "1000". It is passed as a string without
     * parsing.
     */
    private String radius;

    @Override
    public void initView() {
        setContentView(R.layout.activity_mine_nearby);
        mainToolbar = findViewById(R.id.mainToolbar);
        toolbarImageView = findViewById(R.id.toolbarImageView);
        mainPullRefreshView = findViewById(R.id.mainPullRefreshView);
        nightTextView = findViewById(R.id.nightTextView);
        screenLinearLayout = findViewById(R.id.screenLinearLayout);
        allTextView = findViewById(R.id.allTextView);
        boyTextView = findViewById(R.id.boyTextView);
        girlTextView = findViewById(R.id.girlTextView);
        radiusEditText = findViewById(R.id.radiusEditText);
        confirmTextView = findViewById(R.id.confirmTextView);
        resetTextView = findViewById(R.id.resetTextView);
    }

    @Override
    public void initData() {
        setToolbar(mainToolbar, "附近的人");
        observeKeyborad(findViewById(R.id.mainRelativeLayout));
        page = 1;
        gender = "all";
        radius = "1000";
        mainArrayList = new ArrayList<>();
        toolbarImageView.setImageResource(R.drawable.ic_action_more);
        mainAdapter = new MemberNearbyListAdapter(mainArrayList);
        mainPullRefreshView.setAdapter(mainAdapter);
        radiusEditText.setText(radius);
        getData();
    }

    @Override
    public void initEven() {
        toolbarImageView.setOnClickListener(view -> {
            // A second tap on the toolbar button closes the panel instead of reopening it.
            if (nightTextView.getVisibility() == View.VISIBLE) {
                gone();
                return;
            }
            nightTextView.setVisibility(View.VISIBLE);
            screenLinearLayout.setVisibility(View.VISIBLE);
        });
        // A tap reloads only while the view shows its failure state, and it starts again from page
        // 1.
        mainPullRefreshView.setOnClickListener(v -> {
            if (mainPullRefreshView.isFailure()) {
                page = 1;
                getData();
            }
        });
        mainPullRefreshView.setOnRefreshListener(new PullRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                getData();
            }

            @Override
            public void onLoadMore() {
                getData();
            }
        });
        mainAdapter.setOnItemClickListener((position, bean) -> ActivityManager.get().startFriendDetailed(getActivity(), bean.getMemberMobile(), "6"));
        nightTextView.setOnClickListener(v -> {
            nightTextView.setVisibility(View.GONE);
            screenLinearLayout.setVisibility(View.GONE);
        });
        // Each gender button sets the filter and gives only its own background the pressed state,
        // leaving the other two plain.
        allTextView.setOnClickListener(v -> {
            gender = "all";
            allTextView.setBackgroundResource(R.drawable.border_nearby_gender_left_press);
            boyTextView.setBackgroundResource(R.drawable.border_nearby_gender_center);
            girlTextView.setBackgroundResource(R.drawable.border_nearby_gender_right);
        });
        boyTextView.setOnClickListener(v -> {
            gender = "1";
            allTextView.setBackgroundResource(R.drawable.border_nearby_gender_left);
            boyTextView.setBackgroundResource(R.drawable.border_nearby_gender_center_press);
            girlTextView.setBackgroundResource(R.drawable.border_nearby_gender_right);
        });
        girlTextView.setOnClickListener(v -> {
            gender = "2";
            allTextView.setBackgroundResource(R.drawable.border_nearby_gender_left);
            boyTextView.setBackgroundResource(R.drawable.border_nearby_gender_center);
            girlTextView.setBackgroundResource(R.drawable.border_nearby_gender_right_press);
        });
        radiusEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit copies the whole field into radius, so clearing the field sends an
                // empty radius on the next load.
                radius = Objects.requireNonNull(radiusEditText.getText()).toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The filters take effect only here, with a reload from page 1.
        confirmTextView.setOnClickListener(v -> {
            gone();
            page = 1;
            getData();
        });
        // Reset restores the default filters and highlight without reloading. setText also fires
        // the watcher, which writes the same value back into radius.
        resetTextView.setOnClickListener(v -> {
            gender = "all";
            radius = "1000";
            radiusEditText.setText(radius);
            allTextView.setBackgroundResource(R.drawable.border_nearby_gender_left_press);
            boyTextView.setBackgroundResource(R.drawable.border_nearby_gender_center);
            girlTextView.setBackgroundResource(R.drawable.border_nearby_gender_right);
        });
    }

    @Override
    public void onReturn() {
        // Back first closes an open filter panel and only leaves the screen when the panel is
        // already closed.
        if (nightTextView.getVisibility() == View.VISIBLE) {
            gone();
            return;
        }
        super.onReturn();
    }

    private void gone() {
        nightTextView.setVisibility(View.GONE);
        screenLinearLayout.setVisibility(View.GONE);
    }

    private void getData() {
        mainPullRefreshView.setLoading();
        // The location is read again on every request, so different pages can use different
        // coordinates if the location changes between loads.
        NearbyModel.get().getList("" + BaseApp.get().getBdLocation().getLatitude(), "" + BaseApp.get().getBdLocation().getLongitude(), radius, gender, page + "", new HttpListener() {
            @Override
            public void onSuccess(String data) {
                // The list is cleared only after page 1 succeeds, so a failed refresh keeps the
                // previous results.
                if (page == 1) {
                    mainArrayList.clear();
                }
                ArrayList<MemberNearbyBean> list = new ArrayList<>(Objects.requireNonNull(JsonUtil.json2ArrayList(data, MemberNearbyBean.class)));
                mainArrayList.addAll(list);
                // A full page of PAGE_LIMIT items keeps load more on and advances page. A shorter
                // or empty page turns load more off.
                if (list.size() == BaseConstant.PAGE_LIMIT) {
                    mainPullRefreshView.setCanLoadMore(true);
                    page++;
                } else {
                    mainPullRefreshView.setCanLoadMore(false);
                }
                mainPullRefreshView.setComplete();
            }

            @Override
            public void onFailure(String data) {
                // A first-page failure switches the view to its failure state, which the click
                // listener retries from page 1. A later page ends its load, so load more can ask
                // again.
                ToastHelp.get().show(data);
                if (page == 1) {
                    mainPullRefreshView.setFailure();
                } else {
                    mainPullRefreshView.setComplete();
                }
            }
        });
    }

}
