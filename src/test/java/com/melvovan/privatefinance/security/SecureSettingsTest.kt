/*
 * Checks that SecureSettings hands a secret from one instance to another through shared
 * preferences without storing the plaintext there. StubAndroidKeyStore is installed to back the
 * key store under Robolectric.
 */
package com.melvovan.privatefinance.security

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubAndroidKeyStore

@RunWith(RobolectricTestRunner::class)
class SecureSettingsTest {
    @Test
    fun aSecretWrittenByOneInstanceIsReadByAnotherAndIsNotStoredInPlainText() {
        StubAndroidKeyStore.install()
        val context = ApplicationProvider.getApplicationContext<Application>()
        SecureSettings(context).put("webdav_password", "s3cret-密码")
        val other = SecureSettings(context)
        assertEquals("s3cret-密码", other.get("webdav_password"))
        // Joins every raw value in the backing preferences file; the plaintext prefix must not
        // appear in any of them.
        val raw = context.getSharedPreferences("secure_settings", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(raw.contains("s3cret"))
        // Writing null removes the secret, so a new instance then reads null.
        other.put("webdav_password", null)
        assertNull(SecureSettings(context).get("webdav_password"))
    }
}
