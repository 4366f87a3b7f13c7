package com.fenvabex.googleiap.billing

import android.text.TextUtils
import android.util.Base64
import android.util.Log
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks that a purchase's data was signed by the key of the app's Play Console entry
 * (RSA, SHA1withRSA, X.509 public key and signature in Base64).
 */
object Security {
    private const val TAG = "IABUtil/Security"
    private const val KEY_FACTORY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    /**
     * True only when [signature] is a valid signature of [signedData] under [base64PublicKey];
     * false on missing data, a key or signature that does not decode, or a signature that does not match.
     */
    @JvmStatic
    fun verifyPurchase(base64PublicKey: String?, signedData: String?, signature: String?): Boolean {
        // Any of the three null or empty ends here, so the `!!` casts below cannot throw.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.")
            return false
        }
        // Base64.decode throws IllegalArgumentException on bad Base64. KeyFactory and Signature
        // throw GeneralSecurityException subtypes, such as InvalidKeySpecException for a key that
        // is not X.509.
        return try {
            verify(generatePublicKey(base64PublicKey!!), signedData!!, signature!!)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "Base64 decoding failed: $e")
            false
        } catch (e: GeneralSecurityException) {
            Log.w(TAG, "Signature verification failed: $e")
            false
        }
    }

    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
        return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(X509EncodedKeySpec(decodedKey))
    }

    private fun verify(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        val signatureBytes = Base64.decode(signature, Base64.DEFAULT)
        val sig = Signature.getInstance(SIGNATURE_ALGORITHM)
        sig.initVerify(publicKey)
        // Kotlin's toByteArray() encodes as UTF-8. These bytes must be exactly the bytes that were
        // signed.
        sig.update(signedData.toByteArray())
        if (!sig.verify(signatureBytes)) {
            Log.w(TAG, "Signature verification failed.")
            return false
        }
        return true
    }
}
