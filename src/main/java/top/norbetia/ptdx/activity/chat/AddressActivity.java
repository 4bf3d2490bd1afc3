/*
 * Lets the user pick a place on a Baidu map and returns it to the calling screen as content,
 * latitude and longitude extras. The map first centers on the location held by BaseApp. latitude
 * and longitude then follow the map center as it moves, and each move runs a nearby place search
 * whose results replace the list. Tapping the address label returns the stored device location,
 * while tapping a list item returns that place. Bus messages of type 1 and 4 trigger a logout
 * dialog or add an account to a chat group.
 */
package top.norbetia.ptdx.activity.chat;

import android.content.Intent;
import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import cn.jpush.im.android.api.JMessageClient;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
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

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.adapter.BDAddressListAdapter;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.base.BaseApp;
import top.norbetia.ptdx.base.LineDecoration;
import top.norbetia.ptdx.event.MessageEvent;
import top.norbetia.ptdx.help.DialogHelp;

/**
 * 地址选择界面
 */
public class AddressActivity extends BaseActivity {

    /**
     * Center used by the next nearby search. It is seeded from the BaseApp location and
     * overwritten on every map status change.
     */
    private double latitude;
    private double longitude;
    private Toolbar mainToolbar;
    private MapView mainMapView;
    private AppCompatTextView addressTextView;
    private RecyclerView mainRecyclerView;
    private BDAddressListAdapter mainAdapter;
    /**
     * Backing list shared with the adapter. getAddress replaces its contents in place, so the
     * adapter must keep this same instance.
     */
    private ArrayList<PoiInfo> mainArrayList;

    private BaiduMap mainBaiduMap;

    @Override
    public void initView() {
        setContentView(R.layout.activity_chat_address);
        mainToolbar = findViewById(R.id.mainToolbar);
        mainMapView = findViewById(R.id.mainMapView);
        addressTextView = findViewById(R.id.addressTextView);
        mainRecyclerView = findViewById(R.id.mainRecyclerView);
    }

    @Override
    public void initData() {
        setToolbar(mainToolbar, "选择位置");
        observeKeyborad(findViewById(R.id.mainLinearLayout));

        mainBaiduMap = mainMapView.getMap();
        mainBaiduMap.setMyLocationEnabled(true);

        // Two animations are queued in turn: the first moves the center to the stored location,
        // and the second sets zoom level 16.
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(new LatLng(BaseApp.get().getBdLocation().getLatitude(), BaseApp.get().getBdLocation().getLongitude()));
        mainBaiduMap.animateMapStatus(mapStatusUpdate);
        mapStatusUpdate = MapStatusUpdateFactory.zoomTo(16);
        mainBaiduMap.animateMapStatus(mapStatusUpdate);

        latitude = BaseApp.get().getBdLocation().getLatitude();
        longitude = BaseApp.get().getBdLocation().getLongitude();

        mainArrayList = new ArrayList<>();
        mainAdapter = new BDAddressListAdapter(mainArrayList);
        BaseApp.get().setRecyclerView(getActivity(), mainRecyclerView, mainAdapter);
        // The label shows the stored location's address, which is also the location a tap on the
        // label returns.
        addressTextView.setText(BaseApp.get().getBdLocation().getAddress().address);
        mainRecyclerView.addItemDecoration(new LineDecoration(1));

        // Runs the first search around the starting point, so the list is filled before the map is
        // touched.
        getAddress();
    }

    @Override
    public void initEven() {
        mainBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
            }

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int reason) {
            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {
                // Runs on each status change while the map moves, so one drag can start many
                // searches, each with its own PoiSearch. Whichever results arrive may replace the
                // list.
                latitude = mapStatus.target.latitude;
                longitude = mapStatus.target.longitude;
                getAddress();
            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
            }
        });

        addressTextView.setOnClickListener(v -> {
            Intent intent = new Intent();
            // Content is two parts joined by a pipe, district then full address string. The
            // coordinates come from the stored device location, not from the current map center.
            intent.putExtra("content", BaseApp.get().getBdLocation().getDistrict() + "|" + BaseApp.get().getBdLocation().getAddrStr());
            intent.putExtra("latitude", BaseApp.get().getBdLocation().getLatitude());
            intent.putExtra("longitude", BaseApp.get().getBdLocation().getLongitude());
            ActivityManager.get().finishOk(getActivity(), intent);
        });

        mainAdapter.setOnItemClickListener((v, item) -> {
            Intent intent = new Intent();
            // Uses the same pipe format as the label tap, but with the chosen place's name and
            // address and its own coordinates.
            intent.putExtra("content", item.getName() + "|" + item.getAddress());
            intent.putExtra("latitude", item.getLocation().latitude);
            intent.putExtra("longitude", item.getLocation().longitude);
            ActivityManager.get().finishOk(getActivity(), intent);
        });
    }

    /**
     * 获取周边地址
     */
    private void getAddress() {
        // A new PoiSearch is created on every call.
        PoiSearch poiSearch = PoiSearch.newInstance();
        poiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {

            @Override
            public void onGetPoiResult(PoiResult result) {
                if (result != null) {
                    // Not-found and empty results return without touching the list, so the
                    // previous places stay on screen.
                    if (result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
                        return;
                    }
                    if (result.getAllPoi() == null || result.getAllPoi().size() == 0) {
                        return;
                    }
                    // Clearing and refilling the same list, then notifying, keeps the adapter
                    // bound to its data.
                    mainArrayList.clear();
                    mainArrayList.addAll(result.getAllPoi());
                    mainAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onGetPoiDetailResult(PoiDetailResult result) {
            }

            @Override
            public void onGetPoiDetailResult(PoiDetailSearchResult result) {
            }

            @Override
            public void onGetPoiIndoorResult(PoiIndoorResult result) {
            }
        });
        PoiNearbySearchOption option = new PoiNearbySearchOption();
        // The keyword is the stored province, or a fixed fallback word when the province is empty.
        option.keyword(TextUtils.isEmpty(BaseApp.get().getBdLocation().getProvince()) ? "地址" : BaseApp.get().getBdLocation().getProvince());
        option.location(new LatLng(latitude, longitude));
        // Searches within 1000 metres of the current center and asks for up to 20 places per page.
        option.radius(1000);
        option.pageCapacity(20);
        poiSearch.searchNearby(option);
    }

    @Subscribe
    public void onMessageEvent(MessageEvent item) {
        // Type 1 shows the bean's log text in a dialog whose two buttons both call logout.
        if (item.getType().equals("1")) {
            DialogHelp.get().query(getActivity(), "系统提示", item.getBean().getLogContent(), (dialog, which) -> logout(), (dialog, which) -> logout());
            return;
        }
        // Type 4 expects logContent in the form groupId|account. For example, 1001|alice gives
        // group 1001 and account alice. The part before the first pipe must parse as a long. The
        // account is added to that JMessage group with no completion callback.
        if (item.getType().equals("4") && item.getBean() != null) {
            String content = item.getBean().getLogContent();
            long groupId = Long.parseLong(content.substring(0, content.indexOf("|")));
            String account = content.substring(content.indexOf("|") + 1);
            List<String> accountArray = new ArrayList<>();
            accountArray.add(account);
            JMessageClient.addGroupMembers(groupId, accountArray, null);
        }
    }

}
