/*
 * One consult history entry with its linked disease, description, patient sex and age, and its
 * new-reply flag.
 */
package com.tq.healthdoctor.data;

public class ConsultHistoryData {
	
	public static final int NEW_FLAG_HAS_NEW_RESPONSE = 0;
	public static final int NEW_FLAG_NOT_NEW_RESPONSE = 1;
	
	public String id;//提问/随访编号
	public String date;//时间
	public String jibing;//关联疾病
	public String desc;//问题描述
	public int newflag;//是否有最新回复，0代表有新回复，1代表无新回复
	public String sex;
	public int age;

}
