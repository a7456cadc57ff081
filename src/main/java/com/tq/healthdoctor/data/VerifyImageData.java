/*
 * Response model for an image captcha, holding its file path and file.
 */
package com.tq.healthdoctor.data;

/**
 * 图片验证码
 * 
 */
public class VerifyImageData extends BaseResponse {

	/**
	 * jpg文件路径
	 */
	public String path;
	
	public String file;
}
