/*
 * Event carrying the user's new points total, posted by UserData.setPoints.
 */
package com.tq.healthdoctor.eventtype;

/**
 * 用户积分变化事件
 * 
 */
public class UserPointChangedEvent {
	public int points;
}
