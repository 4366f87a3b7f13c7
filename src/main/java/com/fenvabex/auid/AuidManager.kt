/*
 * Resolves a single device identifier by trying id sources in a fixed fallback chain, then stores
 * the result and notifies the registered callbacks. Calls must come in order: setContext and
 * setOptions must both run before initUniqueId, because the handler reads the lateinit context and
 * providers and would throw UninitializedPropertyAccessException otherwise. initUniqueId posts the
 * first code to a main-looper handler. Each handleMessage step asks one provider and, on failure,
 * posts the next code. The first three steps answer through a callback with a result code, and the
 * last three return null on failure. Success goes through auidInitFinish, and release drops
 * callbacks and pending steps.
 */
package com.fenvabex.auid

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message

import com.fenvabex.auid.bean.AuidInfo
import com.fenvabex.auid.bean.AuidType
import com.fenvabex.auid.idprovider.AndroidIdProvider
import com.fenvabex.auid.idprovider.GoogleAdIdProvider
import com.fenvabex.auid.idprovider.GoogleAppSetIdProvider
import com.fenvabex.auid.idprovider.ImeiIdProvider
import com.fenvabex.auid.idprovider.OaidProvider
import com.fenvabex.auid.idprovider.PseudoIdProvider
import com.fenvabex.auid.idprovider.ThirdPlatformIdProvider
import com.fenvabex.auid.idprovider.UniqueIdProvider
import com.fenvabex.auid.utils.AuidLog

/**
 * @Desc: 初始化
 */

object AuidManager {

    // 处理消息的码
    private const val WHAT_ID_FAILED = 1000
    /**
     * The codes form the lookup order: OAID, Google ad id, Google app set id, IMEI, Android id,
     * then the pseudo id. Each failure posts the next code; the pseudo id's posts WHAT_ID_FAILED.
     */
    private const val WHAT_OAID = 1001
    private const val WHAT_GOOGLE_AD_ID = 1002
    private const val WHAT_GOOGLE_APP_SET_ID = 1003
    private const val WHAT_IMEI = 1004
    private const val WHAT_ANDROID_ID = 1005
    @Deprecated("Open Id 被弃用")
    private const val WHAT_OPEN_ID = 1006
    private const val WHAT_PSEUDO_ID = 1007

    // 响应码
    private const val CODE_SUCCESS = 200

    // context
    private lateinit var context: Context

    /**
     * Starts with the UNKNOWN type, so isUniqueIdInitialized is false and getUniqueIdInfo returns
     * this placeholder until some provider succeeds.
     */
    private var auidInfo = AuidInfo("", AuidType.UNKNOWN)

    // auid初始化完成回调集
    private val callbackSet: MutableSet<Callback> = LinkedHashSet()

    // auid provider
    private lateinit var imeiIdProvider: ImeiIdProvider
    private lateinit var oaidProvider: OaidProvider
    private lateinit var androidIdProvider: AndroidIdProvider
    private lateinit var googleAppSetIdProvider: GoogleAppSetIdProvider
    private lateinit var googleAdIdProvider: GoogleAdIdProvider
    private lateinit var pseudoIdProvider: PseudoIdProvider

    /**
     * 初始化完成，通知外部
     */
    private fun auidInitFinish(info: AuidInfo) {
        // Stored before the callbacks run, so a callback that reads getUniqueIdInfo sees the new
        // value.
        auidInfo = info
        AuidLog.d("Unique id found: ${info.type} ${info.id}")

        // 回调给各个调用该callback的类
        for (callback in callbackSet) {
            callback.onIdFinish(auidInfo)
        }
    }

    /**
     * 设置ApplicationContext
     */
    fun setContext(context: Context): AuidManager {
        // Keeps the application context, so an Activity passed in is not held by this singleton.
        this.context = context.applicationContext
        return this
    }

    /**
     * 初始化需要启动的uniqueId列表
     */
    fun setOptions(opt: Options): AuidManager {
        // Each call replaces every provider with a fresh instance built from opt. The pseudo id
        // provider is built without the options.
        oaidProvider = OaidProvider(opt)
        googleAdIdProvider = GoogleAdIdProvider(opt)
        googleAppSetIdProvider = GoogleAppSetIdProvider(opt)
        imeiIdProvider = ImeiIdProvider(opt)
        androidIdProvider = AndroidIdProvider(opt)
        pseudoIdProvider = PseudoIdProvider()
        return this
    }

    /**
     * Returns this for chaining, e.g.
     * AuidManager.setContext(ctx).setOptions(opt).setCallback(cb).initUniqueId().
     */
    fun setCallback(callback: Callback): AuidManager {
        if (!callbackSet.contains(callback)) {
            callbackSet.add(callback)
        }
        return this
    }

    /**
     * 执行初始化
     */
    fun initUniqueId() {
        // Posting, instead of handling the message directly, starts the chain on the main looper's
        // next turn even when the caller is on another thread.
        val msg = Message()
        msg.what = WHAT_OAID
        idHandler.sendMessage(msg)
    }

    /**
     * 获取UniqueId
     */
    fun getUniqueIdInfo(): AuidInfo {
        return auidInfo
    }

    /**
     * 是否有有效的Id
     */
    fun isUniqueIdInitialized(): Boolean = auidInfo.type != AuidType.UNKNOWN

