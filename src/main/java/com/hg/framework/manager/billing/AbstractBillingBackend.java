/*
 * Base class for billing backends that reads a flat string configuration map once, in its
 * constructor, into two tables: item names mapped to store identifiers, and ItemData entries keyed
 * by store identifier and marked consumable or managed. The mapping pass must run before the item
 * pass, because item values are translated through mapItem as they are stored. Subclasses use
 * mapItem and reverseMapItem to move between configured names and store identifiers.
 * isConsumeableItem and appendItemsDescription only read the two tables.
 */
package com.hg.framework.manager.billing;

import com.hg.framework.FrameworkWrapper;

import java.util.HashMap;
import java.util.Iterator;

public abstract class AbstractBillingBackend implements BillingBackend {

    protected final String backendName;
    /**
     * Configured item name to store identifier; filled only by the constructor, and values are
     * never null.
     */
    protected HashMap itemMappings = new HashMap();
    /**
     * Keyed by the mapped store identifier; for a duplicate identifier the later entry wins, in
     * HashMap iteration order.
     */
    protected final HashMap items;

    protected AbstractBillingBackend(final String backendName, final HashMap data) {
        this.backendName = backendName;
        Iterator iter = data.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            // Example: key "billingmanager.map.items.gold" with value "store_gold" maps "gold" to
            // "store_gold"; entries whose property lookup yields null are skipped.
            if (key.startsWith("billingmanager.map.items")) {
                String storeItemPrefix = "billingmanager.map.items";
                String mappedIdentifier = FrameworkWrapper.getStringProperty(key, data, null);
                if (mappedIdentifier != null) {
                    // skip the prefix and the separator following it
                    String item = key.substring(storeItemPrefix.length() + 1);
                    itemMappings.put(item, mappedIdentifier);
                }
            }
        }
        this.items = new HashMap();
        // Second pass: each value (not the key) is translated through mapItem, so a consumable
        // value "gold" is stored as "store_gold". Keys with neither prefix are ignored.
        iter = data.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            String prod = mapItem((String)data.get(key));
            if (key.startsWith("billingmanager.consumable.item")) {
                items.put(prod, new ItemData(prod, true));
            } else if (key.startsWith("billingmanager.managed.item")) {
                items.put(prod, new ItemData(prod, false));
            }
        }
    }

    /**
     * Linear search for a name whose mapped identifier equals the argument. If several names share
     * one identifier, which one is returned depends on HashMap order. If nothing matches, the
     * argument comes back unchanged.
     */
    protected String reverseMapItem(String item) {
        Iterator iter = itemMappings.keySet().iterator();
        while (iter.hasNext()) {
            String nexKey = (String)iter.next();
            if (((String)itemMappings.get(nexKey)).equals(item)) {
                return nexKey;
            }
        }
        return item;
    }

    /**
     * Unmapped names pass through unchanged, so a store identifier can be configured directly
     * without a mapping entry.
     */
    protected String mapItem(String item) {
        String ident = (String)itemMappings.get(item);
        if (ident == null) {
            ident = item;
        }
        return ident;
    }

    /**
     * Writes the managed items, then the consumable items, each printing "none" when empty, then
     * every mapping as "name -> identifier". The mapping section stays empty when there are no
     * mappings.
     */
    protected void appendItemsDescription(StringBuilder sb) {
        sb.append("    Managed Items:\n");
        boolean empty = true;
        for (Iterator iterator = items.values().iterator(); iterator.hasNext();) {
            ItemData itemData = (ItemData)iterator.next();
            if (!itemData.getIsConsumable()) {
                sb.append("        ").append(itemData.getItemIdentifier()).append("\n");
                empty = false;
            }
        }
        if (empty) {
            sb.append("        none").append("\n");
        }
        sb.append("    Consumable Items:\n");
        empty = true;
        for (Iterator iterator = items.values().iterator(); iterator.hasNext();) {
            ItemData itemData = (ItemData)iterator.next();
            if (itemData.getIsConsumable()) {
                sb.append("        ").append(itemData.getItemIdentifier()).append("\n");
                empty = false;
            }
        }
        if (empty) {
            sb.append("        none").append("\n");
        }
        sb.append("    Item Mappings:\n");
        for (Iterator iterator = itemMappings.keySet().iterator(); iterator.hasNext();) {
            String item = (String)iterator.next();
            sb.append("        ").append(item).append(" -> ").append((String)itemMappings.get(item)).append('\n');
        }
    }

    @Override
    public boolean isConsumeableItem(String productIdentifier) {
        // The argument is mapped first, so a configured name finds the entry stored under its
        // store identifier; unknown products report false.
        productIdentifier = mapItem(productIdentifier);
        ItemData itemData = (ItemData)items.get(productIdentifier);
        return (itemData != null) ? itemData.getIsConsumable() : false;
    }

}
