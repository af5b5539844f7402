/*
 * Request kinds that DialogManager selects by ordinal index from an int.
 */
package com.hg.framework.manager;

public enum DialogRequestType {
	DIALOG_REQUEST_TYPE_DEFAULT,
	DIALOG_REQUEST_TYPE_CUSTOM,
	DIALOG_REQUEST_TYPE_FORCED,
};
