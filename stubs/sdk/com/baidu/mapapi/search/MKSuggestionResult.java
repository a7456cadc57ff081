// Stand-in for the Baidu map SDK's MKSuggestionResult: a result type of MKSearchListener that the app never reads.
package com.baidu.mapapi.search;

public class MKSuggestionResult {
}
