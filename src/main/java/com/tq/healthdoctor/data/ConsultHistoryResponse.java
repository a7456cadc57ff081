/*
 * Reply listing a user's consult history records with their count.
 */
package com.tq.healthdoctor.data;

import java.util.List;

public class ConsultHistoryResponse extends BaseResponse {
	
	public String userid;
	public int returncount;
	public List<ConsultHistoryData> records;

}
