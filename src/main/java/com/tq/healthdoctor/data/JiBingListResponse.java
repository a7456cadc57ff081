/*
 * Reply listing JiBingData records for one keshi, with their count.
 */
package com.tq.healthdoctor.data;

import java.util.List;

public class JiBingListResponse extends BaseResponse {
	
	public String keshi;
	public int returncount;
	public List<JiBingData> records;

}
