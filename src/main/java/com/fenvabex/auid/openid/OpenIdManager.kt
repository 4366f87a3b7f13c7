/*
 * Resolves an open id for each init call. It first returns the id stored by OpenIdService; failing
 * that, it binds in turn to services answering the fenvabex.android.OPEN_ID action; failing that,
 * it generates and stores an id. matchedServices is the shared queue of remaining candidates,
 * consumed from the front. context and callback are lateinit, so init must run before any binding,
 * and onInitFinish may fire inside init or later on connection.
 */
package com.fenvabex.auid.openid

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ResolveInfo
import android.os.IBinder
import android.os.Parcel
import com.fenvabex.auid.utils.AuidLog

object OpenIdManager {

    private lateinit var matchedServices: MutableList<ResolveInfo>
    private lateinit var context: Context
    private lateinit var callback: OpenIdCallback

    interface OpenIdCallback {
        fun onInitFinish(openId: String)
    }

    fun init(context: Context, callback: OpenIdCallback) {
        this.callback = callback
        this.context = context.applicationContext
        //优先获取已存储的 open id
        OpenIdService.getOpenId(context)?.let {
            if (it.isNotEmpty()) {
                AuidLog.d("Current component stored id is $it")
                callback.onInitFinish(it)
                return
            }
        }
        //未获取到本地存储的 open id，从其他服务中获取 open id
        AuidLog.d("Current component stored id is null, start get id from other service.")
        val intent = Intent("fenvabex.android.OPEN_ID")
        matchedServices = context.packageManager.queryIntentServices(intent, 0)
        if (matchedServices.isNotEmpty()) {
            bindService()
        } else {
            AuidLog.d("No match open id component, generate open id by self.")
            callback.onInitFinish(OpenIdService.storeId(context))
        }
    }

    private fun bindService() {
        // Pops the next candidate. A false bind result moves straight to the next one, and an
        // empty queue falls back to a generated id. Example: with candidates A and B, if A fails
        // to bind then B is bound and its answer arrives in conn.
        val resolveInfo = matchedServices.removeAt(0)
        AuidLog.d("---->${resolveInfo.serviceInfo.packageName}")
        val bound = context.bindService(Intent().apply {
            component = ComponentName(
                resolveInfo.serviceInfo.packageName,
                resolveInfo.serviceInfo.name
            )
        }, conn, Context.BIND_AUTO_CREATE)
        if (!bound) {
            if (matchedServices.isEmpty()) callback.onInitFinish(OpenIdService.storeId(context)) else bindService()
        }
    }

    private val conn: ServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
            AuidLog.d("Component $name disconnected.")
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            AuidLog.d("Component $name connected.")
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            // Uses transaction code 100 with empty data. The reply string is the other service's
            // open id; a null or empty one counts as failure.
            service?.transact(100, data, reply, 0)
            val openId = reply.readString()
            data.recycle()
            reply.recycle()
            if (openId.isNullOrEmpty()) {
                // Unbinds before trying the next candidate, so one connection is held at a time.
                context.unbindService(this)
                if (matchedServices.isEmpty()) {
                    AuidLog.d("Get open id from service failed, no next component, generate open id by self.")
                    OpenIdService.storeId(context).let { id -> context.let { callback.onInitFinish(id) } }
                } else {
                    AuidLog.d("Get open id from service failed, continue.")
                    bindService()
                }
                return
            }
            AuidLog.d("Get open id from service success.$name --> $openId")
            context.unbindService(this)
            //从其它服务中获取 open id，需要储存为当前服务的 open id
            OpenIdService.storeId(context, openId)
            context.let { callback.onInitFinish(openId) }
        }
    }
}
