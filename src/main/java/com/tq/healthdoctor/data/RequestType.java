/*
 * Two int codes for list requests: REFRESH is 0 and LOAD_MORE is 1.
 */
package com.tq.healthdoctor.data;

public class RequestType {

	public static final int REFRESH = 0;
	public static final int LOAD_MORE = 1;
	
}
