/*
 * Connects to Google Play Billing when constructed, reads product IDs from a plist asset, then
 * queries in-app and subscription SKU details in turn, writes a cached price plist and finally
 * checks the purchases already owned. Purchase results arrive in onPurchasesUpdated. There each
 * purchase's signature is checked, and it is routed by which product list holds its SKU
 * (consumable, entitlement or subscription). It is then consumed or acknowledged, and the outcome
 * goes either to native code through WJUtils or to the C# side through IabJniCallbackInterface,
 * chosen by the FENVABEX_PROJECT_NEW_SERIES metadata flag. All state sits in the companion object,
 * so every instance shares it, and mSkuDetailsSyncStatus orders the phases: purchaseItem does
 * nothing until both SKU queries have finished. Subscription times and owned entitlements are kept
 * in the "userdatas" SharedPreferences.
 */
package com.fenvabex.googleiap.billing

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.fenvabex.dialog.XDialog
import com.fenvabex.googleiap.R
import com.fenvabex.libraryappsflyer.AppsFlyerReport
import com.fenvabex.network.callback.StringCallback
import com.fenvabex.network.http.HttpRequest
import com.fenvabex.network.http.HttpUtils
import com.fenvabex.utils.MetaDataUtils
import com.longevitysoft.android.xml.plist.PListXMLHandler
import com.longevitysoft.android.xml.plist.PListXMLParser
import com.longevitysoft.android.xml.plist.domain.Array
import com.longevitysoft.android.xml.plist.domain.Dict
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import wj.utils.WJUtils

/**
 * Registered as both the purchase listener and the SKU details listener of the client. The
 * Activity supplies the assets, preferences, dialogs and launch context.
 */
