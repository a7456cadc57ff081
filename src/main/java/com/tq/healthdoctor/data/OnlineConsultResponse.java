/*
 * Reply whose records are DepartmentItem objects, together with their count.
 */
package com.tq.healthdoctor.data;

import java.util.List;

public class OnlineConsultResponse extends BaseResponse {

	public int returncount;
	public List<DepartmentItem> records;
	
}
