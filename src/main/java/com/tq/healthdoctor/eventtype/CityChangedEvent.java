package com.tq.healthdoctor.eventtype;

/**
 * 当前用户所在城市变化时，发出此事件
 * 
 */
public class CityChangedEvent {
}
