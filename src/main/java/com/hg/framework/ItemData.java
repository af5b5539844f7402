/*
 * Holds one store item's data: the identifier and consumable flag are fixed at construction, while
 * name, price and currency stay null or 0 until updateFromJsonObject fills them from a JSON
 * object.
 */
package com.hg.framework;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemData {

    private final String mItemIdentifier;
    
    private final boolean mIsConsumeable;
    
    private double mItemPrice;
    
    private String mItemPriceString;
    
    private String mItemName;
    
    private String mItemCurrency;
    
    public ItemData(String itemIdentifier, boolean isConsumeable) {
        mItemIdentifier = itemIdentifier;
        mIsConsumeable = isConsumeable;
    }
    
    public String getItemIdentifier() {
        return mItemIdentifier;
    }

    public boolean getIsConsumable() {
        return mIsConsumeable;
    }
    
    public double getItemPrice() {
        return mItemPrice;
    }
    
    public String getItemPriceString() {
        return mItemPriceString;
    }
    
    public String getItemName() {
        return mItemName;
    }
    
    public String getItemCurrency() {
        return mItemCurrency;
    }
    
    /**
     * Fields are assigned one by one, so if a later key is missing and JSONException is thrown,
     * the fields set before it keep their new values.
     */
    public void updateFromJsonObject(JSONObject object) throws JSONException {
        mItemName = object.getString("title");
        // The amount arrives in millionths of the currency unit, so 990000 becomes 0.99.
        mItemPrice = (double) object.getInt("price_amount_micros") / 1000000d;
        mItemCurrency = object.getString("price_currency_code");
        mItemPriceString = object.getString("price");
    }
}
