package com.tq.healthdoctor.data;

import java.io.Serializable;

/**
 * Serializable with no serialVersionUID, so adding or removing fields changes the default one.
 */
public class AppointmentData implements Serializable {
	
	public String userPhone;//用户手机号
	public String appointmentId;//预约号
	public String userId;//用户ID
	public String userName;//用户姓名
	public String userSex;//用户性别
	public String userAge;//用户年龄
	public String province;//省
	public String city;//市
	public String hospital;//医院
	public String hospitalAddr;//医院地址
	public String hospitalPhone;//医院电话
	public String department;//科室
	public String hospitalUrl;
	public String date;
	public String desc;

}
