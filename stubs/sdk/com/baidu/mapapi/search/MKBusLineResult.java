// Stand-in for the Baidu map SDK's MKBusLineResult: a result type of MKSearchListener that the app never reads.
package com.baidu.mapapi.search;

public class MKBusLineResult {
}
