/*
 * Command id, error code and message shared by the response subclasses here.
 */
package com.tq.healthdoctor.data;

public class BaseResponse {

	public String cmdid;
	public int errorcode;
	public String errormsg;

}
