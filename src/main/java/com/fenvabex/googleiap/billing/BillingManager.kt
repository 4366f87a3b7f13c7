/*
 * Runs Google Play Billing end to end. It reads the product list from a bundled plist, fetches
 * product details, restores and finishes owned purchases, launches purchase flows, and reports
 * outcomes to a registered callback or through WJUtils.sendMessageToCpp. Start-up is a chain: the
 * constructor connects, queryProductDetailsOnStart reads the asset and queries in-app details, and
 * onProductDetailsResponse advances mProductDetailsSyncStatus from in-app to subscription details.
 * It then writes a cache file and calls queryPurchases, whose result lands in
 * onQueryPurchasesFinished and then syncIabInfo. Nearly all state lives in the companion object,
 * so every instance shares it. The SharedPreferences file "userdatas" keeps owned entitlements and
 * subscription times between runs, and fenvabexNewSeries picks the callback path over the native
 * one throughout.
 */
package com.fenvabex.googleiap.billing

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.fenvabex.dialog.XDialog
import com.fenvabex.googleiap.R
import com.fenvabex.libraryappsflyer.AppsFlyerReport
import com.fenvabex.network.http.HttpRequest
import com.fenvabex.network.http.HttpUtils
import com.fenvabex.utils.MetaDataUtils
import com.longevitysoft.android.xml.plist.PListXMLHandler
import com.longevitysoft.android.xml.plist.PListXMLParser
import com.longevitysoft.android.xml.plist.domain.Array
import com.longevitysoft.android.xml.plist.domain.Dict
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import wj.utils.WJUtils
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException

/**
 * Serves as both the purchase-update listener and the product-details listener of the
 * BillingClient it builds, so purchase results come back to onPurchasesUpdated and detail results
 * to onProductDetailsResponse. The class and finishTransaction are open, so a subclass can change
 * how a finished transaction is handled.
 */
