/*
 * Shows a map centred on the latitude and longitude passed as intent extras, zoomed to level 16,
 * with the my-location layer turned on.
 */
package top.norbetia.ptdx.activity.base;

import androidx.appcompat.widget.Toolbar;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.BaseActivity;

public class MapActivity extends BaseActivity {

    private Toolbar mainToolbar;
    private MapView mainMapView;

    @Override
    public void initView() {
        setContentView(R.layout.activity_base_map);
        mainToolbar = findViewById(R.id.mainToolbar);
        mainMapView = findViewById(R.id.mainMapView);
    }

    @Override
    public void initData() {
        setToolbar(mainToolbar, "地图");
        observeKeyborad(findViewById(R.id.mainLinearLayout));
        BaiduMap baiduMap = mainMapView.getMap();
        baiduMap.setMyLocationEnabled(true);
        // A missing extra defaults to 0, so with no extras the map centres on 0,0.
        double latitude = getIntent().getDoubleExtra("latitude", 0);
        double longitude = getIntent().getDoubleExtra("longitude", 0);
        LatLng latLng = new LatLng(latitude, longitude);
        // Two separate animated updates: first move the centre, then set the zoom.
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(latLng));
        baiduMap.animateMapStatus(MapStatusUpdateFactory.zoomTo(16F));
    }

    @Override
    public void initEven() {

    }

}
