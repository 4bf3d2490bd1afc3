/*
 * Lets the user pick a location label and returns it to the caller as the "content" extra through
 * ActivityManager.finishOk. The choices are "none" (an empty string), the current city, the
 * current street address, or the name of a nearby point of interest. initData reads the app-wide
 * cached location from BaseApp, highlights whichever option equals the incoming "content" extra,
 * and starts a one-shot nearby POI search. That search's callback fills the list that the adapter
 * shows. Otto message events of type "1" and "4" are handled the same way as in the other dynamic
 * screens.
 */
package top.norbetia.ptdx.activity.dynamic;

import android.content.Intent;
import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import cn.jpush.im.android.api.JMessageClient;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.adapter.BDAddressListAdapter;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.LineDecoration;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.DialogHelp;

public class AddressActivity extends BaseActivity {

    /**
     * Backing list shared with mainAdapter; it is changed in place and followed by
     * notifyDataSetChanged, so it must stay the same instance.
     */
    private ArrayList<PoiInfo> mainArrayList;
    private Toolbar mainToolbar;
    private BDAddressListAdapter mainAdapter;
    private RecyclerView mainRecyclerView;

    private AppCompatTextView noneTextView;
    private AppCompatTextView cityTextView;
    private AppCompatTextView addressTextView;

    @Override
    public void initView() {
        setContentView(R.layout.activity_dynamic_address);
        mainToolbar = findViewById(R.id.mainToolbar);
        noneTextView = findViewById(R.id.noneTextView);
        cityTextView = findViewById(R.id.cityTextView);
        addressTextView = findViewById(R.id.addressTextView);
        mainRecyclerView = findViewById(R.id.mainRecyclerView);
    }

    @Override
    public void initData() {
        setToolbar(mainToolbar, "所在位置");

        observeKeyborad(findViewById(R.id.mainLinearLayout));

        // Reads BaseApp's cached location, so a location must already be held before this screen
        // opens.
        cityTextView.setText(BaseApp.get().getBdLocation().getAddress().city);
        addressTextView.setText(BaseApp.get().getBdLocation().getAddress().address);

        String content = getIntent().getStringExtra("content");
        // A missing or empty extra marks "none" as the current choice; the checks below are
        // independent, so more than one option can be highlighted.
        if (TextUtils.isEmpty(content)) {
            noneTextView.setTextColor(BaseApp.get().getColors(R.color.accent));
        }
        // Objects.equals tolerates a null extra; for example, a null content and a null city would
        // also highlight the city row.
        if (Objects.equals(content, BaseApp.get().getBdLocation().getAddress().city)) {
            cityTextView.setTextColor(BaseApp.get().getColors(R.color.accent));
        }
        if (Objects.equals(content, BaseApp.get().getBdLocation().getAddress().address)) {
            addressTextView.setTextColor(BaseApp.get().getColors(R.color.accent));
        }

        mainArrayList = new ArrayList<>();
        mainAdapter = new BDAddressListAdapter(mainArrayList);
        BaseApp.get().setRecyclerView(getActivity(), mainRecyclerView, mainAdapter);
        mainRecyclerView.addItemDecoration(new LineDecoration(1));

        getAddress();

    }

    @Override
    public void initEven() {

        noneTextView.setOnClickListener(v -> {
            Intent intent = new Intent();
            // An empty string, not a missing extra, tells the caller that no location was chosen.
            intent.putExtra("content", "");
            ActivityManager.get().finishOk(getActivity(), intent);
        });

        cityTextView.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra("content", BaseApp.get().getBdLocation().getAddress().city);
            ActivityManager.get().finishOk(getActivity(), intent);
        });

        addressTextView.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra("content", BaseApp.get().getBdLocation().getAddress().address);
            ActivityManager.get().finishOk(getActivity(), intent);
        });

        mainAdapter.setOnItemClickListener((position, bean) -> {
            Intent intent = new Intent();
            // Only the POI name goes back to the caller, not its coordinates.
            intent.putExtra("content", bean.getName());
            ActivityManager.get().finishOk(getActivity(), intent);
        });

    }

    /**
     * Builds a fresh PoiSearch per call and searches around the cached latitude and longitude;
     * results arrive asynchronously in onGetPoiResult.
     */
    private void getAddress() {

        PoiSearch poiSearch = PoiSearch.newInstance();
        poiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {
            @Override
            public void onGetPoiResult(PoiResult poiResult) {
                // Leaves the list unchanged (empty on first load) when nothing usable came back;
                // other error codes still pass when the POI list is non-empty.
                if (poiResult == null || poiResult.error == SearchResult.ERRORNO.RESULT_NOT_FOUND || poiResult.getAllPoi() == null || poiResult.getAllPoi().size() == 0) {
                    return;
                }
                // Clearing and refilling the same list keeps the adapter's reference valid.
                mainArrayList.clear();
                mainArrayList.addAll(poiResult.getAllPoi());
                mainAdapter.notifyDataSetChanged();
            }

            // The detail and indoor callbacks stay empty because this screen only issues a nearby
            // search.
            @Override
            public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {

            }

            @Override
            public void onGetPoiDetailResult(PoiDetailSearchResult poiDetailSearchResult) {

            }

            @Override
            public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {

            }

        });
        PoiNearbySearchOption poiNearbySearchOption = new PoiNearbySearchOption();
        String province = BaseApp.get().getBdLocation().getProvince();
        // Uses the province name as the search keyword when one is known, otherwise a fixed
        // fallback keyword.
        poiNearbySearchOption.keyword(TextUtils.isEmpty(province) ? "地址" : BaseApp.get().getBdLocation().getProvince());
        poiNearbySearchOption.location(new LatLng(BaseApp.get().getBdLocation().getLatitude(), BaseApp.get().getBdLocation().getLongitude()));
        // Searches within 1000 metres and asks for 20 results; only the first page is ever
        // requested.
        poiNearbySearchOption.radius(1000);
        poiNearbySearchOption.pageCapacity(20);
        poiSearch.searchNearby(poiNearbySearchOption);

    }

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        // Type "1" shows a dialog whose two buttons both call logout, so the user cannot dismiss
        // it and stay signed in.
        if (event.getType().equals("1")) {
            DialogHelp.get().query(getActivity(),
                    "系统提示",
                    event.getBean().getLogContent(),
                    (dialog, which) -> logout(),
                    (dialog, which) -> logout());
        } else if (event.getType().equals("4")) {
            if (event.getBean() != null) {
                String logContent = event.getBean().getLogContent();
                // logContent is expected as "groupId|username"; for example, "1001|abc" gives
                // groupId 1001 and the member list ["abc"]. The add call passes a null callback,
                // so its result is not observed.
                long groupId = Long.parseLong(logContent.substring(0, logContent.indexOf("|")));
                String groupUsername = logContent.substring(logContent.indexOf("|") + 1);
                List<String> list = new ArrayList<>();
                list.add(groupUsername);
                JMessageClient.addGroupMembers(groupId, list, null);
            }
        }
    }

}
