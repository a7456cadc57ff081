/*
 * Reply listing the hospital records for a cityid, with a urlhead and a count.
 */
package com.tq.healthdoctor.data;

import java.util.List;

public class HospitalListResponse extends BaseResponse {
	
	public String cityid;
	public String urlhead;
	public int returncount;
	public List<HospitalData> records;

}
