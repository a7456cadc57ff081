/*
 * Event carrying the user's new login state to subscribers.
 */
package com.tq.healthdoctor.eventtype;

/**
 * 用户登录变化事件
 * 
 */
public class UserLoginChangedEvent {
	public boolean isLogin;
}