open class BillingManager(activity: Activity) : PurchasesUpdatedListener, ProductDetailsResponseListener {
    /**
     * Used as the context for the billing flow, asset reading, SharedPreferences, string resources
     * and dialogs.
     */
    private val mActivity: Activity
    /**
     * Logs each consume and removes the token from mTokensToBeConsumed when that set exists; the
     * response code is only passed in, not inspected.
     */
    internal val mConsumeResponseListener: ConsumeResponseListener
    /**
     * Only logs the acknowledge response code; nothing else changes when it arrives.
     */
    internal val mAcknowledgePurchaseResponseListener: AcknowledgePurchaseResponseListener
    /**
     * Asks the client whether PRODUCT_DETAILS is supported and returns false for a null client,
     * before init or after destroy. The constructor uses the result as the gate for the whole
     * start-up sync.
     */
    fun isSupportProductDetails(): Boolean {
            if (mBillingClient == null) return false
            val responseCode =
                (mBillingClient!!.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)).responseCode
            return if (responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d(LOG_TAG, "Google play service is support product details")
                true
            } else {
                Log.d(LOG_TAG, "Google play service is not support product details")
                false
            }
        }

    /**
     * The client must be stored in the companion before isSupportProductDetails runs, because that
     * method reads mBillingClient. Each new instance replaces the shared client.
     */
    init {
        mActivity = activity
        mBillingClient = BillingClient.newBuilder(activity)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        // Replaces the placeholder key with the configured metadata value; verifyValidSignature
        // throws while the placeholder text remains.
        BASE_64_ENCODED_PUBLIC_KEY = MetaDataUtils.getStringValue("GOOGLE_IAB_SIGNATURE_BASE64")
        fenvabexNewSeries = MetaDataUtils.getBooleanValue("FENVABEX_PROJECT_NEW_SERIES")
        Log.d(LOG_TAG, "Starting setup.")
        // When the feature is unsupported, no connection is started here, so no product sync or
        // purchase restore runs from the constructor.
        if (isSupportProductDetails()) {
            startServiceConnection {
                Log.d(
                    LOG_TAG,
                    "Setup successful. "
                )
                // The status is shared in the companion. If an earlier instance already advanced
                // it, details are not fetched again and only owned purchases are restored; false
                // marks this as a restore, not a finish.
                if (mProductDetailsSyncStatus == PRODUCT_SYNC_NOT_STARTED) {
                    // Moves off the callback thread because the start-up query reads and parses an
                    // asset file before querying.
                    CoroutineScope(Dispatchers.Default).launch { queryProductDetailsOnStart() }
                } else {
                    queryPurchases(false)
                }
            }
        }
        /* Consume Consumable Item */
        mConsumeResponseListener =
            ConsumeResponseListener { billingResult: BillingResult, purchaseToken: String ->
                Log.i(
                    LOG_TAG,
                    "Purchase Successfully Consumed : $purchaseToken"
                )

                //Remove Token successfully consumed from waiting set
                mTokensToBeConsumed?.remove(purchaseToken)
            }

        /* Acknowledge Response Listener */
        mAcknowledgePurchaseResponseListener =
            AcknowledgePurchaseResponseListener { billingResult: BillingResult ->
                Log.d(
                    LOG_TAG,
                    "Acknowledge Purchase Result : " + billingResult.responseCode
                )
            }
    }

    /**
     * ServiceConnectionListener receives the runnable to run once the connection succeeds. With no
     * client, for example after destroy, nothing is started and the runnable never runs.
     */
    private fun startServiceConnection(executeOnSuccess: Runnable) {
        mBillingClient?.startConnection(ServiceConnectionListener(executeOnSuccess))
    }

    /* Iab Initialization - Sync Product Details from Google Play */
    internal suspend fun queryProductDetailsOnStart() {
        // Fills the three id lists before they are read. On a caught read error the lists stay
        // unchanged, and the no-products branch below can run.
        readLocalIabInfo()
        // Consumables and entitlements are both INAPP products at Play, so one query covers both;
        // subscriptions follow in a second query started from onProductDetailsResponse.
        val allProductIdList = ArrayList<String>()
        allProductIdList.addAll(mOriginalConsumableProductList)
        allProductIdList.addAll(mOriginalEntitlementProductList)
        if (allProductIdList.size > 0) {
            Log.d(LOG_TAG, "Query InApp IAB Item. Count : " + allProductIdList.size)
            queryProductDetailsAsync(BillingClient.ProductType.INAPP, allProductIdList)
        } else if (mOriginalSubsProductList.size > 0) {
            // With no in-app ids, the state jumps straight to INAPP_FINISHED. That routes the
            // coming response to the subscription branch of onProductDetailsResponse instead of
            // storing it as in-app details.
            mProductDetailsSyncStatus = PRODUCT_SYNC_INAPP_FINISHED
            Log.d(
                LOG_TAG,
                "Query Subscription Item. Count : " + mOriginalSubsProductList.size
            )
            queryProductDetailsAsync(BillingClient.ProductType.SUBS, mOriginalSubsProductList)
        } else {
            Log.w(LOG_TAG, "No IAB Item in productInfo.plist. Please Check the File")
            // With no products at all, the sync is marked complete, an empty cache is written and
            // purchases are still restored.
            mProductDetailsSyncStatus = PRODUCT_SYNC_SUBS_FINISHED
            writeCacheIabFile()
            queryPurchases(false)
        }
    }

    /**
     * Parses a plist array of dicts, each holding productID and optionally productType, which
     * defaults to "2". Type 1 goes to the consumable list, 2 to entitlements, and any other
     * number, such as 0 or 3, to subscriptions. Only IOException and IllegalStateException are
     * caught here; other exceptions propagate to the caller.
     */
    private fun readLocalIabInfo() {
        try {
            val inputStream = mActivity.assets.open(IAP_FOLDER_PATH + "/" + IAP_FILE_NAME)
            val parser = PListXMLParser()
            parser.setHandler(PListXMLHandler())
            parser.parse(inputStream)
            val handler = parser.handler as PListXMLHandler?
            val root = handler!!.plist.rootElement as Array
            // One shared default element, so a dict without productType is treated as an
            // entitlement.
            val defaultProductType = com.longevitysoft.android.xml.plist.domain.String()
            defaultProductType.value = "2"
            for (o in root) {
                val dict = o as Dict
                val productId = dict.getConfiguration("productID").value
                val productTypeNumber =
                    dict.getConfigurationWithDefault("productType", defaultProductType).value
                val productType = productTypeNumber.toInt()
                when (productType) {
                    1 -> mOriginalConsumableProductList.add(productId)
                    2 -> mOriginalEntitlementProductList.add(productId)
                    else -> mOriginalSubsProductList.add(productId)
                }
                Log.d(
                    LOG_TAG,
                    "Read Local Iab Info - Iab ID : $productId, Iab Type - $productType"
                )
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Log.d(
                LOG_TAG,
                "Read Local Iab Info Error - IOException."
            )
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            Log.d(
                LOG_TAG,
                "Read Local Iab Info Error - IllegalStateException."
            )
        }
    }

    /**
     * Builds one Product entry per id, all of the same type, and sends them in a single request.
     * The response arrives in this object's onProductDetailsResponse; the IO context only affects
     * where the request is issued.
     */
    private suspend fun queryProductDetailsAsync(itemType: String, productIdList: List<String>) {
        withContext(Dispatchers.IO) {
            executeServiceRequest(Runnable {
                val params = QueryProductDetailsParams.newBuilder()
                val productListParams = ArrayList<QueryProductDetailsParams.Product>()
                for (productId in productIdList) {
                    val product = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(itemType)
                        .build()
                    productListParams.add(product)
                }
                params.setProductList(productListParams)
                mBillingClient?.queryProductDetailsAsync(params.build(), this@BillingManager)
            })
        }
    }

    /**
     * If a valid service connection has not yet been established, it connects to service and
     * executes a runnable when connection successful.
     * Otherwise the runnable is executed right away.
     *
     * @param runnable Runnable to execute on service connection success
     */
    internal fun executeServiceRequest(runnable: Runnable) {
        // The flag lives in the companion and is only read in this class, so its value depends on
        // whoever sets it after a connection.
        if (mIsServiceConnected) {
            runnable.run()
        } else {
            // If billing service was disconnected, we try to reconnect 1 time
            startServiceConnection(runnable)
        }
    }

    /**
     * Writes the fetched details as a plist to store/productInfo.plist under the app's external
     * files directory, replacing any earlier file. In-app entries are written first, then
     * subscriptions, each in HashMap iteration order.
     */
    private fun writeCacheIabFile() {
        val filePath = "${mActivity.getExternalFilesDir(null)}/$IAP_FOLDER_PATH/$IAP_FILE_NAME"
        Log.d(LOG_TAG, "Write IAB Cache File to $filePath")
        try {
            // Cuts the path at its last slash to get the folder: for
            // .../files/store/productInfo.plist the folder is .../files/store, created when
            // absent.
            val folderPath = filePath.substring(0, filePath.lastIndexOf('/'))
            val folderFile = File(folderPath)
            if (!folderFile.exists()) {
                folderFile.mkdirs()
            }
            val fstream = FileWriter(filePath, false)
            val out = BufferedWriter(fstream)
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            out.write("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n")
            out.write("<plist version=\"1.0\">\n")
            out.write("<array>\n")
            // Every key comes from the same map's key set, so the lookup followed by !! finds an
            // entry.
            for (productId in mInAppProductDetailsMap!!.keys) {
                val productDetails = mInAppProductDetailsMap!![productId]
                out.write(buildProductInfoString(productDetails!!))
            }
            for (productId in mSubsProductDetailsMap!!.keys) {
                val productDetails = mSubsProductDetailsMap!![productId]
                out.write(buildProductInfoString(productDetails!!))
            }
            out.write("</array>\n")
            out.write("</plist>")
            out.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /*
	   Private Methods - Iab FUNCTIONS
	*/
    private fun buildProductInfoString(productDetails: ProductDetails): String {
        // Emits one dict per product. The name, id and description all carry productId. Prices
        // come from the one-time offer: 1990000 micros gives productPriceNumber 1.99.
        // Subscriptions have no one-time offer, so their three price fields append as the text
        // null.
        return StringBuffer()
            .append("\t<dict>\n")
            .append("\t\t<key>productName</key>\n")
            .append("\t\t<string>")
            .append(productDetails.productId)
            .append("</string>\n")
            .append("\t\t<key>productID</key>\n")
            .append("\t\t<string>")
            .append(productDetails.productId)
            .append("</string>\n")
            .append("\t\t<key>productDescription</key>\n")
            .append("\t\t<string>")
            .append(productDetails.productId)
            .append("</string>\n")
            .append("\t\t<key>productPriceNumber</key>\n")
            .append("\t\t<string>")
            .append(productDetails.oneTimePurchaseOfferDetails?.let { it.priceAmountMicros / 1000000f })
            .append("</string>\n")
            .append("\t\t<key>productPrice</key>\n")
            .append("\t\t<string>")
            .append(productDetails.oneTimePurchaseOfferDetails?.formattedPrice)
            .append("</string>\n")
            .append("\t\t<key>productCurrencyCode</key>\n")
            .append("\t\t<string>")
            .append(if (productDetails.oneTimePurchaseOfferDetails != null) productDetails.oneTimePurchaseOfferDetails!!.priceCurrencyCode else null)
            .append("</string>\n")
            .append("\t</dict>\n")
            .toString()
    }

    /* If consumeWhenQueryFinished is true,
   the consumable purchase of the current product will consume.
   Otherwise, consumable purchases are left as they are */
    private fun queryPurchases(consumeWhenQueryFinished: Boolean) {
        // Stored in the companion so onQueryPurchasesFinished, which runs later on a coroutine,
        // knows whether to consume the current consumable. A second call before the first finishes
        // overwrites it.
        mConsumeWhenQueryFinished = consumeWhenQueryFinished
        executeServiceRequest(Runnable {
            // The start time is captured inside the runnable, so elapsed times exclude any wait
            // for reconnection.
            val queryStartTime = System.currentTimeMillis()
            mBillingClient?.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build(),
                PurchasesResponseListener { inappResult: BillingResult, allPurchases: MutableList<Purchase> ->
                    Log.i(
                        LOG_TAG,
                        "Querying purchases elapsed time: " + (System.currentTimeMillis() - queryStartTime) + "ms"
                    )
                    // Subscription support decides who finishes. When supported, the subscription
                    // callback merges its list and finishes; otherwise the check at the end of
                    // this callback does, so one finish runs per query.
                    val subsSupported = areSubscriptionsSupported()
                    if (subsSupported) {
                        mBillingClient?.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build(),
                            PurchasesResponseListener subsResponseListener@{ subsResult: BillingResult, subsList: MutableList<Purchase> ->
                                Log.i(
                                    LOG_TAG,
                                    "Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - queryStartTime) + "ms"
                                )
                                Log.i(
                                    LOG_TAG,
                                    "Querying subscriptions result code: " + subsResult.responseCode
                                )
                                // A failed subscription query still finishes with the in-app list.
                                // If the in-app query itself failed, onQueryPurchasesFinished
                                // quits on its result code even when subscriptions came back.
                                if (subsResult.responseCode == BillingResponseCode.OK) {
                                    // Subscription purchases are appended to the in-app list, so
                                    // one list of both types reaches the handler.
                                    allPurchases.addAll(subsList)
                                } else {
                                    Log.e(
                                        LOG_TAG,
                                        "Got an error response trying to query subscription purchases"
                                    )
                                }
                                // Finish only after the subscription purchases were merged in
                                CoroutineScope(Dispatchers.Default).launch { onQueryPurchasesFinished(inappResult, allPurchases) }
                            })
                    } else if (inappResult.responseCode == BillingResponseCode.OK) {
                        Log.i(
                            LOG_TAG,
                            "Skipped subscription purchases query since they are not supported"
                        )
                    } else {
                        Log.w(
                            LOG_TAG,
                            "queryPurchases() got an error response code: " + inappResult.responseCode
                        )
                    }
                    // Covers both the OK and error branches above when subscriptions are
                    // unsupported; an error result is passed on and rejected by
                    // onQueryPurchasesFinished.
                    if (!subsSupported) {
                        CoroutineScope(Dispatchers.Default).launch { onQueryPurchasesFinished(inappResult, allPurchases) }
                    }
                }
            )
        })
    }

    /**
     * Check whether subscriptions are supported.
     */
    private fun areSubscriptionsSupported(): Boolean {
        // A null client yields a null result, and null never equals OK, so the answer is false.
        val billingResult =
            mBillingClient?.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        if (billingResult?.responseCode != BillingResponseCode.OK) {
            Log.w(
                LOG_TAG,
                "areSubscriptionsSupported() got an error response: " + billingResult?.responseCode
            )
        }
        return billingResult?.responseCode == BillingResponseCode.OK
    }

    /**
     * Handle a result from querying of purchases.
     */
    internal suspend fun onQueryPurchasesFinished(result: BillingResult, purList: List<Purchase>?) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || result.responseCode != BillingResponseCode.OK) {
            Log.w(
                LOG_TAG,
                "Billing client was null or result code (" + result.responseCode + ") was bad - quitting"
            )
            // Nothing is written or reported on this path, so mQueryOnStartUpFinished stays false
            // and a later successful restore can still run syncIabInfo.
            return
        }

        Log.d(
            LOG_TAG,
            "Query inventory was successful."
        )
        // Set when any valid subscription is found; it decides below whether the stored
        // subscription times are reset.
        var hasSubscription = false
        purList?.let {
            for (purchase in it) {
                // Pending and other non-purchased states are skipped, so they are neither consumed
                // nor acknowledged here.
                if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                    Log.w(
                        LOG_TAG,
                        "Purchase with Unusual State : " + purchase.purchaseState
                    )
                    continue
                }
                // A bad signature skips the purchase; while the key is still the placeholder, this
                // call throws instead.
                if (!verifyValidSignature(purchase.originalJson, purchase.signature)) {
                    Log.w(
                        LOG_TAG,
                        "Queried purchase signature is bad. Skipping..."
                    )
                    continue
                }
                // Keeps the last id of the purchase's products, which for a single-product
                // purchase is its only id. An empty list leaves "", which matches none of the
                // lists.
                var productId = ""
                for (pId in purchase.products) {
                    productId = pId
                }
                // Consumables are touched only when the query was started to finish a transaction,
                // and then only the one matching mCurrentPurchaseProductId. During a plain
                // restore, every consumable is left as it is.
                if (mOriginalConsumableProductList!!.contains(productId) && mConsumeWhenQueryFinished) {
                    if (mCurrentPurchaseProductId == null) continue
                    if (mCurrentPurchaseProductId != productId) continue
                    consumeAsync(purchase)
                } else if (mOriginalEntitlementProductList!!.contains(productId)) {
                    /* In debuggable builds entitlements are consumed instead of acknowledged */
                    if (isApkDebug) {
                        consumeAsync(purchase)
                    } else {
                        if (!purchase.isAcknowledged) {
                            acknowledgeAsync(purchase)
                        }
                        // Added whether or not it was already acknowledged, so each valid owned
                        // entitlement found by a restore ends up in the set; this class never
                        // clears the set.
                        ownedEntitlement.add(productId)
                    }
                } else if (mOriginalSubsProductList!!.contains(productId)) {
                    if (!purchase.isAcknowledged) {
                        acknowledgeAsync(purchase)
                    }
                    // Each subscription found rewrites the stored expiry, so with several
                    // subscriptions the last one processed wins.
                    hasSubscription = true
                    calcSubscriptionExpiryTime(purchase, productId)
                }
            }
        }
        // With no valid subscription, the purchase time resets to "0" so the next subscription is
        // treated as a first sighting, and the expiry becomes "-1".
        if (!hasSubscription) {
            writeSPValue(SUBS_PURCHASE_TIME_KEY, "0")
            writeSPValue(SUBS_EXPIRY_TIME_KEY, "-1")
        }
        // Only the first successful restore reports entitlements. Later restores and every
        // finish-transaction query skip it.
        if (!mConsumeWhenQueryFinished && !mQueryOnStartUpFinished) {
            mQueryOnStartUpFinished = true
            syncIabInfo()
        }
    }

    /* Store the owned entitlements and report them to Unity once the start-up query is done */
    private fun syncIabInfo() {
        // Repeats the caller's guard, so the method does nothing before the first restore has
        // finished.
        if (!mQueryOnStartUpFinished) return
        val resultStr: String
        if (ownedEntitlement!!.size > 0) {
            val sb = StringBuffer()
            for (str in ownedEntitlement!!) {
                sb.append(str).append("|||")
            }
            // Joins with "|||" and drops the trailing separator: {"a","b"} gives "a|||b". The
            // order follows the HashSet, not purchase order.
            resultStr = sb.substring(0, sb.length - 3)
            writeSPValue(OWNED_ENTITLEMENT_KEY, resultStr)
        } else {
            // The empty case is reported but not stored, so any earlier stored entitlement string
            // stays in SharedPreferences.
            resultStr = "NoEntitlement"
        }
        // Only the new-series path reports, as 12100, the separator, then the result string.
        if (fenvabexNewSeries && mIabJniCallback != null) {
            val paramBuilder = StringBuilder()
            paramBuilder.append(12100)
            paramBuilder.append(IabJniParamSeparator)
            paramBuilder.append(resultStr)
            mIabJniCallback!!.callIabCSharpFunc(paramBuilder.toString())
            Log.d(LOG_TAG, "Owned Entitlements : $paramBuilder")
        }
    }

    /**
     * Runs consumeAsyncBody on the IO dispatcher, and the calling coroutine waits until it
     * returns.
     */
    private suspend fun consumeAsync(purchase: Purchase) {
        withContext(Dispatchers.IO) { consumeAsyncBody(purchase) }
    }

    /**
     * Runs acknowledgeAsyncBody on the IO dispatcher, and the calling coroutine waits until it
     * returns.
     */
    private suspend fun acknowledgeAsync(purchase: Purchase) {
        withContext(Dispatchers.IO) { acknowledgeAsyncBody(purchase) }
    }

    /**
     * Works in seconds: Play's purchaseTime is in milliseconds and is divided by 1000. Both
     * periods come from the first pricing phase of the first offer in the cached subscription
     * details, and the !! calls throw if those details were not fetched.
     */
    private fun calcSubscriptionExpiryTime(purchase: Purchase, product: String) {
        val purchaseTime = purchase.purchaseTime / 1000
        val baseTimeRange =
            parseISO8601TimePeriod(mSubsProductDetailsMap!![product]!!.subscriptionOfferDetails!![0]!!.pricingPhases.pricingPhaseList[0]!!.billingPeriod)
        val intro =
            parseISO8601TimePeriod(mSubsProductDetailsMap!![product]!!.subscriptionOfferDetails!![0]!!.pricingPhases.pricingPhaseList[0]!!.billingPeriod)
        var expiryTime : Long = 0
        // The stored purchase time marks whether a subscription was seen before; "0" means none.
        val lastPurchaseTimeStr = getSPValue(
            SUBS_PURCHASE_TIME_KEY,
            "0"
        )!!
        val lastPurchaseTime = lastPurchaseTimeStr.toLong()
        // On first sighting, the time is stored, then intro is added when positive, else the base
        // period. For purchaseTime 1000 with period "P7D" (604800), the expiry is 605800.
        if (lastPurchaseTime == 0L) {
            writeSPValue(
                SUBS_PURCHASE_TIME_KEY,
                purchaseTime.toString()
            )
            expiryTime = if (intro <= 0) {
                purchaseTime + baseTimeRange
            } else {
                purchaseTime + intro
            }
        } else if (purchaseTime == lastPurchaseTime && intro > 0) {
            expiryTime = purchaseTime + intro
        } else {
            expiryTime = purchaseTime + baseTimeRange
        }
        writeSPValue(
            SUBS_EXPIRY_TIME_KEY,
            expiryTime.toString()
        )
        Log.d(
            LOG_TAG,
            "Set Subscription Expiry Time : $expiryTime"
        )
    }

    /**
     * Maps a fixed set of period strings, ignoring case, to lengths that are added to second-based
     * times; P7D and P1W give the same value. Any other string, such as P2W, logs a warning and
     * returns 0, so the expiry then equals the purchase time.
     */
    private fun parseISO8601TimePeriod(timePeriod: String): Long {
        if (timePeriod.equals("P1M", ignoreCase = true)) {
            return 2678400L
        } else if (timePeriod.equals("P3M", ignoreCase = true)) {
            return 7948800L
        } else if (timePeriod.equals("P6M", ignoreCase = true)) {
            return 15811200L
        } else if (timePeriod.equals("P1Y", ignoreCase = true)) {
            return 31622400L
        } else if (timePeriod.equals("P7D", ignoreCase = true)) {
            return 604800L
        } else if (timePeriod.equals("P1W", ignoreCase = true)) {
            return 604800L
        } else if (timePeriod.equals("P3D", ignoreCase = true)) {
            return 259200L
        } else {
            Log.w(
                LOG_TAG,
                "The Time Period $timePeriod Is Not In the Known List."
            )
            return 0
        }
    }

    /**
     * Every key lives in the private "userdatas" preferences file, and the given default is
     * returned when the key is absent.
     */
    private fun getSPValue(key: String, defaultValue: String): String? {
        val sp = mActivity.getSharedPreferences(
            "userdatas",
            Context.MODE_PRIVATE
        )
        return sp.getString(key, defaultValue)
    }

    private fun writeSPValue(key: String, value: String) {
        val editor = mActivity.getSharedPreferences(
            "userdatas",
            Context.MODE_PRIVATE
        ).edit()
        editor.putString(key, value)
        // apply persists in the background, but later reads through the same preferences in this
        // process already see the new value.
        editor.apply()
    }

    /**
     * Handles a new [Purchase], by either consuming or acknowledging it.
     */
    private suspend fun handlePurchase(purchase: Purchase) {
        // A bad signature stops here before any report, so neither the callback, native code nor
        // either report hears of the purchase.
        if (!verifyValidSignature(purchase.originalJson, purchase.signature)) {
            Log.d(
                LOG_TAG,
                "Got a purchase: $purchase; but signature is bad. Skipping..."
            )
            return
        }
        Log.d(
            LOG_TAG,
            "Got a verified purchase: $purchase"
        )

        var productId = ""
        for (pId in purchase.products) {
            productId = pId
        }
        // Only PURCHASED is handled; PENDING and other states produce no report from this method.
        when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> {
                if (mOriginalConsumableProductList!!.contains(
                        productId
                    )
                ) {
                    // Anything not listed as a consumable or entitlement, including an id absent
                    // from the plist, is handled as a subscription.
                    handleConsumablePurchase(purchase, productId)
                } else if (mOriginalEntitlementProductList!!.contains(productId)) {
                    handleEntitlementPurchase(purchase, productId)
                } else {
                    handleSubscriptionPurchase(purchase, productId)
                }
                // Runs after the type handler for every purchased product, using the first product
                // id.
                fenvabexGoogleServices(purchase.packageName, purchase.products[0], purchase.purchaseToken)
                /* Report the purchase to AppsFlyer */
                var currency: String? = null
                var price: Float? = null
                // Price and currency come from the details of the current flow, not from the
                // purchase. For a subscription with no one-time offer, both stay null and the
                // price is sent as the text null.
                mCurrentPurchaseProductDetails?.let {
                    it.oneTimePurchaseOfferDetails?.let { offer ->
                        currency = offer.priceCurrencyCode
                        price = offer.priceAmountMicros / 1000000f
                    }
                }
                AppsFlyerReport.reportIap(mActivity, purchase.products[0], currency, price.toString())
            }
        }
    }

    /**
     * Verification is delegated to Security.verifyPurchase with the configured key, and an
     * IOException there counts as invalid.
     */
    private fun verifyValidSignature(signedData: String, signature: String): Boolean {
        // Make sure the public key has been configured
        if (BASE_64_ENCODED_PUBLIC_KEY.contains("CONSTRUCT_YOUR")) {
            throw RuntimeException("Please update your app's public key at: " + "BASE_64_ENCODED_PUBLIC_KEY")
        }
        var result = false
        try {
            result = Security.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, signedData, signature)
        } catch (e: IOException) {
            Log.e(LOG_TAG, "Got an exception trying to validate a purchase: $e")
        }
        return result
    }

    /**
     * Receives the outcome of flows started by launchBillingFlow. Each purchase in an OK update is
     * handled on its own coroutine, so several purchases in one update are handled concurrently.
     */
    override fun onPurchasesUpdated(
        result: BillingResult,
        purchases: List<Purchase>?
    ) {
        Log.d(
            LOG_TAG,
            "Purchase Result - Code : " + result + ".getResponseCode() | Message:" + result + ".getDebugMessage()"
        )
        when (result.responseCode) {
            // An OK result is taken to carry a non-null list; the !! throws otherwise.
            BillingResponseCode.OK -> for (purchase in purchases!!) {
                CoroutineScope(Dispatchers.Default).launch {
                    handlePurchase(
                        purchase
                    )
                }
            }
            // An owned consumable is restored with queryPurchases(true), which consumes it when it
            // matches mCurrentPurchaseProductId. Any other owned product shows an alert and is
            // reported as owned (type 1), or on the native path as a successful purchase.
            BillingResponseCode.ITEM_ALREADY_OWNED -> if (mOriginalConsumableProductList.contains(
                    mCurrentPurchaseProductId
                )
            ) {
                queryPurchases(true)
            } else {
                val alertTitle = mActivity.getString(R.string.purchase_fail_title)
                val alertMsg = mActivity.getString(R.string.purchase_owned_msg)
                alert(alertTitle, alertMsg)
                if (fenvabexNewSeries) {
                    sendPurchaseResult(null, 1)
                } else {
                    // Assumes a flow was started, since initiatePurchaseFlow is what sets
                    // mCurrentPurchaseProductId.
                    val productId = mCurrentPurchaseProductId!!
                    onSuccessfulPurchase(productId)
                }
            }
            else -> {
                // Every other code, including USER_CANCELED, shows the failure dialog first.
                val alertTitle = mActivity.getString(R.string.purchase_fail_title)
                val alertMsg = mActivity.getString(R.string.purchase_fail_msg)
                alert(alertTitle, alertMsg)
                // A cancel reports 100, or native message 129 with "1"; all other errors report
                // 400, or 129 with "2".
                if (result.responseCode == BillingResponseCode.USER_CANCELED) {
                    if (fenvabexNewSeries) {
                        sendPurchaseResult(null, 100)
                    } else {
                        WJUtils.sendMessageToCpp(129, 0, "1")
                    }
                } else {
                    if (fenvabexNewSeries) {
                        sendPurchaseResult(null, 400)
                    } else {
                        WJUtils.sendMessageToCpp(129, 0, "2")
                    }
                }
            }
        }
    }

    /**
     * On the new-series path the purchase is only reported as 0 and stays unconsumed until
     * finishTransaction triggers queryPurchases(true). The native path reports and consumes at
     * once.
     */
    private suspend fun handleConsumablePurchase(purchase: Purchase, productId: String) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (fenvabexNewSeries) {
                sendPurchaseResult(purchase, 0)
            } else {
                onSuccessfulPurchase(productId)
                consumeAsync(purchase)
            }
        }
    }

    /**
     * The native path reports and then acknowledges if needed. The new-series path only sends
     * result 0, leaving acknowledgement to a later restore in onQueryPurchasesFinished.
     */
    private suspend fun handleEntitlementPurchase(
        purchase: Purchase,
        productId: String
    ) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!fenvabexNewSeries) {
                onSuccessfulPurchase(productId)
                if (!purchase.isAcknowledged) {
                    acknowledgeAsync(purchase)
                }
            } else {
                sendPurchaseResult(purchase, 0)
            }
        }
    }

    /**
     * The expiry is computed before reporting, so checkSubscriptionStatus already sees the new
     * value. The new series reports type 1 rather than 0, and acknowledgement runs on both paths.
     */
    private suspend fun handleSubscriptionPurchase(
        purchase: Purchase, productId: String
    ) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            calcSubscriptionExpiryTime(purchase, productId)
            if (!fenvabexNewSeries) {
                onSuccessfulPurchase(productId)
            } else {
                sendPurchaseResult(purchase, 1)
            }
            if (!purchase.isAcknowledged) {
                acknowledgeAsync(purchase)
            }
        }
    }

    /**
     * Sends native message 11 with the product id through a deprecated WJUtils call.
     */
    private fun onSuccessfulPurchase(productId: String) {
        @Suppress("DEPRECATION")
        WJUtils.sendMessageToCpp(11, productId)
    }

    /**
     * Shows a dialog whose only button has no listener, so it just dismisses.
     */
    private fun alert(title: String, content: String) {
        XDialog.Builder(mActivity)
            .setTitle(title)
            .setMessage(content)
            .setPositiveButton(R.string.ok_button_text, null)
            .show()
    }

    /**
     * Advances the start-up state machine from NOT_STARTED to INAPP_FINISHED to SUBS_FINISHED. A
     * non-OK result changes nothing, and no further query is issued from here.
     */
    override fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: MutableList<ProductDetails>) {
        if (billingResult.responseCode == BillingResponseCode.OK) {
            when (mProductDetailsSyncStatus) {
                // The first response stores in-app details keyed by product id; ids Play did not
                // return are simply absent from the map.
                PRODUCT_SYNC_NOT_STARTED -> {
                    /* Product Sync In App Items Finished */
                    for (productDetails in productDetailsList) {
                        Log.d(LOG_TAG, "InApp Product Detail : $productDetails")
                        mInAppProductDetailsMap[productDetails.productId] = productDetails
                    }
                    // Queries subscriptions next if any are listed; otherwise the sync ends here
                    // with the cache write and purchase restore.
                    if (mOriginalSubsProductList.size > 0) {
                        mProductDetailsSyncStatus = PRODUCT_SYNC_INAPP_FINISHED
                        CoroutineScope(Dispatchers.IO).launch {
                            queryProductDetailsAsync(
                                BillingClient.ProductType.SUBS,
                                mOriginalSubsProductList
                            )
                        }
                    } else {
                        mProductDetailsSyncStatus = PRODUCT_SYNC_SUBS_FINISHED
                        writeCacheIabFile()
                        queryPurchases(false)
                    }
                }
                // The second response stores subscription details, then completes the sync the
                // same way.
                PRODUCT_SYNC_INAPP_FINISHED -> {
                    /* Product Sync Subscription Items Finished */
                    for (productDetails in productDetailsList) {
                        Log.d(LOG_TAG, "Subscription Product Detail : $productDetails")
                        mSubsProductDetailsMap[productDetails.productId] = productDetails
                    }
                    mProductDetailsSyncStatus = PRODUCT_SYNC_SUBS_FINISHED
                    writeCacheIabFile()
                    queryPurchases(false)
                }
                else -> {
                    // A response arriving after the sync has finished clears both caches and
                    // resets the status. getProductDetails then returns null for every product
                    // until a new sync runs.
                    Log.d(
                        LOG_TAG,
                        "QUERY PRODUCT Detail Failed. Status Code : " + billingResult.responseCode + ". Message : " + billingResult.debugMessage + ". " +
                                "Phase : " + mProductDetailsSyncStatus
                    )
                    mInAppProductDetailsMap.clear()
                    mSubsProductDetailsMap.clear()
                    mProductDetailsSyncStatus = PRODUCT_SYNC_NOT_STARTED
                }
            }
        }
    }

    /**
     * Public entry point for buying by product id.
     */
    fun purchaseItem(productId: String) {
        initiatePurchaseFlow(productId)
    }

    /**
     * productId is not used: finishing consumes only the pending consumable that matches
     * mCurrentPurchaseProductId.
     */
    open fun finishTransaction(productId: String) {
        Log.d(
            LOG_TAG,
            "Use finishTransaction to unity"
        )
        queryPurchases(true)
    }

    /**
     * The type is inferred from the subscription list; every other id, including unknown ones, is
     * looked up as INAPP.
     */
    private fun initiatePurchaseFlow(productId: String) {
        initiatePurchaseFlow(
            productId,
            if (mOriginalSubsProductList!!.contains(productId)) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP
        )
    }

    private fun initiatePurchaseFlow(productId: String, billingType: String) {
        // The current details are replaced even when the lookup fails and becomes null. In that
        // case mCurrentPurchaseProductId keeps the previous id.
        mCurrentPurchaseProductDetails = getProductDetails(productId, billingType)
        if (mCurrentPurchaseProductDetails == null) {
            Log.e(LOG_TAG, "Unknown product $productId For Purchase.")
            return
        }
        mCurrentPurchaseProductId = productId
        val productPurchaseList = listOf(
            ProductDetailsParams.newBuilder()
                .setProductDetails(mCurrentPurchaseProductDetails!!)
                .build()
        )
        // The flow runs once the connection is ready, and its outcome returns through
        // onPurchasesUpdated.
        executeServiceRequest(Runnable {
            Log.d(
                LOG_TAG,
                "Launching in-app purchase flow."
            )
            val purchaseParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productPurchaseList).build()
            mBillingClient?.launchBillingFlow(mActivity, purchaseParams)
        })
    }

    private fun getProductDetails(productId: String, billingType: String): ProductDetails? {
        // Returns null until both detail queries have finished, so purchases requested during
        // start-up end in the unknown-product log.
        if (mProductDetailsSyncStatus != PRODUCT_SYNC_SUBS_FINISHED) return null
        if (billingType == BillingClient.ProductType.INAPP) {
            if (mInAppProductDetailsMap.containsKey(productId)) {
                return mInAppProductDetailsMap[productId]
            }
        }
        if (billingType == BillingClient.ProductType.SUBS) {
            if (mSubsProductDetailsMap.containsKey(productId)) {
                return mSubsProductDetailsMap[productId]
            }
        }
        return null
    }

    /**
     * The new series sends 12200, the separator, then the stored expiry; the native path sends
     * message 127 with it. "0" means no expiry was ever stored, and "-1" means a restore found no
     * subscription.
     */
    fun checkSubscriptionStatus() {
        if (fenvabexNewSeries) {
            if (mIabJniCallback != null) {
                val subExpiryTime = getSPValue(SUBS_EXPIRY_TIME_KEY, "0")
                val message = "12200" + IabJniParamSeparator + subExpiryTime
                mIabJniCallback!!.callIabCSharpFunc(message)
            }
        } else {
            @Suppress("DEPRECATION")
            WJUtils.sendMessageToCpp(127, 0, getSPValue(SUBS_EXPIRY_TIME_KEY, "0"))
        }
    }

    /**
     * Returns the last stored "|||"-joined entitlement list, or "" if none was ever stored.
     */
    fun getOwnedEntitlements(): String? {
        return getSPValue(OWNED_ENTITLEMENT_KEY, "")
    }

    /**
     * Clean resources. Ends the billing client connection if it is ready.
     */
    fun destroy() {
        Log.d(
            LOG_TAG,
            "Destroying the manager."
        )
        // A client that is not ready is neither ended nor cleared, so it stays in the companion.
        if (mBillingClient != null && mBillingClient!!.isReady) {
            mBillingClient?.endConnection()
            mBillingClient = null
        }
    }

    /*
	   Public Methods - Sync IAB Results Back to Unity
	 */
    fun setIabJniCallback(callback: IabJniCallbackInterface) {
        // Stored in the companion, so it serves every instance. Until it is set,
        // sendPurchaseResult and syncIabInfo report nothing.
        mIabJniCallback = callback
    }

    /**
     * Sends a purchase result to Unity.
     *
     * @param purchase      the purchase, needed when the result is 0
     * @param purchaseType 0 : purchased | 1 : owned or subscribed | 100 : cancelled by user | 400 : failed |
     */
    private fun sendPurchaseResult(purchase: Purchase?, purchaseType: Int) {
        // A success without a purchase has nothing to report and is dropped.
        if (purchaseType == 0 && purchase == null) {
            Log.w(
                LOG_TAG,
                "Iab Result is Successful but Purchase is null"
            )
            return
        }
        if (mIabJniCallback == null) {
            Log.w(LOG_TAG, "Unity Callback is not set.")
            return
        }
        // A success sends one message per product id, carrying the type, id, public key, original
        // JSON, signature and token joined by ##@##. Other types send only the type and current
        // id, such as 12110##@##100##@##gem_pack for a cancelled gem_pack.
        if (purchaseType == 0) {
            for (productId in purchase!!.products) {
                Log.d(
                    LOG_TAG,
                    "CallBack productId is:$productId"
                )
                val publicKey = BASE_64_ENCODED_PUBLIC_KEY
                val originalJson = purchase.originalJson
                val signature = purchase.signature
                val token = purchase.purchaseToken
                val finalResult = "12110" + IabJniParamSeparator +
                        purchaseType + IabJniParamSeparator + productId + IabJniParamSeparator +
                        publicKey + IabJniParamSeparator + originalJson + IabJniParamSeparator +
                        signature + IabJniParamSeparator + token
                mIabJniCallback!!.callIabCSharpFunc(finalResult)
            }
        } else {
            val productId = mCurrentPurchaseProductId
            val finalResult = "12110" + IabJniParamSeparator +
                    purchaseType + IabJniParamSeparator + productId
            mIabJniCallback!!.callIabCSharpFunc(finalResult)
        }
    }

    /**
     * True when the app is built as debuggable.
     */
    private val isApkDebug: Boolean
        get() {
            // Tests FLAG_DEBUGGABLE in the application flags; any exception falls through to
            // false.
            try {
                val info = mActivity.applicationInfo
                return (info.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            } catch (e: Exception) {
            }
            return false
        }

    /**
     * Reports the purchase to the purchase report server.
     */
    private fun fenvabexGoogleServices(
        packageName: String,
        productId: String,
        purchaseToken: String
    ) {
        // Posts packageName, productId and purchaseToken as a JSON body, with the response going
        // to FenvabexGoogleServicesCallback. Any exception while building or sending is only
        // logged.
        try {
            val jsonObject = JSONObject().apply {
                put("packageName", packageName)
                put("productId", productId)
                put("purchaseToken", purchaseToken)
            }
            val request = HttpRequest.ClientBuilder()
                .addBodyParams(jsonObject.toString())
                .build()
            HttpUtils.getInstance().post("", "http://iapreport.example/google/submit", request, FenvabexGoogleServicesCallback())

        } catch (exception: Exception) {
            Log.e(LOG_TAG, "Google pay submit exception:" + exception.message)
        }
    }

    /*
       IAB JNI Interface - Interface to the code outside of the library to pass the iab results to C#
     */
    interface IabJniCallbackInterface {
        /**
         * Receives every string sent to the callback: a numeric code, then fields, all joined by
         * ##@##.
         */
        fun callIabCSharpFunc(param: String)
    }

    /**
     * Holds the shared state, so every BillingManager instance reads and writes the same client,
     * lists, maps, status and callback.
     */
    companion object {
        /* Log Tag */
        private const val LOG_TAG = "BillingManager"
        /**
         * Placeholder until the constructor loads the configured key.
         */
        private var BASE_64_ENCODED_PUBLIC_KEY = "CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE"
        /* IAB Initialization - Structure of IAB Product Details File */
        private const val IAP_FOLDER_PATH = "store"
        private const val IAP_FILE_NAME = "productInfo.plist"

        /* Separator of the parameters sent to Unity */
        private const val IabJniParamSeparator = "##@##"

        /* IAB - Private Fields */
        private var mCurrentPurchaseProductId: String? = null
        /**
         * Details of the product in the current flow, used to launch it and to fill price and
         * currency in the AppsFlyer report.
         */
        private var mCurrentPurchaseProductDetails: ProductDetails? = null
        /**
         * Replaced by each constructor and set to null by destroy; onQueryPurchasesFinished quits
         * when it is null.
         */
        internal var mBillingClient: BillingClient? = null
        /**
         * Loaded from metadata in the constructor; chooses between callback reporting and WJUtils
         * messages.
         */
        private var fenvabexNewSeries = false

        /* Product IDs read from the local product file */
        private val mOriginalConsumableProductList = ArrayList<String>()
        /**
         * Entitlement ids, acknowledged rather than consumed outside debuggable builds.
         */
        private val mOriginalEntitlementProductList = ArrayList<String>()
        /**
         * Subscription ids; also decides SUBS versus INAPP when a purchase flow starts.
         */
        private val mOriginalSubsProductList = ArrayList<String>()

        /* Local Cache Detail Product Info */
        private val mInAppProductDetailsMap: MutableMap<String, ProductDetails> = HashMap()

        /**
         * Subscription details keyed by product id, read by calcSubscriptionExpiryTime and
         * getProductDetails.
         */
        private val mSubsProductDetailsMap: MutableMap<String, ProductDetails> = HashMap()

        /* Owned Entitlement Products String */
        private val ownedEntitlement: MutableSet<String> = HashSet()

        /* Current Data Status for IAB  */
        private var mProductDetailsSyncStatus = 0
        /**
         * Set once, on the first successful restore, so entitlements are reported only once.
         */
        private var mQueryOnStartUpFinished = false
        /**
         * Public Java field; this class reads it to decide whether to run a request directly or
         * connect first.
         */
        @JvmField
		var mIsServiceConnected = false
        /**
         * Written by queryPurchases and read when its result is handled.
         */
        private var mConsumeWhenQueryFinished = false
        /**
         * Target of all new-series reports.
         */
        private var mIabJniCallback: IabJniCallbackInterface? = null

        /* Dynamically Control Query Sequence on Startup */
        private const val PRODUCT_SYNC_NOT_STARTED = 0
        /**
         * In-app details stored; subscription details pending.
         */
        private const val PRODUCT_SYNC_INAPP_FINISHED = 1
        /**
         * Both detail sets stored; purchases may start.
         */
        private const val PRODUCT_SYNC_SUBS_FINISHED = 2

        /* Token of Consumable Purchase */
        internal var mTokensToBeConsumed: HashSet<String>? = null

        /* Owned Entitlement Sp Key */
        private const val OWNED_ENTITLEMENT_KEY = "OwnedEntitlement"

        /* Subscription Purchase Time Sp Key */
        private const val SUBS_PURCHASE_TIME_KEY = "SubscriptionPurchaseTime"

        /* Subscription Expiry Time Sp Key */
        private const val SUBS_EXPIRY_TIME_KEY = "SubscriptionExpiryTime"
    }
}
