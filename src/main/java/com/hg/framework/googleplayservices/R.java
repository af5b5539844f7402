package com.hg.framework.googleplayservices;

public final class R {
	
	public static final class string {
	}

}
