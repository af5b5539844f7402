package com.hg.framework.manager.billing;

public class ItemData {

    private double itemPrice;
    private String itemName;
    private String itemCurrency;
    private String itemPriceString;
    private Object productDetails;
    private final String itemIdentifier;
    private final boolean consumable;

    public ItemData(String itemIdentifier, boolean consumable) {
        this.itemIdentifier = itemIdentifier;
        this.consumable = consumable;
    }

    /**
     * @return {@code true} if the item is consumable.
     */
    public boolean getIsConsumable() {
        return consumable;
    }

    /**
     * @return Currency code of the item price, or {@code null} if no currency is available.
     */
    public String getItemCurrency() {
        return itemCurrency;
    }

    /**
     * @return Store identifier of this item.
     */
    public String getItemIdentifier() {
        return itemIdentifier;
    }

    /**
     * @return Human readable name of the item as known by the store, or {@code null} if no name is available.
     */
    public String getItemName() {
        return itemName;
    }

    /**
     * @return Price of the item, or {@code 0} if no price is available.
     */
    public double getItemPrice() {
        return itemPrice;
    }

    /**
     * @return Human readable price (including currency) of the item, or {@code null} if no price is available.
     */
    public String getItemPriceString() {
        return itemPriceString;
    }

    /**
     * Returns an object that contains all details of the item as delivered by the store.
     * 
     * @return An object for this item containing more information.
     */
    public Object getProductDetails() {
        return productDetails;
    }

    /**
     * Updates the item details using details of the store.
     * 
     * @param skuDetails
     *            An object with more details for this item.
     * @param itemName
     *            The human readable name of the item as known by the store, or {@code null} if no name is available.
     * @param microPrice
     *            The price (in micro units) of the item as known by the store.
     * @param priceCurrency
     *            The currency code of the micro unit price. Looks like "USD", or {@code null} if no currency is
     *            available.
     * @param priceString
     *            The price with currency as a human readable string (as known by the store), or {@code null} if no price
     *            is available.
     */
    public void updateFromProductDetails(Object skuDetails, String itemName, long microPrice, String priceCurrency,
            String priceString) {
        this.itemName = itemName;
        itemPrice = microPrice / 1000000D;
        itemCurrency = priceCurrency;
        itemPriceString = priceString;
        productDetails = skuDetails;
    }

}
