/*
 * Contract for input backends: init and dispose, plus an update that is called directly.
 */
package com.hg.framework.manager;

public interface InputBackend {

	void dispose();

	void init();

	void update();

}
