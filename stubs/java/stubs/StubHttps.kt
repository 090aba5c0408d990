/*
 * STAND-IN support: the HTTPS listener shared by the stand-in servers in stubs/, on 127.0.0.1 with
 * the certificate that stubs/tls.sh made (trusted by the JVM that runs the app).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubHttps {
    val tlsDir = File(System.getProperty("stub.tls.dir") ?: "target/stub-tls")

    fun start(port: Int, handler: (HttpExchange) -> Unit): HttpsServer {
        val store = KeyStore.getInstance("PKCS12").apply { File(tlsDir, "server.p12").inputStream().use { load(it, PASSWORD) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASSWORD) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        return HttpsServer.create(InetSocketAddress("127.0.0.1", port), 16).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                try { handler(exchange) } catch (error: Exception) { reply(exchange, 500, "{\"error\":\"${error.javaClass.simpleName}\"}") }
                finally { exchange.close() }
            }
            start()
        }
    }

    fun reply(exchange: HttpExchange, code: Int, body: String, type: String = "application/json") {
        val bytes = body.toByteArray()
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    private val PASSWORD = "changeit".toCharArray()
}
