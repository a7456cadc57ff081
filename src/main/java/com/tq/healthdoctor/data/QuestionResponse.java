/*
 * Reply carrying a user id and the int updatenum.
 */
package com.tq.healthdoctor.data;

public class QuestionResponse extends BaseResponse {
	
	public String userid;
	public int updatenum;

}
