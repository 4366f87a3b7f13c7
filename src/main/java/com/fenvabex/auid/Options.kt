/*
 * Holds the immutable on/off switches for the id sources, copied once from a Builder at
 * construction. Every switch defaults to false, so a source is off unless the builder turns it on.
 * AuidManager.setOptions hands it to each provider.
 */
package com.fenvabex.auid

/**
 * @Desc: 初始化参数
 */
class Options private constructor(builder: Builder) {

    // 是否开启IMEI
    val enableIMEI: Boolean = builder.enableIMEI
    // 是否开启OAID
    val enableOAID: Boolean = builder.enableOAID
    // 是否开启GOOGLE ID
    val enableGoogleID: Boolean = builder.enableGoogleID
    // 是否开启GOOGLE SET ID
    val enableGoogleSetID: Boolean = builder.enableGoogleSetID
    // 是否开启android id
    val enableAndroidID: Boolean = builder.enableAndroidID

    /**
     * Setters return the builder for chaining. build snapshots the current values, so later setter
     * calls do not change an Options already built.
     */
    class Builder {
        /**
         * internal lets the private Options constructor read these while code outside the module
         * can only change them through the setters.
         */
        internal var enableIMEI: Boolean = false
        internal var enableOAID: Boolean = false
        internal var enableGoogleID: Boolean = false
        internal var enableGoogleSetID: Boolean = false
        internal var enableAndroidID: Boolean = false

        fun enableIMEI(enable: Boolean): Builder {
            enableIMEI = enable
            return this
        }

        fun enableOAID(enable: Boolean): Builder {
            enableOAID = enable
            return this
        }

        fun enableGoogleID(enable: Boolean): Builder {
            enableGoogleID = enable
            return this
        }

        fun enableGoogleSetID(enable: Boolean): Builder {
            enableGoogleSetID = enable
            return this
        }

        fun enableAndroidID(enable: Boolean): Builder {
            enableAndroidID = enable
            return this
        }

        fun build(): Options {
            return Options(this)
        }
    }
}