open class BillingManagerOld(private val mActivity: Activity) : PurchasesUpdatedListener,
    SkuDetailsResponseListener {

    /**
     * Implemented by the C# side; every message is one string whose fields are joined with
     * IabJniParamSeparator, the first field being a numeric code.
     */
    interface IabJniCallbackInterface {
        fun callIabCSharpFunc(param: String)
    }

    companion object {
        private const val LOG_TAG = "BillingManagerOld"

        private const val IAP_FOLDER_PATH = "store"
        private const val IAP_FILE_NAME = "productInfo.plist"

        /**
         * Phases of the SKU detail query. NOT_STARTED waits for the in-app reply, INAPP_FINISHED
         * waits for the subscription reply, and SUBS_FINISHED means both maps are final and
         * purchases may be launched.
         */
        private const val SKU_SYNC_NOT_STARTED = 0
        private const val SKU_SYNC_INAPP_FINISHED = 1
        private const val SKU_SYNC_SUBS_FINISHED = 2
        private const val IabJniParamSeparator = "##@##"

        /**
         * SharedPreferences keys. Times are stored as strings of seconds; a query that finds no
         * subscription resets them to "0" and "-1".
         */
        private const val SUBS_PURCHASE_TIME_KEY = "SubscriptionPurchaseTime"
        private const val SUBS_EXPIRY_TIME_KEY = "SubscriptionExpiryTime"
        private const val OWNED_ENTITLEMENT_KEY = "OwnedEntitlement"

        /**
         * Companion fields are static, so constructing a second BillingManagerOld replaces this
         * client and shares every list, map and flag with the first instance.
         */
        private var mBillingClient: BillingClient? = null
        private var mIsServiceConnected = false
        /**
         * Purchase tokens whose consume request is in flight. consumeAsync creates the set lazily,
         * and the consume listener removes each token when its response arrives, so the same token
         * is not sent twice meanwhile.
         */
        private var mTokensToBeConsumed: HashSet<String>? = null
        private var mIabJniCallback: IabJniCallbackInterface? = null
        /**
         * Chooses the reporting path: true sends results to mIabJniCallback, false sends them
         * through WJUtils.sendMessageToCpp.
         */
        private var fenvabexNewSeries: Boolean = false

        /**
         * Filled by readLocalIabInfo from the productType of each plist entry; membership in these
         * three lists decides how every purchase is handled.
         */
        private val mOriginalConsumableSkuList: ArrayList<String> = ArrayList()
        private val mOriginalEntitlementSkuList: ArrayList<String> = ArrayList()
        private val mOriginalSubsSkuList: ArrayList<String> = ArrayList()
        /**
         * SKU details keyed by SKU id, filled by onSkuDetailsResponse and read by getSkuDetails
         * and writeCacheIabFile.
         */
        private val mInAppSkuDetailsMap: HashMap<String, SkuDetails> = HashMap()
        private val mSubsSkuDetailsMap: HashMap<String, SkuDetails> = HashMap()

        /**
         * Entitlement ids found owned during purchase queries. Entries are only ever added, never
         * removed.
         */
        private val ownedEntitlement = HashSet<String>()

        private var mSkuDetailsSyncStatus = SKU_SYNC_NOT_STARTED
        /**
         * Set by each queryPurchases call. True means the query came from finishTransaction or
         * ITEM_ALREADY_OWNED: the current consumable is then consumed and syncIabInfo is skipped.
         */
        private var mConsumeWhenQueryFinished: Boolean = false
        /**
         * Becomes true after the first non-consuming purchase query, so syncIabInfo runs once per
         * process from that path.
         */
        private var mQueryOnStartUpFinished: Boolean = false

        /**
         * SKU of the last launched purchase flow. It selects which consumable a consume query may
         * consume and fills the SKU field of failure messages.
         */
        private var mCurrentPurchaseSkuId: String? = null
        //获取价格信息需要，由于支付回调参数不返回价格和csc信息，目前唯一的办法：
        //在这里保存，待回调时没有priceAmount和csc，取这个值赋值
        private var targetSkuDetails: SkuDetails? = null

        /**
         * Overwritten in init from manifest metadata; verifyValidSignature throws while the value
         * still contains "CONSTRUCT_YOUR".
         */
        private var BASE_64_ENCODED_PUBLIC_KEY = "CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE"

    }

    init {
        // The library requires enablePendingPurchases before build; setListener(this) delivers
        // purchase updates to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases()
            .setListener(this).build()
        // The metadata entry must be present, because a null value throws here through !!.
        BASE_64_ENCODED_PUBLIC_KEY = MetaDataUtils.getStringValue("GOOGLE_IAB_SIGNATURE_BASE64")!!
        fenvabexNewSeries = MetaDataUtils.getBooleanValue("FENVABEX_PROJECT_NEW_SERIES")
        Log.d(LOG_TAG, "Starting setup.")
        // Runs only once setup reports OK. If no SKU sync has begun, it starts the SKU query on
        // the IO dispatcher; otherwise, for example when the shared status was advanced by an
        // earlier instance, it only refreshes purchases.
        startServiceConnection(Runnable {
            Log.d(LOG_TAG, "Setup successful. ")
            if (mSkuDetailsSyncStatus == SKU_SYNC_NOT_STARTED) {
                CoroutineScope(Dispatchers.IO).launch {
                    querySkuDetailsOnStart()
                }
            } else {
                queryPurchases(false)
            }
        })
    }

    /**
     * Marks the connection live and runs executeOnSuccess only for an OK setup result. Any other
     * result leaves mIsServiceConnected unchanged and does not run the request.
     */
    private fun startServiceConnection(executeOnSuccess: Runnable?) {
        mBillingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val billingResponse = billingResult.responseCode
                Log.d(
                    LOG_TAG, "Setup finished. Response code: "
                            + billingResponse
                )
                if (billingResponse == BillingResponseCode.OK) {
                    mIsServiceConnected = true
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run()
                    }
                }
            }

            // Clearing the flag makes the next executeServiceRequest open a new connection before
            // running its request.
            override fun onBillingServiceDisconnected() {
                mIsServiceConnected = false
            }
        })
    }

    /**
     * Queries in-app SKUs first. With no in-app products it jumps to subscriptions, and with none
     * at all it marks sync finished, writes a cache with empty maps and queries purchases without
     * consuming.
     */
    internal suspend fun querySkuDetailsOnStart() {
        readLocalIabInfo()
        val iabProductList: ArrayList<String> = ArrayList()
        iabProductList.addAll(mOriginalConsumableSkuList)
        iabProductList.addAll(mOriginalEntitlementSkuList)
        if (iabProductList.size > 0) {
            Log.d(LOG_TAG, "Query InApp IAB Item. Count : " + iabProductList.size)
            querySkuDetailsAsync(BillingClient.SkuType.INAPP, iabProductList, this@BillingManagerOld)
        } else if (mOriginalSubsSkuList.size > 0) {
            // Set before the query so that onSkuDetailsResponse stores the reply in the
            // subscription map rather than the in-app map.
            mSkuDetailsSyncStatus = SKU_SYNC_INAPP_FINISHED
            Log.d(LOG_TAG, "Query Subscription Item. Count : " + mOriginalSubsSkuList.size)
            querySkuDetailsAsync(BillingClient.SkuType.SUBS, mOriginalSubsSkuList, this@BillingManagerOld)
        } else {
            Log.w(LOG_TAG, "No IAB Item in $IAP_FILE_NAME. Please Check the File")
            mSkuDetailsSyncStatus = SKU_SYNC_SUBS_FINISHED
            writeCacheIabFile()
            queryPurchases(false)
        }
    }

    /**
     * Parses store/productInfo.plist from assets. The root must be an array of dicts, each with
     * productID and an optional productType. Type 1 goes to consumables, 2 or missing to
     * entitlements, and any other number to subscriptions; for example "3" adds the id to
     * mOriginalSubsSkuList. A non-numeric productType throws NumberFormatException, which is not
     * caught here.
     */
    private fun readLocalIabInfo() {
        try {
            val assetManager = mActivity.assets
            val stream: InputStream = assetManager.open("$IAP_FOLDER_PATH/$IAP_FILE_NAME")
            val parser = PListXMLParser()
            parser.setHandler(PListXMLHandler())
            parser.parse(stream)
            val array = (parser.handler as PListXMLHandler).plist.rootElement as Array
            // A dict without productType therefore counts as an entitlement.
            val defaultType = com.longevitysoft.android.xml.plist.domain.String()
            defaultType.value = "2"
            for (obj in array) {
                val rawData = obj as Dict
                val productID = rawData.getConfiguration("productID").value
                val productType =
                    rawData.getConfigurationWithDefault("productType", defaultType).value.toInt()
                when (productType) {
                    1 -> {
                        mOriginalConsumableSkuList.add(productID)
                    }
                    2 -> {
                        mOriginalEntitlementSkuList.add(productID)
                    }
                    else -> {
                        mOriginalSubsSkuList.add(productID)
                    }
                }
                Log.d(LOG_TAG, "Read Local Iab Info - Iab ID : $productID, Iab Type - $productType")
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Log.d(LOG_TAG, "Read Local Iab Info Error - IOException.")
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            Log.d(LOG_TAG, "Read Local Iab Info Error - IllegalStateException.")
        }
    }

    /**
     * Wraps the query in executeServiceRequest so that it runs after a reconnect if needed. The
     * reply reaches listener, which is always this manager at the call sites shown.
     */
    private suspend fun querySkuDetailsAsync(
        @BillingClient.SkuType itemType: String, skuList: List<String>, listener: SkuDetailsResponseListener

    ) {
        // Creating a runnable from the request to use it inside our connection retry policy below
        withContext(Dispatchers.IO) {
            executeServiceRequest(Runnable {
                // Query the SKU details async
                val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType)
                mBillingClient?.querySkuDetailsAsync(params.build(), listener)
            })
        }
    }

    /**
     * When disconnected, the runnable is handed to a new connection attempt and runs only if that
     * setup returns OK.
     */
    internal fun executeServiceRequest(runnable: Runnable) {
        if (mIsServiceConnected) {
            runnable.run()
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable)
        }
    }

    /**
     * Overwrites store/productInfo.plist under the app's external files directory, writing one
     * dict per SKU from the in-app map and then the subscription map. It is called only once
     * mSkuDetailsSyncStatus has reached SUBS_FINISHED.
     */
    private fun writeCacheIabFile() {
        val iabFileParentPath = "${mActivity.getExternalFilesDir(null)}/$IAP_FOLDER_PATH"
        val iabFilePath = "$iabFileParentPath/$IAP_FILE_NAME"
        Log.d(LOG_TAG, "Write IAB Cache File to $iabFilePath")
        try {
            val iabFolder = File(iabFileParentPath)
            if (!iabFolder.exists()) {
                iabFolder.mkdirs()
            }
            val fileWriter = FileWriter(iabFilePath, false)
            val bufferedWriter = BufferedWriter(fileWriter)
            bufferedWriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            bufferedWriter.write("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n")
            bufferedWriter.write("<plist version=\"1.0\">\n")
            bufferedWriter.write("<array>\n")
            for (key in mInAppSkuDetailsMap.keys) {
                val skuDetails = mInAppSkuDetailsMap.get(key)
                val iabInfo = buildSkuInfoString(skuDetails!!)
                bufferedWriter.write(iabInfo)
            }
            for (key in mSubsSkuDetailsMap.keys) {
                val skuDetails = mSubsSkuDetailsMap.get(key)
                val iabInfo = buildSkuInfoString(skuDetails!!)
                bufferedWriter.write(iabInfo)
            }
            bufferedWriter.write("</array>\n")
            bufferedWriter.write("</plist>")
            bufferedWriter.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * The product name, ID and description fields all carry the SKU id. productPriceNumber is
     * micros divided by 1,000,000 as a float, e.g. 4990000 becomes 4.99, and productPrice is the
     * store's formatted price string.
     */
    private fun buildSkuInfoString(skuDetails: SkuDetails): String {
        return "\t<dict>\n" +
                "\t\t<key>productName</key>\n" +
                "\t\t<string>${skuDetails.sku}</string>\n" +
                "\t\t<key>productID</key>\n" +
                "\t\t<string>${skuDetails.sku}</string>\n" +
                "\t\t<key>productDescription</key>\n" +
                "\t\t<string>${skuDetails.sku}</string>\n" +
                "\t\t<key>productPriceNumber</key>\n" +
                "\t\t<string>${skuDetails.priceAmountMicros / 1000000.0f}</string>\n" +
                "\t\t<key>productPrice</key>\n" +
                "\t\t<string>${skuDetails.price}</string>\n" +
                "\t\t<key>productCurrencyCode</key>\n" +
                "\t\t<string>${skuDetails.priceCurrencyCode}</string>\n" +
                "\t</dict>\n"
    }

    /**
     * Stores the consume flag, then queries INAPP purchases. If subscriptions are supported, it
     * also queries SUBS and merges those purchases into the in-app list before finishing. Each
     * path calls onQueryPurchasesFinished once: from the SUBS callback when subscriptions are
     * supported, and otherwise at the end of the INAPP callback.
     */
    private fun queryPurchases(consumeWhenQueryFinished: Boolean) {
        mConsumeWhenQueryFinished = consumeWhenQueryFinished
        executeServiceRequest(Runnable {
            val time = System.currentTimeMillis()
            mBillingClient?.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                PurchasesResponseListener { inAppBillingResult, inAppPurList ->
                    Log.i(
                                LOG_TAG,
                                "Querying purchases elapsed time: " + (System.currentTimeMillis() - time)
                                        + "ms"
                            )
                    val subsSupported = areSubscriptionsSupported()
                    if (subsSupported) {
                        mBillingClient?.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                            PurchasesResponseListener { subsBillingResult, subsPurList ->
                                Log.i(
                                            LOG_TAG,
                                            "Querying purchases and subscriptions elapsed time: " + (System
                                                .currentTimeMillis() - time) + "ms"
                                        )
                                // If there are subscriptions supported, we add subscription
                                // rows as well
                                Log.i(
                                            LOG_TAG,
                                            "Querying subscriptions result code: "
                                                    + subsBillingResult.responseCode
                                        )
                                // Only an OK subscription result is merged; on an error the in-app
                                // list is processed alone.
                                if (subsBillingResult.responseCode == BillingResponseCode.OK) {
                                    inAppPurList.addAll(subsPurList)
                                } else {
                                    Log.e(LOG_TAG, "Got an error response trying to query subscription purchases")
                                }
                                // Finish only after the subscription purchases were merged in
                                CoroutineScope(Dispatchers.IO).launch { onQueryPurchasesFinished(inAppBillingResult, inAppPurList) }
                            })
                    } else if (inAppBillingResult.responseCode == BillingResponseCode.OK) {
                        Log.i(LOG_TAG, "Skipped subscription purchases query since they are not supported")
                    } else {
                        Log.w(
                                    LOG_TAG,
                                    "queryPurchases() got an error response code: " + inAppBillingResult.responseCode
                                )
                    }
                    // Without subscription support, finishing happens here with the in-app result;
                    // the in-app response code is then checked inside onQueryPurchasesFinished.
                    if (!subsSupported) CoroutineScope(Dispatchers.IO).launch {
                        onQueryPurchasesFinished(inAppBillingResult, inAppPurList)
                    }

                })

        })
    }

    /**
     * A destroyed client yields a null response code, which counts as unsupported.
     */
    private fun areSubscriptionsSupported(): Boolean {
        val responseCode = mBillingClient?.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)?.responseCode
        if (responseCode != BillingResponseCode.OK) {
            Log.w(LOG_TAG, "areSubscriptionsSupported() got an error response: $responseCode")
        }
        return responseCode != null && responseCode == BillingResponseCode.OK
    }

    /**
     * Processes owned purchases. It skips any that are not PURCHASED or whose signature fails. A
     * consumable is consumed only during a consume query, and only when it matches
     * mCurrentPurchaseSkuId. An entitlement is acknowledged if needed and recorded. A subscription
     * is acknowledged and its expiry recomputed.
     */
    internal suspend fun onQueryPurchasesFinished(result: BillingResult, purList: List<Purchase>?) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || result.responseCode != BillingResponseCode.OK) {
            Log.w(LOG_TAG, "Billing client was null or result code (" + result.responseCode + ") was bad - quitting")
            return
        }
        Log.d(LOG_TAG, "Query inventory was successful.")

        // Update the purchases inventory with new list of purchases
        var hasSubscription = false
        if (purList != null) {
            for (iap in purList) {
                if (iap.purchaseState != Purchase.PurchaseState.PURCHASED) {
                    Log.w(LOG_TAG, "Purchase with Unusual State : " + iap.purchaseState)
                    continue
                }
                if (!verifyValidSignature(iap.originalJson, iap.signature)) {
                    Log.i(LOG_TAG, "Got a purchase: $iap; but signature is bad. Skipping...")
                    continue
                }
                // The SKU used is the last entry of skus; an empty list leaves "", which matches
                // no list, so the purchase is ignored.
                var skuId: String = ""
                for (sku in iap.skus) {
                    skuId = sku
                }
                if (mOriginalConsumableSkuList.contains(skuId) && mConsumeWhenQueryFinished) {
                    if (mCurrentPurchaseSkuId != null && mCurrentPurchaseSkuId == skuId) {
                        consumeAsync(iap)
                    }
                } else if (mOriginalEntitlementSkuList.contains(skuId)) {
                    // In a debuggable build an entitlement is consumed instead of recorded, so it
                    // can be bought again.
                    if (isApkDebug()) {
                        consumeAsync(iap)
                    } else {
                        if (iap.isAcknowledged == false) {
                            acknowledgeAsync(iap)
                        }
                        ownedEntitlement.add(skuId)

                    }


                } else if (mOriginalSubsSkuList.contains(skuId)) {
                    if (iap.isAcknowledged == false) {
                        acknowledgeAsync(iap)
                    }
                    hasSubscription = true
                    calcSubscriptionExpiryTime(iap, skuId)
                }
            }
        }
        // With no valid subscription, purchase time "0" makes the next calcSubscriptionExpiryTime
        // treat a new subscription as first seen, and expiry "-1" is what checkSubscriptionStatus
        // then reports.
        if (!hasSubscription) {  //没有订阅数据，将订阅的两个key重置
            writeSPValue(SUBS_PURCHASE_TIME_KEY, "0")
            writeSPValue(SUBS_EXPIRY_TIME_KEY, "-1")
        }
        // Consume queries never reach syncIabInfo, and the startup query reaches it only once.
        if (!mConsumeWhenQueryFinished && !mQueryOnStartUpFinished) {
            mQueryOnStartUpFinished = true
            syncIabInfo()
        }
    }

    /**
     * Joins the owned entitlements with "|||", e.g. {a, b} gives "a|||b" (set order), by cutting
     * the trailing three characters, and persists the result. An empty set sends "NoEntitlement"
     * and leaves the stored value untouched. Only new-series builds with a callback receive the
     * 12100 message.
     */
    private fun syncIabInfo() {
        if (!mQueryOnStartUpFinished) {
            return
        }
        var resultStr: String
        if (ownedEntitlement.size > 0) {
            val ownedEntitlementStr = StringBuffer()
            for (str in ownedEntitlement) {
                ownedEntitlementStr.append(str)
                ownedEntitlementStr.append("|||")
            }
            resultStr = ownedEntitlementStr.substring(0, ownedEntitlementStr.length - 3)
            writeSPValue(OWNED_ENTITLEMENT_KEY, resultStr)
        } else {
            resultStr = "NoEntitlement"
        }
        if (fenvabexNewSeries && mIabJniCallback != null) {
            val result = StringBuilder()
            result.append(12100)
            result.append(IabJniParamSeparator)
            result.append(resultStr)
            mIabJniCallback!!.callIabCSharpFunc(result.toString())
            Log.d(LOG_TAG, "Owned Entitlements : $result")
        }
    }

    /**
     * Deduplicates by purchase token; a token stays in the set until its consume response arrives.
     */
    private suspend fun consumeAsync(purchase: Purchase) {
        // This is on a different thread, don't hold a lock on the purchase token
        withContext(Dispatchers.IO) {
            val purchaseToken = purchase.purchaseToken
            if (mTokensToBeConsumed == null) {
                mTokensToBeConsumed = HashSet()
            } else if (mTokensToBeConsumed!!.contains(purchaseToken)) {
                Log.i(LOG_TAG, "Token was already scheduled to be consumed - skipping...")
                return@withContext
            }
            mTokensToBeConsumed?.add(purchaseToken)

            // Creating a runnable from the request to use it inside our connection retry policy below
            executeServiceRequest(Runnable {
                // Consume the purchase async
                val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
                mBillingClient?.consumeAsync(consumeParams, mConsumeResponseListener)
            })
        }
    }

    /**
     * Removes the token whatever the response code, so a consume that failed can be requested
     * again by a later query.
     */
    private val mConsumeResponseListener = object : ConsumeResponseListener {
        override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
            // Handle the result of the consume operation.
            Log.i(LOG_TAG, "Purchase Successfully Consumed : " + purchaseToken)
            if (mTokensToBeConsumed != null) {
                mTokensToBeConsumed!!.remove(purchaseToken)
            }
        }
    }

    /**
     * No deduplication here, unlike consumeAsync; the result is only logged.
     */
    private suspend fun acknowledgeAsync(purchase: Purchase) {
        withContext(Dispatchers.IO) {
            // This is on a different thread, don't hold a lock on the purchase token
            val purchaseToken = purchase.purchaseToken

            // Creating a runnable from the request to use it inside our connection retry policy below
            executeServiceRequest(Runnable {
                // Acknowledge the purchase async
                val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchaseToken).build()
                mBillingClient?.acknowledgePurchase(acknowledgeParams, mAcknowledgePurchaseResponseListener)
            })
        }
    }

    private val mAcknowledgePurchaseResponseListener = object : AcknowledgePurchaseResponseListener {
        override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
            // Acknowledge Result.
            Log.d(LOG_TAG, "Acknowledge Purchase Result : " + billingResult.responseCode)

        }
    }

    /**
     * Works in seconds. When no purchase time is stored, this one is saved and expiry is purchase
     * time plus period; both period values come from the SKU's subscriptionPeriod. Example:
     * purchaseTime 1,700,000,000,000 ms gives 1,700,000,000 s, and with P1M (2,678,400 s) the
     * expiry is 1,702,678,400. The SKU must be in mSubsSkuDetailsMap, otherwise !! throws.
     */
    private fun calcSubscriptionExpiryTime(purchase: Purchase, skuId: String) {
        val purchaseTimeStamp = purchase.purchaseTime / 1000
        val subsPeriod: Long = parseISO8601TimePeriod(mSubsSkuDetailsMap.get(skuId)?.subscriptionPeriod!!)
        val originalSubsPeriod: Long =
            parseISO8601TimePeriod(mSubsSkuDetailsMap.get(skuId)?.subscriptionPeriod!!)
        val spPurchaseTimeStamp = getSPValue(SUBS_PURCHASE_TIME_KEY, "0")!!.toLong()
        val expiryTime: Long
        if (spPurchaseTimeStamp == 0L) {
            writeSPValue(SUBS_PURCHASE_TIME_KEY, purchaseTimeStamp.toString())
            if (originalSubsPeriod <= 0) {
                expiryTime = purchaseTimeStamp + subsPeriod
            } else {
                expiryTime = purchaseTimeStamp + originalSubsPeriod
            }
        } else if (purchaseTimeStamp == spPurchaseTimeStamp && originalSubsPeriod > 0) { //同一订阅，续订
            expiryTime = purchaseTimeStamp + originalSubsPeriod
        } else {
            expiryTime = purchaseTimeStamp + subsPeriod
        }
        writeSPValue(SUBS_EXPIRY_TIME_KEY, expiryTime.toString())
        Log.d(LOG_TAG, "Set Subscription Expiry Time : $expiryTime")
    }

    /**
     * Matches a fixed set of period strings, ignoring case, and counts months generously: P1M is
     * 31 days (2,678,400 s), P3M 92, P6M 183, P1Y 366. Any other value, such as "P2W", returns 0,
     * so the computed expiry equals the purchase time.
     */
    private fun parseISO8601TimePeriod(timePeriod: String): Long {
        val timePeriodSeconds: Long
        if (timePeriod.equals("P3D", true)) {
            timePeriodSeconds = 3 * 24 * 60 * 60
        } else if (timePeriod.equals("P7D", true) || timePeriod.equals("P1W", true)) {
            timePeriodSeconds = 7 * 24 * 60 * 60
        } else if (timePeriod.equals("P1M", true)) {
            timePeriodSeconds = 31 * 24 * 60 * 60
        } else if (timePeriod.equals("P3M", true)) {
            timePeriodSeconds = 92 * 24 * 60 * 60
        } else if (timePeriod.equals("P6M", true)) {
            timePeriodSeconds = 183 * 24 * 60 * 60
        } else if (timePeriod.equals("P1Y", true)) {
            timePeriodSeconds = 366 * 24 * 60 * 60
        } else {
            timePeriodSeconds = 0
            Log.w(LOG_TAG, "The Time Period $timePeriod Is Not In the Known List.")
        }
        return timePeriodSeconds
    }

    /**
     * Both helpers use the private "userdatas" preferences file; apply writes to disk
     * asynchronously, but the in-memory value is visible to getSPValue at once.
     */
    private fun getSPValue(key: String, def: String): String? {
        val sp = mActivity.getSharedPreferences("userdatas", Context.MODE_PRIVATE)
        return sp.getString(key, def)
    }

    private fun writeSPValue(key: String, value: String) {
        val spEditor = mActivity.getSharedPreferences("userdatas", Context.MODE_PRIVATE).edit()
        spEditor.putString(key, value)
        spEditor.apply()
    }

    /**
     * Checks the signature before anything else, then routes by product list. Any SKU in neither
     * the consumable nor the entitlement list is treated as a subscription. After routing it posts
     * the purchase to the report server and to AppsFlyer, with the price taken from
     * targetSkuDetails.
     */
    private suspend fun handlePurchase(purchase: Purchase) {
        // Verify the purchase.
        val orginalJson = purchase.originalJson
        val signature = purchase.signature
        if (!verifyValidSignature(orginalJson, signature)) {
            Log.i(LOG_TAG, "Got a purchase: $purchase; but signature is bad. Skipping...")
            return
        }
        Log.d(LOG_TAG, "Got a verified purchase: $purchase")
        var skuId: String = ""
        for (sku in purchase.skus) {
            skuId = sku
        }


        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (mOriginalConsumableSkuList.contains(skuId)) {  //消耗型商品
                handleConsumablePurchase(purchase, skuId)
            } else if (mOriginalEntitlementSkuList.contains(skuId)) { //非消耗商品，不可重复购买
                handleEntitlementPurchase(purchase, skuId)
            } else { //订阅商品
                handleSubscriptionPurchase(purchase, skuId)
            }


            //google服务上报
            val packageName = purchase.packageName
            // Uses the first SKU, while routing above used the last; they agree for purchases with
            // a single product.
            val productId = purchase.skus[0]
            val purchaseToken = purchase.purchaseToken
            fenvabexGoogleServices(packageName, productId, purchaseToken)


            val productIdReport = purchase.products.get(0)
            val currencyCode = targetSkuDetails?.priceCurrencyCode
            // The price is micros as a float divided by 1,000,000, e.g. 990000 gives "0.99". With
            // targetSkuDetails null, currencyCode is null and price is the string "null".
            val price = targetSkuDetails?.priceAmountMicros?.toFloat()?.div(1000000.0f).toString()
            AppsFlyerReport.reportIap(mActivity, productIdReport, currencyCode, price)
        }

    }

    /**
     * Throws a RuntimeException while the key still contains "CONSTRUCT_YOUR"; an IOException from
     * Security.verifyPurchase counts as an invalid signature.
     */
    private fun verifyValidSignature(signedData: String, signature: String): Boolean {
        // Make sure the public key has been configured
        if (BASE_64_ENCODED_PUBLIC_KEY.contains("CONSTRUCT_YOUR")) {
            throw RuntimeException("Please update your app's public key at: " + "BASE_64_ENCODED_PUBLIC_KEY")
        }

        return try {
            Security.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, signedData, signature)
        } catch (e: IOException) {
            Log.e(LOG_TAG, "Got an exception trying to validate a purchase: $e")
            false
        }
    }

    /**
     * On OK, each purchase is handled in its own IO coroutine. On ITEM_ALREADY_OWNED, a consumable
     * triggers a consuming re-query; anything else shows a dialog and is reported as owned. Every
     * other code shows the failure dialog and reports cancel (100 or "1") or failure (400 or "2").
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        Log.d(
            LOG_TAG,
            "Purchase Result - Code : " + result + ".getResponseCode() | Message:" + result + ".getDebugMessage()"
        )
        when (result.responseCode) {
            // The OK branch relies on the library passing a non-null purchase list.
            BillingResponseCode.OK -> for (purchase in purchases!!) {
                CoroutineScope(Dispatchers.IO).launch {
                    handlePurchase(purchase)
                }
            }
            BillingResponseCode.ITEM_ALREADY_OWNED ->
                if (mOriginalConsumableSkuList.contains(mCurrentPurchaseSkuId)) {
                    queryPurchases(true)
                } else {
                    val title: String = mActivity.getString(R.string.purchase_fail_title)
                    val msg: String = mActivity.getString(R.string.purchase_owned_msg)
                    alert(title, msg)
                    if (fenvabexNewSeries) {
                        sendPurchaseResult(null, 1)
                    } else {
                        // Requires a purchase flow to have been launched, since
                        // mCurrentPurchaseSkuId is dereferenced with !!.
                        onSuccessfulPurchase(mCurrentPurchaseSkuId!!)
                    }


                }
            else -> {
                // Handle any other error codes.
                val title: String = mActivity.getString(R.string.purchase_fail_title)
                val msg: String = mActivity.getString(R.string.purchase_fail_msg)
                alert(title, msg)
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
     * New-series builds send status 0 with the purchase data and leave consuming to
     * finishTransaction; legacy builds notify native code and consume immediately.
     */
    private suspend fun handleConsumablePurchase(purchase: Purchase, skuId: String) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!fenvabexNewSeries) {
                onSuccessfulPurchase(skuId)
                consumeAsync(purchase)
                return
            } else {
                sendPurchaseResult(purchase, 0)
            }
        }
    }

    /**
     * New-series builds do not acknowledge here; the purchase is acknowledged by a later
     * onQueryPurchasesFinished sweep. Legacy builds notify native code and acknowledge.
     */
    private suspend fun handleEntitlementPurchase(purchase: Purchase, skuId: String) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (fenvabexNewSeries) {
                sendPurchaseResult(purchase, 0)
            } else {
                onSuccessfulPurchase(skuId)
                if (!purchase.isAcknowledged) {
                    acknowledgeAsync(purchase)
                }
            }

        }
    }

    /**
     * Expiry is stored before reporting, so checkSubscriptionStatus already sees the new value.
     * New-series builds report status 1, the same status used for an already-owned item.
     */
    private suspend fun handleSubscriptionPurchase(purchase: Purchase, skuId: String) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            calcSubscriptionExpiryTime(purchase, skuId)
            if (fenvabexNewSeries) {
                sendPurchaseResult(purchase, 1)
            } else {
                onSuccessfulPurchase(skuId)
            }
            if (!purchase.isAcknowledged) {
                acknowledgeAsync(purchase)
            }
        }
    }

    /**
     * Legacy success message carrying the purchased SKU id.
     */
    private fun onSuccessfulPurchase(skuId: String) {
        WJUtils.sendMessageToCpp(11, skuId)
    }


    /**
     * Shows a dialog whose single OK button has no listener.
     */
    private fun alert(title: String, content: String) {
        XDialog.Builder(mActivity)
            .setTitle(title)
            .setMessage(content)
            .setPositiveButton(R.string.ok_button_text, null)
            .show()
    }

    /**
     * Only OK replies are processed. The first reply fills the in-app map and either queries
     * subscriptions or finishes; the second fills the subscription map and finishes. Finishing
     * writes the cache and queries purchases without consuming. Any other phase clears both maps
     * and restarts at NOT_STARTED. A non-OK reply changes nothing, so getSkuDetails keeps
     * returning null.
     */
    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
        // Process the result.
        if (billingResult.responseCode == BillingResponseCode.OK) {
            when (mSkuDetailsSyncStatus) {
                SKU_SYNC_NOT_STARTED -> {
                    // Relies on an OK reply carrying a non-null list.
                    for (skuDetail in skuDetailsList!!) {
                        Log.d(LOG_TAG, "InApp Sku Detail : " + skuDetail)
                        mInAppSkuDetailsMap.put(skuDetail.sku, skuDetail)
                    }
                    if (mOriginalSubsSkuList.size > 0) {
                        mSkuDetailsSyncStatus = SKU_SYNC_INAPP_FINISHED
                        CoroutineScope(Dispatchers.IO).launch {
                            querySkuDetailsAsync(BillingClient.SkuType.SUBS, mOriginalSubsSkuList, this@BillingManagerOld)
                        }
                    } else {
                        mSkuDetailsSyncStatus = SKU_SYNC_SUBS_FINISHED
                        writeCacheIabFile()
                        queryPurchases(false)
                    }
                }
                SKU_SYNC_INAPP_FINISHED -> {
                    for (skuDetail in skuDetailsList!!) {
                        Log.d(LOG_TAG, "Subscription Sku Detail : " + skuDetail)
                        mSubsSkuDetailsMap[skuDetail.sku] = skuDetail
                    }
                    mSkuDetailsSyncStatus = SKU_SYNC_SUBS_FINISHED
                    writeCacheIabFile()
                    queryPurchases(false)
                }
                else -> {
                    Log.d(
                        LOG_TAG, "QUERY SKU Detail Failed. Status Code : " + billingResult.responseCode
                                + ". Message : " + billingResult.debugMessage + ". Phase : " + mSkuDetailsSyncStatus
                    )
                    mInAppSkuDetailsMap.clear()
                    mSubsSkuDetailsMap.clear()
                    mSkuDetailsSyncStatus = SKU_SYNC_NOT_STARTED
                }
            }
        }
    }

    /**
     * Public entry point; it returns silently when SKU details are not ready or the SKU is
     * unknown.
     */
    fun purchaseItem(skuId: String) {
        initiatePurchaseFlow(skuId)

    }

    /**
     * productId is ignored. The consuming re-query consumes only the purchase matching
     * mCurrentPurchaseSkuId.
     */
    open fun finishTransaction(productId: String) {
        Log.d(LOG_TAG, "Use finishTransaction to unity")
        queryPurchases(true)
    }

    /**
     * A SKU in the subscription list is bought as SUBS; every other SKU is bought as INAPP.
     */
    private fun initiatePurchaseFlow(skuId: String) {
        initiatePurchaseFlow(
            skuId,
            if (mOriginalSubsSkuList.contains(skuId)) BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP
        )
    }

    private fun initiatePurchaseFlow(skuId: String, @BillingClient.SkuType billingType: String) {
        initiatePurchaseFlow(skuId, null, billingType)
    }

    private fun initiatePurchaseFlow(
        skuId: String, oldSkuId: String?, @BillingClient.SkuType billingType: String

    ) {
        // Kept so that handlePurchase can report the price. A null result returns before
        // mCurrentPurchaseSkuId is changed.
        targetSkuDetails = getSkuDetails(skuId, billingType)
        if (targetSkuDetails == null) {
            Log.e(LOG_TAG, "Unknown SKU $skuId For Purchase.")
            return
        }
        mCurrentPurchaseSkuId = skuId
        val purchaseFlowRequest = Runnable {
            // oldSkuId is only logged; the flow parameters carry no replacement.
            Log.d(LOG_TAG, "Launching in-app purchase flow. Replace old SKU? " + (oldSkuId != null))
            val purchaseParams =
                BillingFlowParams.newBuilder().setSkuDetails(targetSkuDetails!!).build()
            mBillingClient?.launchBillingFlow(mActivity, purchaseParams)
        }
        executeServiceRequest(purchaseFlowRequest)
    }

    /**
     * Returns null until both SKU phases have finished, and also when the SKU is absent from the
     * map for its type.
     */
    private fun getSkuDetails(skuId: String, @BillingClient.SkuType billingType: String): SkuDetails? {
        // Once you've got the sku details, you can use it in the buy flow
        if (mSkuDetailsSyncStatus != SKU_SYNC_SUBS_FINISHED) {
            return null
        }
        if (billingType == BillingClient.SkuType.INAPP && mInAppSkuDetailsMap.containsKey(skuId)) {
            return mInAppSkuDetailsMap[skuId]
        } else if (billingType == BillingClient.SkuType.SUBS && mSubsSkuDetailsMap.containsKey(skuId)) {
            return mSubsSkuDetailsMap[skuId]
        }
        return null
    }

    /**
     * Reports the stored expiry in seconds: "0" if never written, "-1" after a query found no
     * subscription. New-series builds do nothing without a callback.
     */
    fun checkSubscriptionStatus() {
        if (fenvabexNewSeries) {
            if (mIabJniCallback != null) {
                val subsExpiryTime = getSPValue(SUBS_EXPIRY_TIME_KEY, "0")
                val backInfo = StringBuilder()
                backInfo.append(12200)
                backInfo.append(IabJniParamSeparator)
                backInfo.append(subsExpiryTime)
                mIabJniCallback!!.callIabCSharpFunc(backInfo.toString())
            }
        } else {
            WJUtils.sendMessageToCpp(127, 0, getSPValue(SUBS_EXPIRY_TIME_KEY, "0"))
        }
    }

    /**
     * Returns the "|||"-joined list written by syncIabInfo, or "" if none was ever written.
     */
    fun getOwnedEntitlements(): String? {
        return getSPValue(OWNED_ENTITLEMENT_KEY, "")
    }

    /**
     * Clean up the interface to Google Play Billing.
     */
    fun destroy() {
        // The client is ended and cleared only when ready. Once it is null, the mBillingClient?.
        // calls do nothing and onQueryPurchasesFinished returns early.
        Log.d(LOG_TAG, "Destroying the manager.")
        if (mBillingClient?.isReady == true) {
            mBillingClient?.endConnection()
            mBillingClient = null
        }
    }

    fun setIabJniCallback(callback: IabJniCallbackInterface) {
        mIabJniCallback = callback
    }

    /**
     * Status 0 needs a purchase and sends one 12110 message per SKU, with status, SKU, public key,
     * purchase JSON, signature and token. Other statuses send only the code, status and
     * mCurrentPurchaseSkuId, e.g. "12110##@##100##@##gem". Nothing is sent without a callback.
     */
    private fun sendPurchaseResult(purchase: Purchase?, status: Int) {
        if (status == 0 && purchase == null) {
            Log.w(LOG_TAG, "Iab Result is Successful but Purchase is null")
            return
        }
        if (mIabJniCallback == null) {
            Log.w(LOG_TAG, "Unity Callback is not set.")
            return
        }
        if (status == 0) {
            for (purchasedSkuID in purchase?.skus!!) {
                Log.d(LOG_TAG, "CallBack skuId is:$purchasedSkuID")
                val key = BASE_64_ENCODED_PUBLIC_KEY
                val jsonString = purchase.originalJson
                val sign = purchase.signature
                val tradeToken = purchase.purchaseToken
                val innerInfo = StringBuilder().apply {
                    append(12110)
                    append(IabJniParamSeparator)
                    append(status)
                    append(IabJniParamSeparator)
                    append(purchasedSkuID)
                    append(IabJniParamSeparator)
                    append(key)
                    append(IabJniParamSeparator)
                    append(jsonString)
                    append(IabJniParamSeparator)
                    append(sign)
                    append(IabJniParamSeparator)
                    append(tradeToken)
                }
                mIabJniCallback!!.callIabCSharpFunc(innerInfo.toString())
            }
        } else {
            val purchasedSkuID = mCurrentPurchaseSkuId
            val innerInfo = StringBuilder().apply {
                append(12110)
                append(IabJniParamSeparator)
                append(status)
                append(IabJniParamSeparator)
                append(purchasedSkuID)
            }
            mIabJniCallback!!.callIabCSharpFunc(innerInfo.toString())
        }

    }

    /**
     * 检测是否debug模式打包
     */
    private fun isApkDebug(): Boolean {
        // True when the application's FLAG_DEBUGGABLE bit is set; any exception reading the flags
        // counts as not debuggable.
        return try {
            val info = mActivity.applicationInfo
            val flags = info.flags
            flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Google 服务请求验证
     */
    private fun fenvabexGoogleServices(packageName: String, productId: String, purchaseToken: String) {
        // Posts packageName, productId and purchaseToken as a JSON body. The outcome is only
        // logged, and exceptions are caught so that purchase handling continues.
        try {
            val params = JSONObject()
            params.put("packageName", packageName)
            params.put("productId", productId)
            params.put("purchaseToken", purchaseToken)
            var httpRequest = HttpRequest.ClientBuilder().addBodyParams(params.toString()).build()
            HttpUtils.getInstance().post("", "http://iapreport.example/google/submit", httpRequest,
                object : StringCallback() {
                    override fun onFailure(e: Throwable) {
                        Log.e(LOG_TAG, "Google pay submit failure:" + e.message)
                    }

                    override fun onSuccess(response: String?) {
                        Log.d(LOG_TAG, "Google pay submit success:" + response)
                    }
                }
            )
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Google pay submit exception:" + e.message)
        }

    }
}
