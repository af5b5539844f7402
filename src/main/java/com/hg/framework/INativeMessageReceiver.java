/*
 * Declares one accessor that returns a manager's name.
 */
package com.hg.framework;

public interface INativeMessageReceiver {	
	public String getManagerName();
}
