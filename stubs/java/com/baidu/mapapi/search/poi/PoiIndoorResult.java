// Stand-in for Baidu Map SDK's com.baidu.mapapi.search.poi.PoiIndoorResult: only a parameter type of
// OnGetPoiSearchResultListener here (the app makes no detail or indoor search).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiIndoorResult extends SearchResult {
}
