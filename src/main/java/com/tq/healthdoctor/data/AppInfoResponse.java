/*
 * Reply carrying hospital and question counts plus three URL strings.
 */
package com.tq.healthdoctor.data;

public class AppInfoResponse extends BaseResponse {
	public int hospitalnum;//医院数量
	public int asknum;//提问数量
	public String jbkurl;
	public String dzxyurl;
	public String jcjgurl;

}
