package com.melvovan.privatefinance.sync

import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.net.URLDecoder

/**
 * A small WebDAV client for the NAS backup: paths are relative to [baseUrl] and every request
 * carries HTTP Basic credentials.
 */
class WebDavClient(
    private val baseUrl: String,
    private val user: String,
    private val password: String,
    private val http: OkHttpClient = OkHttpClient.Builder().followRedirects(false).build(),
) {
    /** Creates the collection; one that already exists (405) is fine. */
    fun mkcol(path: String) {
        call("MKCOL", path, null).use { if (!it.isSuccessful && it.code != 405) fail(it) }
    }

    /** Uploads [bytes] unless the server already holds exactly these bytes at [path]. */
    fun putIfUnchanged(path: String, bytes: ByteArray) {
        if (get(path)?.contentEquals(bytes) == true) return
        call("PUT", path, bytes).use { if (!it.isSuccessful) fail(it) }
    }

    /** The bare names of the children of a collection (PROPFIND, Depth 1). */
    fun list(path: String): List<String> = call("PROPFIND", path, PROPFIND_BODY.toByteArray(), depth = true).use { response ->
        if (!response.isSuccessful) fail(response)
        val self = pathOf(url(path))
        HREF.findAll(response.body?.string().orEmpty())
            .map { pathOf(it.groupValues[1].trim()) }
            .filter { it.isNotEmpty() && it != self }
            .map { it.substringAfterLast('/') }
            .toList()
    }

    /** The file's bytes, or null when the server has none (404). */
    fun get(path: String): ByteArray? = call("GET", path, null).use { response ->
        if (response.code == 404) return null
        if (!response.isSuccessful) fail(response)
        response.body?.bytes()
    }

    /** The decoded path of an href or URL, without a trailing slash. */
    private fun pathOf(href: String): String =
        URLDecoder.decode(if ("://" in href) "/" + href.substringAfter("://").substringAfter('/', "") else href, "UTF-8").trimEnd('/')

    private fun url(path: String) = baseUrl.trimEnd('/') + "/" + path.trimStart('/')

    private fun call(method: String, path: String, body: ByteArray?, depth: Boolean = false): Response {
        val request = Request.Builder()
            .url(url(path))
            .header("Authorization", Credentials.basic(user, password))
            .method(method, body?.toRequestBody())
            .apply { if (depth) header("Depth", "1") }
            .build()
        return http.newCall(request).execute()
    }

    private fun fail(response: Response): Nothing = throw IOException("WebDAV ${response.code}")

    private companion object {
        val HREF = Regex("<(?:[A-Za-z]+:)?href>([^<]*)</(?:[A-Za-z]+:)?href>")
        const val PROPFIND_BODY = "<?xml version=\"1.0\"?><propfind xmlns=\"DAV:\"><prop><resourcetype/></prop></propfind>"
    }
}
