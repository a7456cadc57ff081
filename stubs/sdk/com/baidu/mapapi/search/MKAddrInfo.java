// Stand-in for the Baidu map SDK's MKAddrInfo: a result type of MKSearchListener that the app never reads.
package com.baidu.mapapi.search;

public class MKAddrInfo {
}
