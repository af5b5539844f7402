package com.hg.framework.manager.billing;

/**
 * Base interface of a billing backend. All implementations must provide these methods.
 */
public interface BillingBackend {

    /**
     * Consumes an already purchased item using the identifier.
     * 
     * @param itemIdentifier
     *            The identifier of the item
     */
    void consumePurchase(String itemIdentifier);

    /**
     * Disposes the backend.
     */
    void dispose();

    /**
     * Initializes the backend.
     */
    void init();

    /**
     * Checks if billing is supported.
     */
    void isBillingSupported();

    /**
     * Returns whether a given product is 'consumable' or not
     * @param productIdentifier the product identifier of the product to check
     * @return true if the item is consumable, false otherwise
     */
    boolean isConsumeableItem(String productIdentifier);

    /**
     * Requests the item information from the store.
     */
    void requestItemInformation();

    /**
     * Purchases an item with the identifier.
     * 
     * @param product
     *            The identifier of the item.
     */
    void requestPurchase(String product);

    /**
     * Restores the transactions from the store.
     */
    void requestRestoreTransactions();

}
