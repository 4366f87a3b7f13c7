package com.fenvabex.billing

import com.fenvabex.googleiap.billing.Security
import com.fenvabex.utils.MetaDataUtils
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

/** The purchase signature check (SHA1withRSA over the purchase's JSON). */
@RunWith(RobolectricTestRunner::class)
class SecurityTest {

    @Test
    fun onlyTheSignatureOfTheKeysOwnPrivateHalfOverTheSameDataPasses() {
        // A 2048-bit key makes every signature 256 bytes long, so the unsigned 256-byte value
        // below has the right length and must still fail.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)
        val data = """{"productId":"com.fenvabex.coins.small","purchaseToken":"t1","purchaseState":0}"""
        // Same algorithm and bytes the check uses: changing one character of data, as t1 to t2
        // below, must break the match.
        val signature = Signature.getInstance("SHA1withRSA").run {
            initSign(keys.private)
            update(data.toByteArray())
            Base64.getEncoder().encodeToString(sign())
        }
        assertTrue(Security.verifyPurchase(publicKey, data, signature))

        // Changed data, a signature that is no signature, a key that is no key, missing parts.
        assertFalse(Security.verifyPurchase(publicKey, data.replace("t1", "t2"), signature))
        assertFalse(Security.verifyPurchase(publicKey, data, Base64.getEncoder().encodeToString(ByteArray(256))))
        assertFalse(Security.verifyPurchase(publicKey, data, "not base64 !"))
        // A valid Base64 string that does not decode to a public key.
        assertFalse(Security.verifyPurchase("bm90IGEga2V5", data, signature))
        assertFalse(Security.verifyPurchase("", data, signature))
        assertFalse(Security.verifyPurchase(publicKey, data, ""))
        // The app's own key (its private half is kept nowhere) refuses what the test signed.
        assertFalse(Security.verifyPurchase(MetaDataUtils.getStringValue("GOOGLE_IAB_SIGNATURE_BASE64"), data, signature))
    }
}
