/*
 * Reply holding a list of chat records, their count and an askid.
 */
package com.tq.healthdoctor.data;

import java.util.List;

public class ChatListResponse extends BaseResponse {

	public int askid;
	public List<ChatData> records;
	public int returncount;
	
}
