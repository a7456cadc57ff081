package com.tq.healthdoctor;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