    /**
     * 添加Id组acquire完毕的回调
     * 废弃
     */
    @Deprecated("弃用")
    fun addIdInitFinishCallback(callback: Callback) {
        if (!callbackSet.contains(callback)) {
            callbackSet.add(callback)
        }
    }

    /**
     * 用完必须调用释放
     */
    fun release() {
        callbackSet.clear()
        // A null token removes every pending message of this handler, which stops a chain between
        // steps. A provider callback already in flight can still post the next code after this.
        // auidInfo keeps its last value.
        idHandler.removeCallbacksAndMessages(null)
    }

    /**
     * 初始化UniqueId的顺序处理器
     */
    private val idHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // Asynchronous step: only a code equal to CODE_SUCCESS (200) ends the chain with
                // this id. Any other code, e.g. 500, moves on to the Google ad id.
                WHAT_OAID -> oaidProvider.getUniqueId(context, object : ThirdPlatformIdProvider.Callback {
                    override fun onIdFinish(code: Int, uniqueId: String?) {
                        if (code == CODE_SUCCESS) {
                            auidInitFinish(AuidInfo(uniqueId!!, AuidType.OAID))
                        } else {
                            // Queued as a new message rather than called inline, so the next
                            // provider starts from the handler queue on the main thread.
                            val msg = Message()
                            msg.what = WHAT_GOOGLE_AD_ID
                            sendMessage(msg)
                        }
                    }
                })
                WHAT_GOOGLE_AD_ID -> googleAdIdProvider.getUniqueId(context, object : ThirdPlatformIdProvider.Callback {
                    override fun onIdFinish(code: Int, uniqueId: String?) {
                        if (code == CODE_SUCCESS) {
                            auidInitFinish(AuidInfo(uniqueId!!, AuidType.GOOGLE_AD_ID))
                        } else {
                            val msg = Message()
                            msg.what = WHAT_GOOGLE_APP_SET_ID
                            sendMessage(msg)
                        }
                    }
                })
                WHAT_GOOGLE_APP_SET_ID -> googleAppSetIdProvider.getUniqueId(context, object : ThirdPlatformIdProvider.Callback {
                    override fun onIdFinish(code: Int, uniqueId: String?) {
                        if (code == CODE_SUCCESS) {
                            auidInitFinish(AuidInfo(uniqueId!!, AuidType.GOOGLE_APP_SET_ID))
                        } else {
                            val msg = Message()
                            msg.what = WHAT_IMEI
                            sendMessage(msg)
                        }
                    }
                })
                WHAT_IMEI -> {
                    // Null means no IMEI. Any non-null value, even an empty string, ends the chain
                    // as type IMEI.
                    val uniqueId = imeiIdProvider.getUniqueId(context)
                    if (uniqueId == null) {
                        val msg = Message()
                        msg.what = WHAT_ANDROID_ID
                        sendMessage(msg)
                    } else {
                        auidInitFinish(AuidInfo(uniqueId, AuidType.IMEI))
                    }
                    
                }
                WHAT_ANDROID_ID -> {
                    // Same rule as the IMEI step: null falls through to the pseudo id, and
                    // anything else is accepted.
                    val uniqueId = androidIdProvider.getUniqueId(context)
                    if (uniqueId == null) {
                        val msg = Message()
                        msg.what = WHAT_PSEUDO_ID
                        sendMessage(msg)
                    } else {
                        auidInitFinish(AuidInfo(uniqueId, AuidType.ANDROID_ID))
                    }

                }
                WHAT_PSEUDO_ID -> {
                    val uniqueId = pseudoIdProvider.getUniqueId(context)
                    // Failing here ends the chain. WHAT_ID_FAILED only logs, auidInfo stays
                    // UNKNOWN, and no callback is told.
                    if (uniqueId == null) sendEmptyMessage(WHAT_ID_FAILED)
                    else auidInitFinish(AuidInfo(uniqueId, AuidType.PSEUDO_ID))
                }
                WHAT_ID_FAILED -> {
                    AuidLog.e("Init unique id failed.")
                }
            }
        }
    }

    /**
     * 根据类型，获取对应的Provider的实例对象
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : UniqueIdProvider> getIdProvider(type: AuidType): T {
        // Returns the instance built in setOptions, so calling this first throws
        // UninitializedPropertyAccessException. UNKNOWN and any other unlisted type throw
        // IllegalArgumentException. The cast is unchecked: asking for ImeiIdProvider with
        // AuidType.OAID fails with ClassCastException where the caller uses the result.
        return when (type) {
            AuidType.IMEI -> imeiIdProvider
            AuidType.ANDROID_ID -> androidIdProvider
            AuidType.OAID -> oaidProvider
            AuidType.GOOGLE_AD_ID -> googleAdIdProvider
            AuidType.GOOGLE_APP_SET_ID -> googleAppSetIdProvider
            AuidType.PSEUDO_ID -> pseudoIdProvider
            else -> throw IllegalArgumentException("非法参数类型 ${type.name}")
        } as T
    }

    /**
     * 对外暴露回调
     */
    interface Callback {
        /**
         * 在任意类型UniqueId获取成功时回调此方法。
         */
        fun onIdFinish(idInfo: AuidInfo)
    }

}
