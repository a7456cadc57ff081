/*
 * Reply with the splash image URL and the share text, both saved by StartUpActivity.
 */
package com.tq.healthdoctor.data;

public class StartUpImageUrlResponse extends BaseResponse {

	public String url;
	public String sharetext;
	
}
