/*
 * Each test starts the way a new process would. freshProcess resets the manager's static lists,
 * maps and flags, a new RSA public key goes into the app's meta-data, and the game activity is set
 * up and idled. Purchases are built as JSON and signed with SHA1withRSA using the test's private
 * key, so they pass the app's check against that public key. Outcomes are read from
 * Cocos2dxEngine.received(), which start clears. awaitEngine polls it, because purchase handling
 * runs off the main thread.
 */
package com.fenvabex.billing

import android.os.Looper
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.fenvabex.AppActivity
import com.fenvabex.googleiap.R
import com.fenvabex.googleiap.billing.BillingManager
import com.fenvabex.googleiap.billing.BillingManagerOld
import org.cocos2dx.lib.Cocos2dxEngine
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import kotlinx.coroutines.runBlocking
import wj.utils.WJUtils
import java.io.File
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

/**
 * Billing as the program joins it here: the Play Store is absent, so GoogleMaxModule works with
 * BillingManagerOld, the purchase listener AppActivity.getIabHelper() hands out. The test plays the
 * store's part: it answers the product query and delivers purchases it signed with its own key,
 * which it puts in the app's meta-data in place of the manifest's.
 */
@RunWith(RobolectricTestRunner::class)
class BillingTest {

    /**
     * The lists are compared with equals against what the product file gives, so both order and
     * contents must match.
     */
    private val consumables = listOf("com.fenvabex.coins.small", "com.fenvabex.coins.medium", "com.fenvabex.coins.large")
    private val entitlements = listOf("com.fenvabex.removeads", "com.fenvabex.unlock.all")
    private val subscriptions = listOf("com.fenvabex.vip.weekly", "com.fenvabex.vip.monthly", "com.fenvabex.vip.yearly")

    private lateinit var keys: KeyPair
    private lateinit var game: ActivityController<AppActivity>
    private lateinit var activity: AppActivity
    private lateinit var manager: BillingManagerOld

    @Before
    fun start() {
        // This must run before setup, or the manager created there would see lists and flags left
        // by an earlier test.
        freshProcess()
        // Each test gets a 2048-bit pair. The public key's encoded X.509 form, as Base64 text,
        // goes in before the activity is built, so setup reads this key.
        keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putString("GOOGLE_IAB_SIGNATURE_BASE64", Base64.getEncoder().encodeToString(keys.public.encoded))
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        game = Robolectric.buildActivity(AppActivity::class.java).setup()
        activity = game.get()
        shadowOf(Looper.getMainLooper()).idle()
        manager = activity.iabHelper as BillingManagerOld
        // Cleared after setup, so only the messages each test causes are checked.
        Cocos2dxEngine.clear()
    }

    @Test
    fun productFileIsReadIntoConsumablesEntitlementsAndSubscriptions() {
        // querySkuDetailsOnStart is a suspend call, hence runBlocking; reading the product file
        // alone fills the three static lists.
        runBlocking { manager.querySkuDetailsOnStart() }
        assertEquals(consumables, companion<List<String>>("mOriginalConsumableSkuList"))
        assertEquals(entitlements, companion<List<String>>("mOriginalEntitlementSkuList"))
        assertEquals(subscriptions, companion<List<String>>("mOriginalSubsSkuList"))
    }

    @Test
    fun signedConsumablePurchaseReachesTheEngineAfterProductSync() {
        syncProducts()
        // After the details arrive, the cache holds each id and the price, formatted price and
        // currency from sku() as plist strings.
        val cache = File(activity.getExternalFilesDir(null), "store/productInfo.plist").readText()
        (consumables + entitlements + subscriptions).forEach { assertTrue(it, cache.contains("<string>$it</string>")) }
        assertTrue(cache.contains("<string>0.99</string>") && cache.contains("<string>$0.99</string>") && cache.contains("<string>USD</string>"))

        // The engine asks to buy; with no store nothing is bought and nothing comes back.
        WJUtils.receiveCppMessage(11, 0, "com.fenvabex.coins.small")
        shadowOf(Looper.getMainLooper()).idle()
        // The buy request alone produces neither 11 nor 129, because no store is there to answer.
        assertEquals(emptyList<Cocos2dxEngine.Message>(), Cocos2dxEngine.received().filter { it.type == 11 || it.type == 129 })

        (activity.iabHelper as PurchasesUpdatedListener).onPurchasesUpdated(result(BillingResponseCode.OK),
            listOf(signedPurchase("com.fenvabex.coins.small", 1_700_000_000_000)))
        assertEquals("com.fenvabex.coins.small", awaitEngine(11).text)
    }

