package com.fenvabex.auid.idprovider

import android.content.Context

/**
 * Synchronous lookup shared by all providers; null means no id is available.
 */
interface UniqueIdProvider {
    /**
     * @param context 上下文
     * 通过 context 获取唯一 id
     * @return 唯一 id 字符串
     */
    fun getUniqueId(context: Context): String?
}
