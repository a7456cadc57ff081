/*
 * One chat message, where type marks a patient (0) or doctor (1) entry.
 */
package com.tq.healthdoctor.data;

public class ChatData {
	
	public static final int TYPE_PATIENT = 0;
	public static final int TYPE_DOCTOR = 1;
	
	public String id;
	public String date;
	public String desc;
	public String hospital;
	public int type;

}
