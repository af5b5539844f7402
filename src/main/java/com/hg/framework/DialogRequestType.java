package com.hg.framework;

public enum DialogRequestType {

    /**
     * This is the default dialog that triggers based on predefined conditions
     * controlled by the backend.
     */
    DIALOG_REQUEST_TYPE_DEFAULT,

    /**
     * Triggers a dialog on request. ignores timeouts but respects the
     * other conditions of the backend.
     */
    DIALOG_REQUEST_TYPE_CUSTOM,

    /**
     * Triggers a dialog in any case. ignores timeouts.
     */
    DIALOG_REQUEST_TYPE_FORCED;
}