    /** Where the store supports product details GoogleMaxModule takes BillingManager instead: same route. */
    @Test
    fun productDetailsManagerSendsTheConsumableAndSchedulesItsConsumption() {
        val current = BillingManager(activity)
        // The same setup for BillingManager: its own product query runs before the purchase.
        runBlocking { current.queryProductDetailsOnStart() }
        val purchase = signedPurchase("com.fenvabex.coins.medium", 1_700_000_000_000)
        current.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(purchase))
        assertEquals("com.fenvabex.coins.medium", awaitEngine(11).text)
        // takeIf turns a missing set or a false contains into null, so await keeps polling until
        // the token is queued.
        await("the consume request") { BillingManager.mTokensToBeConsumed?.contains(purchase.purchaseToken)?.takeIf { it } }
    }

    /** The module outlives its activity: a game activity created again gets a manager bound to it. */
    @Test
    fun aGameActivityCreatedAgainGetsAManagerOfItsOwn() {
        // The first activity is destroyed, so the manager from start is bound to an activity that
        // no longer exists.
        game.destroy()
        val again = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        assertTrue(again.iabHelper !== manager)
        // mActivity is read by reflection and must be the new activity itself.
        assertTrue(ReflectionHelpers.getField<Any>(again.iabHelper, "mActivity") === again)
    }

    @Test
    fun cancelSends129OneAndAnyOtherFailure129Two() {
        // Neither call carries purchases, so only 129 is sent: text 1 for the cancel and text 2
        // for the other failure, both with tag 0.
        manager.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        manager.onPurchasesUpdated(result(BillingResponseCode.SERVICE_UNAVAILABLE), null)
        assertEquals(listOf("0 1", "0 2"), Cocos2dxEngine.received().filter { it.type == 129 }.map { "${it.tag} ${it.text}" })
        // The dialog checked is the latest one, and its title and message must be the
        // purchase-failure strings.
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(activity.getString(R.string.purchase_fail_title) to activity.getString(R.string.purchase_fail_msg), dialog.title to dialog.message)
    }

    @Test
    fun subscriptionExpiryIsPurchaseSecondsPlusPeriod() {
        // Before any purchase query, 128 answers 127 with "0"; a query without subscription stores -1.
        WJUtils.receiveCppMessage(128, 0, "x")
        syncProducts()
        // An empty list as the purchase query's answer marks the query done with no subscription.
        runBlocking { manager.onQueryPurchasesFinished(result(BillingResponseCode.OK), emptyList()) }
        WJUtils.receiveCppMessage(128, 0, "x")
        assertEquals(listOf("0", "-1"), Cocos2dxEngine.received().filter { it.type == 127 }.map { it.text })
        Cocos2dxEngine.clear()

        // A monthly subscription bought at 1700000000.5 s runs 31 days (2678400 s).
        manager.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(signedPurchase("com.fenvabex.vip.monthly", 1_700_000_000_500)))
        assertEquals("com.fenvabex.vip.monthly", awaitEngine(11).text)
        WJUtils.receiveCppMessage(128, 0, "x")
        // 1700000000500 ms in whole seconds is 1700000000, and adding 2678400 gives 1702678400.
        assertEquals("1702678400", awaitEngine(127).text)
    }

    /** What the store's answers to the start-up product query do: the product file, then the details. */
    private fun syncProducts() {
        runBlocking { manager.querySkuDetailsOnStart() }
        // The store's two answers come in turn, in-app items and then subscriptions, each priced
        // $0.99 as 990000 micros in USD.
        manager.onSkuDetailsResponse(result(BillingResponseCode.OK), (consumables + entitlements).map { sku(it, "inapp", null) }.toMutableList())
        // zip pairs P1W, P1M and P1Y with weekly, monthly and yearly in list order.
        manager.onSkuDetailsResponse(result(BillingResponseCode.OK),
            subscriptions.zip(listOf("P1W", "P1M", "P1Y")).map { (id, period) -> sku(id, "subs", period) }.toMutableList())
    }

    private fun sku(id: String, type: String, period: String?) = SkuDetails(JSONObject().put("productId", id).put("type", type)
        .put("price", "$0.99").put("price_amount_micros", 990000).put("price_currency_code", "USD")
        .apply { if (period != null) put("subscriptionPeriod", period) }.toString())

    private fun signedPurchase(id: String, timeMillis: Long): Purchase {
        // Both the token and the time differ per id and time, so two purchases never share a
        // token; purchaseState is 0 and acknowledged is false.
        val json = """{"orderId":"GPA.1","packageName":"com.fenvabex","productId":"$id","purchaseTime":$timeMillis,""" +
            """"purchaseState":0,"purchaseToken":"token-$id-$timeMillis","acknowledged":false}"""
        // The signature covers exactly the bytes of this JSON, and the Purchase is given that same
        // string, so the check is made on identical text.
        val signer = Signature.getInstance("SHA1withRSA")
        signer.initSign(keys.private)
        signer.update(json.toByteArray())
        return Purchase(json, Base64.getEncoder().encodeToString(signer.sign()))
    }

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    /** Purchases are handled off the main thread: the engine's message of that type, waited for. */
    private fun awaitEngine(type: Int) = await("the engine's $type") { Cocos2dxEngine.received().firstOrNull { it.type == type } }

    /**
     * Polls for up to 20 s of wall time, idling the main looper between tries; when time runs out,
     * the message lists everything the engine got.
     */
    private fun <T : Any> await(what: String, found: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            found()?.let { return it }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        fail("no $what; the engine got ${Cocos2dxEngine.received()}")
        // fail throws, so this line is only there for the Kotlin return type.
        throw AssertionError()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> companion(name: String): T = ReflectionHelpers.getStaticField<Any>(BillingManagerOld::class.java, name) as T

    /** The manager keeps its state in statics, which outlive a test in this JVM: as a new process has them. */
    private fun freshProcess() {
        // The collections are cleared in place, so the static fields keep the same objects and
        // only lose their contents.
        listOf("mOriginalConsumableSkuList", "mOriginalEntitlementSkuList", "mOriginalSubsSkuList", "ownedEntitlement")
            .forEach { companion<MutableCollection<*>>(it).clear() }
        listOf("mInAppSkuDetailsMap", "mSubsSkuDetailsMap").forEach { companion<MutableMap<*, *>>(it).clear() }
        // The sync status, the start-up query flag and the current purchase id are set back to the
        // values a new process starts with.
        ReflectionHelpers.setStaticField(BillingManagerOld::class.java, "mSkuDetailsSyncStatus", 0)
        ReflectionHelpers.setStaticField(BillingManagerOld::class.java, "mQueryOnStartUpFinished", false)
        ReflectionHelpers.setStaticField(BillingManagerOld::class.java, "mCurrentPurchaseSkuId", null)
    }
}
