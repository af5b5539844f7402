/*
 * Connects the billing manager to the Google Play Billing Library. init builds the BillingClient
 * and starts connecting, and onBillingSetupFinished records the outcome in connectionState, which
 * isBillingSupported polls from a worker thread. requestItemInformation loads product details into
 * the registered items, and requestPurchase needs them before it can launch the store's purchase
 * flow. New purchases arrive in onPurchasesUpdated, restored ones through queryPurchasesAsync, and
 * both go to handlePurchases, which checks each signature, keeps verified purchases by product id
 * and fires BillingManager events. consumePurchase later takes a stored purchase and consumes or
 * acknowledges it, and dispose ends the connection and unregisters the receiver.
 */
package com.hg.framework;

import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.hg.framework.manager.BillingManager;
import com.hg.framework.manager.billing.AbstractBillingBackend;
import com.hg.framework.manager.billing.BillingError;
import com.hg.framework.manager.billing.ItemData;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingBackendGooglePlay extends AbstractBillingBackend implements PurchasesUpdatedListener, BillingClientStateListener
{
 /**
  * Tag passed to every BillingManager event and log line from this backend.
  */
 private final String moduleIdentifier = backendName;

 /**
  * Base64-encoded RSA public key used to check purchase signatures; the constructor refuses to
  * build without it.
  */
 private final String developerKey;

 private final boolean debugLogging;

 /**
  * Product id to Purchase, filled only with signature-verified purchases by handlePurchases and
  * drained by consumePurchase.
  */
 private final HashMap purchasesByItemId = new HashMap();

 /**
  * Product id of the last purchase flow that launched with OK; null until then. It keys most
  * failure events and is the fallback product id in handlePurchases.
  */
 private String pendingItemId;

 /**
  * Set while an isBillingSupported check is waiting, so further calls return at once.
  */
 private boolean billingCheckPending;

 /**
  * Set while a product-details query is outstanding, so repeated requests are dropped.
  */
 private boolean itemInfoPending;

 /**
  * 0 while setup has not finished, 1 after an OK setup, -1 after any other setup result.
  */
 private int connectionState = 0;

 /**
  * Null before init and after dispose.
  */
 BillingClient billingClient;

 private IabBroadcastReceiver broadcastReceiver;

 public BillingBackendGooglePlay(String instanceName, HashMap<String, String> properties)
 {
  super(instanceName, properties);
  debugLogging = FrameworkWrapper.getBooleanProperty("googleplay.debug.logs", properties, false);
  developerKey = FrameworkWrapper.getStringProperty("googleplay.developer.key", properties, null);
  billingCheckPending = false;
  itemInfoPending = false;
  // Both problems are gathered into one log message before throwing, so an unusable backend is
  // never constructed.
  if (developerKey == null || items.size() == 0)
  {
   StringBuilder errorMessage = new StringBuilder();
   errorMessage.append("BillingBackendGooglePlay(").append(moduleIdentifier).append("): ctor()\n");
   errorMessage.append("    ERROR creating the plugin");
   if (developerKey == null)
   {
    errorMessage.append("\n");
    errorMessage.append("    Missing developer key, use ").append("googleplay.developer.key").append("to set a valid developer key");
   }
   if (items.size() == 0)
   {
    errorMessage.append("\n");
    errorMessage.append("    No items were registered, use either ").append("billingmanager.managed.item").append(".<item index>");
    errorMessage.append(" or ").append("billingmanager.managed.item").append(".<item index> to register items");
   }
   FrameworkWrapper.logError(errorMessage.toString());
   throw new IllegalArgumentException("Failed to create BillingBackend-GooglePlay module: " + moduleIdentifier);
  }
 }

 private PublicKey generatePublicKey(String encodedPublicKey)
 {
  try
  {
   // Base64 text is decoded to X.509 key bytes and turned into an RSA key; any failure is logged
   // and yields null, which verifyPurchase treats as a failed check.
   byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
   KeyFactory keyFactory = KeyFactory.getInstance("RSA");
   return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
  }
  catch (Exception e)
  {
   FrameworkWrapper.logError("Error generating public key: " + e.getMessage());
  }
  return null;
 }

 private void handlePurchases(BillingResult billingResult, List purchases, boolean restored)
 {
  if (debugLogging)
  {
   FrameworkWrapper.logDebug(
    "BillingBackendGooglePlay(" +
    moduleIdentifier +
    "): handlePurchase()\n" +
    "    BillingResult.ResponseCode: " +
    billingResult.getResponseCode() +
    "\n" +
    "    Thread: " +
    FrameworkWrapper.getThreadInfo());
  }
  // OK is the only code that processes purchases; every other code becomes a single
  // purchase-failure event for pendingItemId with a matching BillingError.
  switch (billingResult.getResponseCode())
  {
   case BillingClient.BillingResponseCode.OK:
   {
    try
    {
     // This branch also runs for a restore query that returns no purchases, and then reports a
     // purchase failure for pendingItemId.
     if (purchases == null || purchases.size() < 1)
     {
      FrameworkWrapper.logError("BillingBackendGooglePlay: Purchase failed, as we didn't receive any response data");
      BillingManager.fireOnRequestPurchaseFailure(moduleIdentifier, reverseMapItem(pendingItemId), BillingError.ERROR_UNKNOWN);
     }
     else
     {
      for (Object purchaseObject: purchases)
      {
       Purchase purchase = (Purchase)purchaseObject;
       // Grab the informations from the server response, which are confirmed,
       // this data includes the server response signature.
       JSONObject json = new JSONObject(purchase.getOriginalJson());
       // Product id comes from the signed JSON; if the key is absent, pendingItemId is used
       // instead.
       String itemIdentifier = json.optString("productId", pendingItemId);
       // Only PURCHASED counts; pending purchases, which init allows, go to the failure branch.
       if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
       {
        // The signature must match the exact original JSON string, so it is verified before the
        // object is trusted.
        if (verifyPurchase(developerKey, purchase.getOriginalJson(), purchase.getSignature()))
        {
         // Used only in the debug log; "token" is tried first, then "purchaseToken".
         final String purchaseToken = json.optString("token", json.optString("purchaseToken", "<unknown token>"));
         // THIS PLACE IS REACHED FOR SUCCESSFUL PURCHASES
         if (debugLogging)
         {
          FrameworkWrapper.logDebug("BillingBackendGooglePlay: Successful purchase\n" + "    itemIdentifier: " + itemIdentifier + "\n" + "    purchaseToken: " + purchaseToken + "\n");
         }
         // Stored so consumePurchase can find it later; a second purchase of the same id replaces
         // the first.
         purchasesByItemId.put(itemIdentifier, purchase);
                                 // The restored flag picks the event type; the quantity reported
                                 // is always 1.
                                 if (restored)
                                 {
                                     BillingManager.fireOnTransactionRestored(moduleIdentifier, reverseMapItem(itemIdentifier), 1);
                                 }
                                 else
                                 {
                                     BillingManager.fireOnRequestPurchaseSuccess(moduleIdentifier, reverseMapItem(itemIdentifier), 1);
                                 }
        }
        else
        {
         String errorMessage = "BillingBackendGooglePlay: Signature verification failed";
                                 FrameworkWrapper.logError(errorMessage);
         // A bad signature is reported as a developer error, and the purchase is not stored, so
         // consumePurchase cannot act on it.
         BillingManager.fireOnRequestPurchaseFailure(moduleIdentifier, reverseMapItem(pendingItemId), BillingError.ERROR_DEVELOPER_ERROR);
        }
       }
       else
       {
        FrameworkWrapper.logError("BillingBackendGooglePlay: this item (" + itemIdentifier + "), has not been purchased yet: purchase.getPurchaseState = " + purchase.getPurchaseState());
        BillingManager.fireOnRequestPurchaseFailure(moduleIdentifier, reverseMapItem(pendingItemId), BillingError.ERROR_UNKNOWN);
       }
      }
     }
    }
    catch (JSONException e)
    {
     // The try wraps the whole loop, so one unparsable purchase also skips the purchases after it.
     FrameworkWrapper.logError("BillingBackendGooglePlay: Exception parsing the server response: " + e.getMessage());
     BillingManager.fireOnRequestPurchaseFailure(moduleIdentifier, reverseMapItem(pendingItemId), BillingError.ERROR_UNKNOWN);
    }
    break;
   }

   case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
   {
    FrameworkWrapper.logError("BillingBackendGooglePlay: Error processing purchase request for " + pendingItemId + " : Item already owned");
    BillingManager.fireOnRequestPurchaseFailure(moduleIdentifier, reverseMapItem(pendingItemId), BillingError.ERROR_ITEM_ALREADY_OWNED);
    break;
   }

   case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
   {
    FrameworkWrapper.logError("BillingBackendGooglePlay: Error processing purchase request for " + pendingItemId + " : Item not owned");
    BillingManager.fireOnRequestPurchaseFailure(moduleIdentifier, reverseMapItem(pendingItemId), BillingError.ERROR_ITEM_NOT_OWNED);
    break;
   }

   case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
   {
    FrameworkWrapper.logError("BillingBackendGooglePlay: Error processing purchase request for " + pendingItemId + " : Item unavailable");
    BillingManager.fireOnRequestPurchaseFailure(moduleIdentifier, reverseMapItem(pendingItemId), BillingError.ERROR_ITEM_UNAVAILABLE);
    break;
   }

   case BillingClient.BillingResponseCode.USER_CANCELED:
   {
    FrameworkWrapper.logError("BillingBackendGooglePlay: Error processing purchase request for " + pendingItemId + " : User cancelled");
    BillingManager.fireOnRequestPurchaseFailure(moduleIdentifier, reverseMapItem(pendingItemId), BillingError.ERROR_USER_CANCELED);
    break;
   }

   default:
   {
    FrameworkWrapper.logError("BillingBackendGooglePlay: Error processing purchase request for " + pendingItemId + " : Unkown error");
    BillingManager.fireOnRequestPurchaseFailure(moduleIdentifier, reverseMapItem(pendingItemId), BillingError.ERROR_UNKNOWN);
   }
  }
 }

 private boolean verifyPurchase(String base64Key, String signedData, String signature)
 {
  // Any empty input fails before the key is parsed.
  if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64Key) || TextUtils.isEmpty(signature))
  {
   FrameworkWrapper.logError("Purchase verification failed: missing data.");
   return false;
  }
  PublicKey key = generatePublicKey(base64Key);
  if (key != null)
  {
   return verifySignature(key, signedData, signature);
  }
  return false;
 }

 private boolean verifySignature(PublicKey publicKey, String signedData, String signature)
 {
  try
  {
   // The check runs over the bytes of signedData in the platform default charset, which is UTF-8
   // on Android, against the Base64-decoded signature; exceptions count as failure.
   Signature signatureAlgorithm = Signature.getInstance("SHA1withRSA");
   signatureAlgorithm.initVerify(publicKey);
   signatureAlgorithm.update(signedData.getBytes());
   if (!signatureAlgorithm.verify(Base64.decode(signature, Base64.DEFAULT)))
   {
    FrameworkWrapper.logError("Error verifying purchase");
    return false;
   }
   return true;
  }
  catch (Exception e)
  {
   FrameworkWrapper.logError("Exception verifying purchase: " + e.getMessage());
  }
  return false;
 }

 @Override
 public void consumePurchase(final String itemIdentifier)
 {
  // The mapped id is what purchasesByItemId and isConsumeableItem are keyed by.
  final String itemIdentifier2 = mapItem(itemIdentifier);
  if (debugLogging)
  {
   FrameworkWrapper.logDebug("BillingBackendGooglePlay(" + moduleIdentifier + "): consumePurchase()\n" + "    Item Identifier: " + itemIdentifier2 + "\n" + "    Thread: " + FrameworkWrapper.getThreadInfo());
  }
  // Removed before the async call, so a second call for the same item finds nothing; ids never
  // stored, such as unverified purchases, are ignored without any event.
  Purchase purchase = (Purchase) purchasesByItemId.remove(itemIdentifier2);
  if (purchase != null)
  {
   final String purchaseToken = purchase.getPurchaseToken();
   if (purchaseToken != null)
   {
    // Consumable items are consumed so they can be bought again; the rest only need a one-time
    // acknowledgement.
    if (isConsumeableItem(itemIdentifier2))
    {
     ConsumeParams consumeParams = ConsumeParams.newBuilder()
      .setPurchaseToken(purchaseToken)
      .build();
     billingClient.consumeAsync(consumeParams, (result, outToken) -> {
      if (debugLogging) {
       FrameworkWrapper.logDebug("BillingBackendGooglePlay(" + moduleIdentifier + "): billingClient.consumeAsync()\n" +
        "    purchaseToken: " + outToken + "\n" + "    BillingResult.ResponseCode: " + result.getResponseCode() + "\n" +
        "    Thread: " + FrameworkWrapper.getThreadInfo());
      }
      if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
       FrameworkWrapper.logError("BillingBackendGooglePlay: Error consuming purchase: response code: " + result.getResponseCode());
       // Failures here are reported as purchase failures keyed by pendingItemId.
       BillingManager.fireOnRequestPurchaseFailure(moduleIdentifier, reverseMapItem(pendingItemId), BillingError.ERROR_UNKNOWN);
      }
     });
    }
    else
    {
     // Acknowledging twice is skipped; an already acknowledged item is only logged in debug mode.
     if (!purchase.isAcknowledged())
     {
      AcknowledgePurchaseParams ackPurchaseParams = AcknowledgePurchaseParams.newBuilder()
       .setPurchaseToken(purchase.getPurchaseToken())
       .build();
      billingClient.acknowledgePurchase(ackPurchaseParams,
       result -> {
        if (debugLogging) {
         FrameworkWrapper.logDebug("BillingBackendGooglePlay(" + moduleIdentifier + "): billingClient.acknowledgePurchase()\n" +
          "    BillingResult.ResponseCode: " + result.getResponseCode() + "\n" +
          "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
         FrameworkWrapper.logError("BillingBackendGooglePlay: Error acknowledging purchase: response code: " + result.getResponseCode());
         BillingManager.fireOnRequestPurchaseFailure(moduleIdentifier, reverseMapItem(pendingItemId), BillingError.ERROR_UNKNOWN);
        }
       });
     }
     else
     {
      if (debugLogging)
      {
       FrameworkWrapper.logInfo("BillingBackendGooglePlay: Item " + itemIdentifier2 + " is already acknowledged.");
      }
     }
    }
   } else
   {
    FrameworkWrapper.logError("BillingBackendGooglePlay: Error consuming purchase: Purchase tocken is null");
    BillingManager.fireOnRequestPurchaseFailure(moduleIdentifier, reverseMapItem(pendingItemId), BillingError.ERROR_UNKNOWN);
   }
  }
 }

 @Override
 public void dispose()
 {
  if (debugLogging)
  {
   FrameworkWrapper.logDebug("BillingBackendGooglePlay(" + moduleIdentifier + "): dispose()\n" + "    Thread: " + FrameworkWrapper.getThreadInfo());
  }
  if (billingClient != null)
  {
   // After this, requestRestoreTransactions does nothing because it checks billingClient for null.
   billingClient.endConnection();
   billingClient = null;
  }
  if (broadcastReceiver != null)
  {
   FrameworkWrapper.getActivity().unregisterReceiver(broadcastReceiver);
   broadcastReceiver = null;
  }
 }

 @Override
 public void init()
 {
  // This object receives purchase updates; pending one-time purchases and automatic reconnection
  // are enabled.
  final BillingClient billingClientTmp = BillingClient.newBuilder(FrameworkWrapper.getActivity())
          .setListener(this)
          .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
          .enableAutoServiceReconnection()
          .build();
  billingClient = billingClientTmp;
  // Connecting is asynchronous; the result arrives in onBillingSetupFinished, which sets
  // connectionState.
  billingClient.startConnection(this);
  // the store announces purchases made outside the app with this broadcast
  broadcastReceiver = new IabBroadcastReceiver(moduleIdentifier, debugLogging);
  // The exported flag lets the store's broadcast, sent from another app, reach the receiver;
  // ContextCompat applies it across API levels.
  ContextCompat.registerReceiver(FrameworkWrapper.getActivity(), broadcastReceiver, new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"), ContextCompat.RECEIVER_EXPORTED);
  if (debugLogging)
  {
   StringBuilder initInfo = new StringBuilder();
   initInfo.append("BillingBackendGooglePlay(").append(moduleIdentifier).append("): init()\n");
   appendItemsDescription(initInfo);
   initInfo.append("    Developer Key: ").append(developerKey).append("\n");
   initInfo.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
   FrameworkWrapper.logDebug(initInfo.toString());
  }
 }

 @Override
 public void isBillingSupported()
 {
  if (debugLogging)
  {
   FrameworkWrapper.logDebug("BillingBackendGooglePlay(" + moduleIdentifier + "): isBillingSupported()\n" + "    Thread: " + FrameworkWrapper.getThreadInfo());
  }
  // While a check is in progress, extra calls fire no event of their own; the single result
  // answers them all.
  if (billingCheckPending)
  {
   return;
  }
  billingCheckPending = true;
  // The connection takes a while so we need to wait for the GooglePlay to be ready
  ExecutorService executor = Executors.newFixedThreadPool(1);
  executor.execute(() -> {
   for (;;)
   {
    try
    {
     while (connectionState == 0)
     {
      TimeUnit.MILLISECONDS.sleep(300);
     }
     if (debugLogging)
     {
      FrameworkWrapper.logDebug("BillingBackendGooglePlay(" + moduleIdentifier + "): isBillingSupported()\n" + "    Result: " + (connectionState == 1) + "\n" + "    Thread: " + FrameworkWrapper.getThreadInfo());
     }
     // Only state 1 reports support; -1 reports false. The answer is not resent if the state
     // changes later.
     BillingManager.fireOnInAppPurchaseSupported(moduleIdentifier, connectionState == 1);
     // The task is still running, so this wait returns false after 500 ms, and shutdown then lets
     // the thread end once the task returns.
     if (!executor.awaitTermination(500, TimeUnit.MILLISECONDS))
     {
      executor.shutdown();
     }
     // Cleared only after the event fires, which allows the next check.
     billingCheckPending = false;
     return;
    }
    catch (InterruptedException e)
    {
     // Interrupted: retry the wait
    }
   }
  });
 }

 @Override
 public void onBillingServiceDisconnected()
 {
  if (debugLogging)
  {
   // connectionState keeps its last value here; reconnecting is left to the client's automatic
   // reconnection.
   FrameworkWrapper.logDebug("BillingBackendGooglePlay(" + moduleIdentifier + "): onBillingServiceDisconnected()\n" + "    Thread: " + FrameworkWrapper.getThreadInfo());
  }
 }

 @Override
 public void onBillingSetupFinished(BillingResult billingResult)
 {
  if (debugLogging)
  {
   FrameworkWrapper.logDebug("BillingBackendGooglePlay(" + moduleIdentifier + "): onBillingSetupFinished()\n" + "    BillingResult.ResponseCode: " + billingResult.getResponseCode() + "\n" + "    Thread: " + FrameworkWrapper.getThreadInfo());
  }
  // Any non-OK setup result is recorded as -1, which isBillingSupported reports as unsupported.
  if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
  {
   connectionState = 1;
  }
  else
  {
   connectionState = -1;
  }
 }

 @Override
 public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
 {
  if (debugLogging)
  {
   FrameworkWrapper.logDebug("BillingBackendGooglePlay(" + moduleIdentifier + "): onPurchasesUpdated()\n" + "    BillingResult.ResponseCode: " + billingResult.getResponseCode() + "\n" + "    Thread: " + FrameworkWrapper.getThreadInfo());
  }
  // Purchases delivered here come from a purchase flow, so they are not marked as restored.
  handlePurchases(billingResult, purchases, false);
 }

 @Override
 public void requestItemInformation()
 {
  if (debugLogging)
  {
   FrameworkWrapper.logDebug("BillingBackendGooglePlay(" + moduleIdentifier + "): requestItemInformation()\n" + "    Thread: " + FrameworkWrapper.getThreadInfo());
  }
  if (itemInfoPending)
  {
   return;
  }
  itemInfoPending = true;
  ArrayList products = new ArrayList<>();
  // Every registered item is queried as a one-time (INAPP) product.
  for (String itemIdentifier: (Set<String>) items.keySet())
  {
   products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(itemIdentifier).setProductType(BillingClient.ProductType.INAPP).build());
  }
  QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(products).build();
  billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
   // On a non-OK result no item is updated, but the completion event below still fires and the
   // guard is cleared.
   if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
    for (Object productDetailsObject : productDetailsList.getProductDetailsList()) {
     ProductDetails product = (ProductDetails)productDetailsObject;
     String itemIdentifier = product.getProductId();
     // Returned products that are not registered are ignored.
     ItemData item = (ItemData)items.get(itemIdentifier);
     if (item != null) {
      ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = product.getOneTimePurchaseOfferDetails();
      // Without a one-time offer the item keeps its previous data, but its info event still fires.
      if (oneTimePurchaseOfferDetails != null) {
       // This stores the ProductDetails that requestPurchase needs in order to launch a flow.
       item.updateFromProductDetails(product, product.getTitle(), ((ProductDetails.OneTimePurchaseOfferDetails) oneTimePurchaseOfferDetails).getPriceAmountMicros(), ((ProductDetails.OneTimePurchaseOfferDetails) oneTimePurchaseOfferDetails).getPriceCurrencyCode(), ((ProductDetails.OneTimePurchaseOfferDetails) oneTimePurchaseOfferDetails).getFormattedPrice());
      }
      if (debugLogging) {
       FrameworkWrapper.logDebug(
        "BillingBackendGooglePlay: received item information: " + itemIdentifier +
         " Name: " + item.getItemName() + " Price: " + item.getItemPriceString());
      }
      BillingManager.fireCreateNativeItemInformation(moduleIdentifier, reverseMapItem(itemIdentifier), item.getItemName(), item.getItemPriceString());
     }
    }
   }
   BillingManager.fireOnReceivedItemInformation(moduleIdentifier);
   itemInfoPending = false;
  });
 }

 @Override
 public void requestPurchase(String itemIdentifier)
 {
  // The mapped id is used for the lookup and the store; events convert it back with
  // reverseMapItem.
  itemIdentifier = mapItem(itemIdentifier);
  if (debugLogging)
  {
   FrameworkWrapper.logDebug("BillingBackendGooglePlay(" + moduleIdentifier + "): requestPurchase()\n" + "    Item Identifier: " + itemIdentifier + "\n" + "    Thread: " + FrameworkWrapper.getThreadInfo());
  }
  ItemData item = (ItemData)items.get(itemIdentifier);
  if (item == null)
  {
   FrameworkWrapper.logError("BillingBackendGooglePlay: Error purchasing item: " + itemIdentifier + ". Item not registered.");
   BillingManager.fireOnRequestPurchaseFailure(moduleIdentifier, reverseMapItem(itemIdentifier), BillingError.ERROR_UNKNOWN);
   return;
  }
  // Stays null until requestItemInformation has returned details for this item.
  Object skuObject = item.getProductDetails();
  if (skuObject == null)
  {
   FrameworkWrapper.logError("BillingBackendGooglePlay: Error purchasing item: " + itemIdentifier + ". SkuDetails not available. Did you request item information?");
   BillingManager.fireOnRequestPurchaseFailure(moduleIdentifier, reverseMapItem(itemIdentifier), BillingError.ERROR_UNKNOWN);
   return;
  }
  ArrayList productDetailsParamsList = new ArrayList<>();
  productDetailsParamsList.add(
          BillingFlowParams.ProductDetailsParams.newBuilder()
                  .setProductDetails((ProductDetails)skuObject)
                  .build()
  );
  BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
  FrameworkWrapper.getActivity().getRequestedOrientation();
  BillingResult result = billingClient.launchBillingFlow(FrameworkWrapper.getActivity(), billingFlowParams);
  // OK only means the flow opened; the outcome arrives later in onPurchasesUpdated, which uses
  // pendingItemId for its failure events.
  if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
  {
   pendingItemId = itemIdentifier;
  }
  else
  {
   BillingManager.fireOnRequestPurchaseFailure(moduleIdentifier, reverseMapItem(itemIdentifier), BillingError.ERROR_UNKNOWN);
  }
 }

 @Override
 public void requestRestoreTransactions()
 {
  if (debugLogging)
  {
   FrameworkWrapper.logDebug("BillingBackendGooglePlay(" + moduleIdentifier + "): requestRestoreTransactions()\n" + "    Thread: " + FrameworkWrapper.getThreadInfo());
  }
  if (billingClient != null)
  {
   // Asks for all one-time purchases the account currently owns.
   billingClient.queryPurchasesAsync(
           QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
           (result, list) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
             // A non-OK result is only logged, with no per-item failure event; the finished event
             // fires in both cases, after any purchase events.
             handlePurchases(result, list, true);
            }
            else
            {
             FrameworkWrapper.logError("BillingBackendGooglePlay: Error restoring purchases: " + result.getResponseCode());
            }
            BillingManager.fireOnRestoreTransactionsFinished(moduleIdentifier);
           }
   );
  }
 }
}
