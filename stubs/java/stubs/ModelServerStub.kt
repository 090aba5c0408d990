/*
 * STAND-IN for a remote recognition model server speaking the app's standard protocol
 * (private-finance-recognition/1), over HTTPS on 127.0.0.1 with the certificate from stubs/tls.sh.
 * It answers from what it is sent: GET /v1/capabilities, POST /v1/interpret/text (amount,
 * currency, direction, counterparty and success read from the text, each with evidence quoting the
 * text exactly, whole phrases such as 支付成功 where the text has them; a scene evidence when the
 * text is no payment), POST /v1/interpret/image (multipart metadata + JPEG: the image is read by
 * Debian's tesseract-ocr, chi_sim + eng, as one block of lines, and the evidence carries the box of
 * the line it came from) and POST /v1/interpret/classify (one of
 * allowed_categories chosen from the text). As an OpenAI-compatible model it answers
 * POST …/chat/completions and …/responses: a connection test gets the word it asks for, or the
 * digits its image shows; any other request gets the same reading as JSON text.
 * Requests need the Bearer token it was made with.
 */
package stubs

import com.melvovan.privatefinance.recognition.android.certificateIdentity
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.KeyStore
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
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
            put("modalities", buildJsonArray { add(JsonPrimitive("Text")); add(JsonPrimitive("Vision")) })
            put("max_input_bytes", 1_048_576)
            put("max_response_bytes", 262_144)
            put("retains_inputs", false)
        })
        val body = exchange.requestBody.readBytes()
        if (path == "/v1/interpret/image") {
            val parts = multipart(exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary="), body)
            val lines = read(parts.getValue("image"))
            return reply(200, buildJsonObject { echo(Json.parseToJsonElement(parts.getValue("metadata").decodeToString()).jsonObject, "Vision"); interpret(lines) })
        }
        val request = Json.parseToJsonElement(body.decodeToString()).jsonObject
        if (path.endsWith("/chat/completions") || path.endsWith("/responses")) return reply(200, complete(request, path.endsWith("/responses")))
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

    /** The parts of a multipart/form-data body, by name. */
    private fun multipart(boundary: String, body: ByteArray): Map<String, ByteArray> =
        String(body, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
            val name = Regex("name=\"([^\"]+)\"").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()

    /** One line that tesseract read, with its box in 0..1000 of the image. */
    private class Line(val text: String, val box: List<Int>)

    private fun read(jpeg: ByteArray): List<Line> {
        val file = File.createTempFile("model-stub", ".jpg").apply { writeBytes(jpeg) }
        val process = ProcessBuilder("tesseract", file.path, "stdout", "-l", "chi_sim+eng", "--psm", "6", "tsv")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val rows = process.inputStream.bufferedReader().readLines().drop(1).map { it.split('\t') }.filter { it.size == 12 }
        process.waitFor()
        file.delete()
        val page = rows.first { it[0] == "1" }
        val (width, height) = page[8].toInt() to page[9].toInt()
        // Words of a line joined; no space next to a Chinese character.
        return rows.filter { it[0] == "5" && it[11].isNotBlank() }.groupBy { it.subList(2, 5) }.values.map { words ->
            val number = { row: List<String>, column: Int -> row[column].toInt() }
            val left = words.minOf { number(it, 6) }
            val top = words.minOf { number(it, 7) }
            val right = words.maxOf { number(it, 6) + number(it, 8) }
            val bottom = words.maxOf { number(it, 7) + number(it, 9) }
            Line(
                words.joinToString(" ") { it[11] }.replace(Regex("(?<=[^\\x00-\\x7F]) | (?=[^\\x00-\\x7F])"), ""),
                listOf(left * 1000 / width, top * 1000 / height, right * 1000 / width, bottom * 1000 / height),
            )
        }
    }

    /** Reads the lines' text; each evidence carries the box of the line its span starts in. */
    private fun JsonObjectBuilder.interpret(lines: List<Line>) {
        val text = lines.joinToString("\n") { it.text }
        interpret(text) { start -> lines.getOrNull(text.take(start).count { it == '\n' })?.box }
    }

    /** An OpenAI-compatible completion: the user's content (text, and an image read as above). */
    private fun complete(request: JsonObject, responses: Boolean): JsonObject {
        val messages = request.getValue(if (responses) "input" else "messages").jsonArray.map { it.jsonObject }
        val instructions = request["instructions"]?.jsonPrimitive?.content ?: messages.first { it["role"]?.jsonPrimitive?.content == "system" }.getValue("content").jsonPrimitive.content
        val content = messages.last { it["role"]?.jsonPrimitive?.content == "user" }.getValue("content")
        val items = (content as? JsonArray)?.map { it.jsonObject }.orEmpty()
        val text = (content as? JsonPrimitive)?.content ?: items.firstNotNullOf { it["text"]?.jsonPrimitive?.content }
        val image = items.firstNotNullOfOrNull { it["image_url"] }?.let { (it as? JsonObject)?.getValue("url") ?: it }
            ?.jsonPrimitive?.content?.substringAfter("base64,")?.let { read(Base64.getDecoder().decode(it)) }
        val answer = when {
            "connection test" !in instructions -> buildJsonObject { if (image != null) interpret(image) else interpret(text) }.toString()
            image != null -> image.joinToString("") { it.text }.filter(Char::isDigit)
            else -> Regex("Reply (\\w+)").find(text)?.groupValues?.get(1).orEmpty()
        }
        return if (responses) buildJsonObject {
            put("status", "completed")
            put("output", buildJsonArray {
                add(buildJsonObject {
                    put("type", "message"); put("role", "assistant")
                    put("content", buildJsonArray { add(buildJsonObject { put("type", "output_text"); put("text", answer) }) })
                })
            })
        } else buildJsonObject {
            put("choices", buildJsonArray {
                add(buildJsonObject { put("finish_reason", "stop"); put("message", buildJsonObject { put("role", "assistant"); put("content", answer) }) })
            })
        }
    }

    /** Reads one transaction; every field it sets quotes the span of the text it came from. */
    private fun JsonObjectBuilder.interpret(text: String, boxAt: ((Int) -> List<Int>?)? = null) {
        val evidence = mutableListOf<Triple<String, Int, String>>()
        fun quote(match: MatchResult?, field: String, group: Int = 0) = match?.groups?.get(group)?.also { evidence += Triple(it.value, it.range.first, field) }?.value
        val amount = quote(Regex("""[0-9]+(?:\.[0-9]{1,2})?(?=\s*(?:元|美元|港元|港币|USD|HKD))|(?<=[¥￥$]|USD|HKD)\s*[0-9]+(?:\.[0-9]{1,2})?""").find(text), "amount")?.trim()
        // The first currency the text names: HK$, HKD, 港元 or 港币; US$, $, USD or 美元; else ¥ or 元.
        val currency = quote(Regex("""HK\$|US\$|HKD|USD|港元|港币|美元|[¥￥元$]""").find(text), "currency")?.let {
            when {
                it.startsWith("HK") || it.startsWith("港") -> "HKD"
                it.startsWith("US") || it == "$" || it == "美元" -> "USD"
                else -> "CNY"
            }
        }
        // Whole phrases (支付成功, 已到账…) are quoted where the text has them, so the spans can teach a rule.
        val outgoing = Regex("""支付成功|付款成功|已支付|已付款|付款|支付|消费|扣款""").find(text)
        val incoming = Regex("""收款成功|到账成功|已收款|已到账|收款|到账|入账|收入""").find(text)
        val direction = when {
            outgoing != null && incoming == null -> quote(outgoing, "direction").let { "Expense" }
            incoming != null && outgoing == null -> quote(incoming, "direction").let { "Income" }
            else -> "Unknown"
        }
        val succeeded = quote(Regex("""(?:支付|付款|收款|到账)成功|已支付|已付款|已收款|已到账|成功|到账""").find(text), "transactionSucceeded")?.let { true }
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
                add(buildJsonObject {
                    put("text", quoted); put("start", start); put("end_exclusive", start + quoted.length); put("field", field)
                    boxAt?.invoke(start)?.let { box -> put("box", buildJsonArray { box.forEach { add(JsonPrimitive(it)) } }) }
                })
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
