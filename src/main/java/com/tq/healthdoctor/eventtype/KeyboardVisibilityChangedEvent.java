package com.tq.healthdoctor.eventtype;

/**
 * 键盘可见性变化事件
 * 
 */
public class KeyboardVisibilityChangedEvent {
	/**
	 * 键盘可见？
	 */
	public boolean visible;
}
