// Stand-in for the Baidu map SDK's MKWalkingRouteResult: a result type of MKSearchListener that the app never reads.
package com.baidu.mapapi.search;

public class MKWalkingRouteResult {
}
