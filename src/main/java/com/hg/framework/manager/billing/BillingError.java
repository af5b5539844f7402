package com.hg.framework.manager.billing;

public enum BillingError {

    ERROR_USER_CANCELED, // user canceled the payment
    ERROR_NETWORK_ERROR, // network error during transaction
    ERROR_BILLING_NOT_SUPPORTED,// billing is not supported
    ERROR_ITEM_UNAVAILABLE, // the requested item is unavailable in the store
    ERROR_DEVELOPER_ERROR, // application is not set up correctly
    ERROR_ITEM_ALREADY_OWNED, // user already owns this item
    ERROR_ITEM_NOT_OWNED, // user does not own the item
    ERROR_UNKNOWN; // unknown error

}
