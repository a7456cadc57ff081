/*
 * One JiBing record: its id, its keshiid and its name.
 */
package com.tq.healthdoctor.data;

public class JiBingData {
	
	public String id;
	public String keshiid;
	public String name;

}
