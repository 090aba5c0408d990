/*
 * STAND-IN for a remote recognition model server speaking the app's standard protocol
 * (private-finance-recognition/1), over HTTPS on 127.0.0.1 with the certificate from stubs/tls.sh.
 * It answers from what it is sent: GET /v1/capabilities, POST /v1/interpret/text (amount,
 * currency, direction, counterparty and success read from the text, each with evidence quoting the
 * text exactly; a scene evidence when the text is no payment) and POST /v1/interpret/classify (one
 * of allowed_categories chosen from the text). Requests need the Bearer token it was made with.
 */
package stubs

import com.melvovan.privatefinance.recognition.android.certificateIdentity
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.KeyStore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class ModelServerStub(private val token: String, port: Int = 0) : AutoCloseable {
    private val server = StubHttps.start(port, ::handle)
    val url: String get() = "https://127.0.0.1:${server.address.port}"

    /** What the app pins: the identity of this server's certificate key. */
    val identity: String = KeyStore.getInstance("PKCS12").run {
        File(StubHttps.tlsDir, "server.p12").inputStream().use { load(it, "changeit".toCharArray()) }
        certificateIdentity(getCertificate("stub").publicKey.encoded)
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val reply = { code: Int, body: JsonObject -> StubHttps.reply(exchange, code, body.toString()) }
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") return reply(401, buildJsonObject {})
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "GET" && path == "/v1/capabilities") return reply(200, buildJsonObject {
            put("protocol_version", "private-finance-recognition/1")
            put("server_identity", identity)
            put("modalities", buildJsonArray { add(kotlinx.serialization.json.JsonPrimitive("Text")) })
            put("max_input_bytes", 1_048_576)
            put("max_response_bytes", 262_144)
            put("retains_inputs", false)
        })
        val request = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        val text = request.getValue("text").jsonPrimitive.content
        when (path) {
            "/v1/interpret/text" -> reply(200, buildJsonObject { echo(request, "Text"); interpret(text) })
            "/v1/interpret/classify" -> {
                val allowed = request.getValue("allowed_categories").jsonArray.map { it.jsonPrimitive.content }
                reply(200, buildJsonObject { echo(request, "Classify"); put("category", classify(text, allowed)); put("engine_version", ENGINE) })
            }
            else -> reply(404, buildJsonObject {})
        }
    }

    private fun JsonObjectBuilder.echo(request: JsonObject, stage: String) {
        listOf("request_id", "input_id", "input_revision", "authorization_generation").forEach { put(it, request.getValue(it)) }
        put("stage", stage)
    }

    /** Reads one transaction; every field it sets quotes the span of the text it came from. */
    private fun JsonObjectBuilder.interpret(text: String) {
        val evidence = mutableListOf<Triple<String, Int, String>>()
        fun quote(match: MatchResult?, field: String, group: Int = 0) = match?.groups?.get(group)?.also { evidence += Triple(it.value, it.range.first, field) }?.value
        val amount = quote(Regex("""[0-9]+(?:\.[0-9]{1,2})?(?=\s*元)|(?<=[¥￥])\s*[0-9]+(?:\.[0-9]{1,2})?""").find(text), "amount")?.trim()
        val currency = quote(Regex("""[¥￥元]""").find(text), "currency")?.let { "CNY" }
        val outgoing = Regex("""付款|支付|消费|扣款""").find(text)
        val incoming = Regex("""收款|到账|入账|收入""").find(text)
        val direction = when {
            outgoing != null && incoming == null -> quote(outgoing, "direction").let { "Expense" }
            incoming != null && outgoing == null -> quote(incoming, "direction").let { "Income" }
            else -> "Unknown"
        }
        val succeeded = quote(Regex("""成功|已支付|已付款|已收款|到账""").find(text), "transactionSucceeded")?.let { true }
        val counterparty = quote(Regex("""(?:商户|收款方|付款方|对方)[：:]\s*([^，。,\s]{2,40})""").find(text), "counterparty", 1)
        val financial = amount != null && direction != "Unknown"
        if (!financial) {
            evidence.clear()
            evidence += Triple(text.take(20), 0, "scene")
        }
        put("verdict", if (financial) "Financial" else "NonFinancial")
        putJsonObject("fields") {
            if (financial) {
                put("amount", amount); put("currency", currency); put("direction", direction)
                put("counterparty", counterparty); put("transaction_succeeded", succeeded)
            }
        }
        put("evidence", buildJsonArray {
            evidence.forEach { (quoted, start, field) ->
                add(buildJsonObject { put("text", quoted); put("start", start); put("end_exclusive", start + quoted.length); put("field", field) })
            }
        })
        put("engine_version", ENGINE)
    }

    /** A category named in the text, else one whose everyday words appear, else 其他 (or the first). */
    private fun classify(text: String, allowed: List<String>): String =
        allowed.firstOrNull { it in text }
            ?: WORDS.entries.firstOrNull { (category, words) -> category in allowed && words.any { it in text } }?.key
            ?: allowed.firstOrNull { it == "其他" } ?: allowed.first()

    private companion object {
        const val ENGINE = "model-stand-in/1"
        val WORDS = mapOf(
            "餐饮" to listOf("食堂", "餐", "饭", "咖啡", "奶茶", "外卖"),
            "交通" to listOf("地铁", "公交", "打车", "滴滴", "加油", "停车"),
            "购物" to listOf("超市", "商城", "淘宝", "京东", "书店"),
            "日用" to listOf("便利店", "日用", "药店"),
            "工资" to listOf("工资", "薪"),
        )
    }
}
