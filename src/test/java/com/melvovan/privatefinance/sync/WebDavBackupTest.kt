/*
 * Runs WebDavBackup against a node WebDAV server. The server is started for each test instance on
 * a free local port and serves a temp directory with fixed credentials and the TLS files from the
 * stub.tls.dir property. Settings live in a HashMap that backup() reads for the URL, user and
 * password, and a WebDavClient is built only when a URL is set. The tests cover upload and restore
 * into a fresh ledger, refusal of wrong credentials, and which addresses WebDavSafety allows.
 */
package com.melvovan.privatefinance.sync

import com.melvovan.privatefinance.ledger.JsonlEventLog
import com.melvovan.privatefinance.ledger.LedgerBook
import com.melvovan.privatefinance.ledger.LedgerError
import com.melvovan.privatefinance.ledger.LedgerIntake
import com.melvovan.privatefinance.ledger.defaultSourceAccountId
import com.melvovan.privatefinance.quick.QuickDraft
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class WebDavBackupTest {
    private val nasDir = Files.createTempDirectory("nas").toFile()
    /**
     * Binds port 0 to get a free port and closes the socket at once, so the server process can
     * take that port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val nas = ProcessBuilder("node", "stubs/webdav/server.js", nasDir.path, port.toString(), "nas", "secret", System.getProperty("stub.tls.dir"))
        .redirectErrorStream(true).start().also { it.inputStream.bufferedReader().readLine() }
    private val settings = HashMap<String, String>()

    @After
    fun stop() { nas.destroy() }

    private fun backup(root: File) = WebDavBackup(root, settings::get, { k, v -> settings[k] = v }) {
        // A blank or missing URL gives no client, which is the unconfigured state that status()
        // reports. A missing password becomes an empty string.
        settings[WebDavBackup.URL]?.takeIf { it.isNotBlank() }?.let { WebDavClient(it, settings.getValue(WebDavBackup.USER), settings[WebDavBackup.PASSWORD].orEmpty()) }
    }

    /**
     * Rebuilding from the JSONL log under root makes the book match whatever is already on disk
     * there.
     */
    private fun book(root: File) = LedgerBook("device", JsonlEventLog(root)).apply { rebuildFromLog() }

    @Test
    fun theLedgerIsUploadedToTheNasAndRestoredIntoAFreshInstall() {
        val root = Files.createTempDirectory("phone").toFile()
        val book = book(root)
        assertFalse(backup(root).status(book).configured)
        settings += mapOf(WebDavBackup.URL to "https://127.0.0.1:$port", WebDavBackup.USER to "nas", WebDavBackup.PASSWORD to "secret")
        LedgerIntake.postManual(book, QuickDraft("2026-12-16T04:00:00Z", "expense", "32.50", "CNY", "食堂", "餐饮"), book.defaultSourceAccountId("expense", "CNY"))
        // A posted entry that has not been uploaded raises the warning. After upload nothing is
        // pending, and a .jsonl file exists in the server's events directory.
        assertTrue(backup(root).status(book).warning)
        backup(root).upload(book)
        assertEquals(0L, backup(root).status(book).pendingUpload)
        assertTrue(File(nasDir, "events").list()!!.any { it.endsWith(".jsonl") })

        val freshRoot = Files.createTempDirectory("fresh").toFile()
        val fresh = book(freshRoot)
        backup(freshRoot).restore(fresh)
        assertEquals(book.activeEntries(), fresh.activeEntries())

        LedgerIntake.postManual(fresh, QuickDraft("2026-12-16T05:00:00Z", "expense", "3", "CNY", "便利店"), fresh.defaultSourceAccountId("expense", "CNY"))
        // Once the fresh book has an entry of its own, restoring over it throws LedgerError.
        assertThrows(LedgerError::class.java) { backup(freshRoot).restore(fresh) }
    }

    @Test
    fun wrongCredentialsAreRefusedByTheNas() {
        settings += mapOf(WebDavBackup.URL to "https://127.0.0.1:$port", WebDavBackup.USER to "nas", WebDavBackup.PASSWORD to "wrong")
        val root = Files.createTempDirectory("phone").toFile()
        assertThrows(java.io.IOException::class.java) { backup(root).upload(book(root)) }
    }

    @Test
    fun onlyLocalHttpsAddressesAreAllowed() {
        // Allowed: private IPv4 ranges, loopback, an fd00 IPv6 address, localhost and a .local
        // host, all over https. Refused: plain http, public hosts, 172.32 just past the private
        // range, an octet above 255, a .local label nested under another domain, other schemes and
        // text that is not a URL.
        listOf("https://192.168.1.20:5006/dav", "https://nas.local/webdav", "https://127.0.0.1:5006", "https://10.0.0.2", "https://172.20.1.1", "https://[fd00::1]/", "https://localhost")
            .forEach(WebDavSafety::requireAllowed)
        listOf("http://192.168.1.20/dav", "https://example.com/dav", "https://8.8.8.8", "https://172.32.0.1", "https://192.168.1.300", "https://nas.local.example.com", "ftp://nas.local", "not a url")
            .forEach { url -> assertThrows(url, IllegalArgumentException::class.java) { WebDavSafety.requireAllowed(url) } }
    }
}
