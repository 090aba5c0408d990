/*
 * Exercises the recognition pipeline at the service level, one test per stage: the rule engine and
 * router, the remote gate and client, the template and learned-rule lifecycles, the observation
 * archive, the task queue and the orchestrator. Most tests share a few fixtures: one payment text,
 * its RecognitionInput, a remote config with authorization generation 3, and a fixed day.
 * context() builds the RemoteRequestContext that the gate and the client compare against that
 * config. Every settings getter and setter in these tests is backed by an in-memory HashMap, so
 * saved state lasts only for one test. Suspending parts run under runBlocking, and the queue test
 * uses UNDISPATCHED starts to fix the order of submission.
 */
package com.melvovan.privatefinance.recognition

import com.melvovan.privatefinance.ledger.LedgerBook
import com.melvovan.privatefinance.ledger.LedgerIntake
import com.melvovan.privatefinance.ledger.defaultSourceAccountId
import com.melvovan.privatefinance.quick.QuickDraft
import com.melvovan.privatefinance.recognition.android.LearningExport
import com.melvovan.privatefinance.recognition.android.RecognitionLearningSettings
import com.melvovan.privatefinance.recognition.android.RecognitionLearningState
import com.melvovan.privatefinance.recognition.android.RecognitionObservationArchive
import com.melvovan.privatefinance.recognition.android.RemoteCallOutcome
import com.melvovan.privatefinance.recognition.android.RemoteRecognitionClient
import com.melvovan.privatefinance.recognition.android.RemoteRecognitionConfig
import com.melvovan.privatefinance.recognition.android.RemoteTransport
import com.melvovan.privatefinance.recognition.android.SimilarMemoryState
import com.melvovan.privatefinance.recognition.android.TemplateAction
import com.melvovan.privatefinance.recognition.android.TemplateLearningService
import com.melvovan.privatefinance.recognition.android.TransportResponse
import com.melvovan.privatefinance.recognition.core.BasicFinanceRuleEngine
import com.melvovan.privatefinance.recognition.core.ExactMemoryModality
import com.melvovan.privatefinance.recognition.core.LearnedRuleLifecycle
import com.melvovan.privatefinance.recognition.core.LearningManagement
import com.melvovan.privatefinance.recognition.core.ObservedFieldComparison
import com.melvovan.privatefinance.recognition.core.RecognitionInput
import com.melvovan.privatefinance.recognition.core.RecognitionCandidate
import com.melvovan.privatefinance.recognition.core.RecognitionCandidateExtras
import com.melvovan.privatefinance.recognition.core.RecognitionCandidatePatch
import com.melvovan.privatefinance.recognition.core.RecognitionExecutor
import com.melvovan.privatefinance.recognition.core.RecognitionExecutorCapability
import com.melvovan.privatefinance.recognition.core.RecognitionExecutorLocation
import com.melvovan.privatefinance.recognition.core.RecognitionExecutorModality
import com.melvovan.privatefinance.recognition.core.RecognitionExecutorRequest
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationPolicy
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationTask
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrator
import com.melvovan.privatefinance.recognition.core.RecognitionQueueOutcome
import com.melvovan.privatefinance.recognition.core.RecognitionQueuePriority
import com.melvovan.privatefinance.recognition.core.RecognitionQueueRefusal
import com.melvovan.privatefinance.recognition.core.RecognitionRequestedField
import com.melvovan.privatefinance.recognition.core.RecognitionTaskKey
import com.melvovan.privatefinance.recognition.core.RecognitionTaskKind
import com.melvovan.privatefinance.recognition.core.RecognitionTaskQueue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import com.melvovan.privatefinance.recognition.core.RecognitionNextAction
import com.melvovan.privatefinance.recognition.core.RecognitionObservation
import com.melvovan.privatefinance.recognition.core.RecognitionPolicy
import com.melvovan.privatefinance.recognition.core.RecognitionResult
import com.melvovan.privatefinance.recognition.core.RecognitionRouter
import com.melvovan.privatefinance.recognition.core.RecognitionSource
import com.melvovan.privatefinance.recognition.core.RecognitionStage
import com.melvovan.privatefinance.recognition.core.RecognitionVerdict
import com.melvovan.privatefinance.recognition.core.RemoteBudgetUsage
import com.melvovan.privatefinance.recognition.core.RemoteDataKind
import com.melvovan.privatefinance.recognition.core.RemoteGateReason
import com.melvovan.privatefinance.recognition.core.RemotePolicy
import com.melvovan.privatefinance.recognition.core.RemoteRequestContext
import com.melvovan.privatefinance.recognition.core.RemoteStage
import com.melvovan.privatefinance.recognition.core.TextEvidence
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RecognitionServiceLevelTest {
    /**
     * A Chinese payment notice with a success phrase, an amount after a yuan sign and a merchant.
     * The rule engine, the echoing transport and the evidence offsets all read from this one
     * string.
     */
    private val payment = "微信支付 支付成功 付款金额 ¥32.50 商户 食堂"
    /**
     * Revision 1 of input-1, with the payment text as its structured text. Tests build their
     * variants with copy() and leave this shared value unchanged.
     */
    private val input = RecognitionInput("input-1", 1, RecognitionSource.SelectedImage, 0, payment)
    /**
     * authorized = true is what lets grant() return a grant; the gate test checks that false
     * yields null. context() copies serverIdentity into requests by default, and generation 3 is
     * echoed back by the transport in the client test.
     */
    private val config = RemoteRecognitionConfig(endpoint = "https://127.0.0.1:8443", serverIdentity = "spki-sha256:ab", authorized = true, authorizationGeneration = 3)
    /**
     * A fixed day keeps RemoteBudgetUsage(today) on the same day that the gate is asked about.
     */
    private val today = LocalDate.of(2026, 12, 16)

    /**
     * Builds a text-stage request for input-1, revision 1, with a chosen body size and server
     * identity. Passing a different identity is how the gate test makes a request disagree with
     * the pinned grant.
     */
    private fun context(body: Long = 10, identity: String = config.serverIdentity) = RemoteRequestContext(
        "req-1", "idempotency-key-0001", input.id, 1, RecognitionSource.SelectedImage, RemoteStage.Text, RemoteDataKind.Text, body,
        config.endpoint, identity, config.authorizationGeneration,
    )

    /**
     * The rule engine alone must read the payment as Financial, with the amount normalised to 32.5
     * (the trailing zero dropped), and the router then settles on pending review. A meeting note
     * is not financial, and under the default policy the router asks for more input. With
     * RecognitionPolicy(true, true) and an input whose structured text has quoted evidence, the
     * same kind of result routes to the text model instead.
     */
    @Test
    fun rulesReadAPaymentAndLeaveOtherTextAlone() {
        val result = BasicFinanceRuleEngine.interpret(payment)
        assertEquals(RecognitionVerdict.Financial, result.verdict)
        assertEquals("32.5", result.fields.amount)
        assertEquals(RecognitionNextAction.CompletePendingReview, RecognitionRouter.decide(input, result, RecognitionPolicy()).action)
        val meeting = BasicFinanceRuleEngine.interpret("明天下午三点开会")
        assertTrue(meeting.verdict != RecognitionVerdict.Financial)
        assertEquals(RecognitionNextAction.NeedMoreInput, RecognitionRouter.decide(input, meeting, RecognitionPolicy()).action)
        // The span runs from 0 until 4 and covers the whole four-character text, so the evidence
        // quotes the input exactly.
        assertEquals(RecognitionNextAction.NeedTextModel, RecognitionRouter.decide(input.copy(structuredText = "明天开会"), meeting.copy(evidence = listOf(TextEvidence("明天开会", 0, 4))), RecognitionPolicy(true, true)).action)
    }

    /**
     * Each gate call changes one thing from an allowed baseline, so each refusal reason is tied to
     * one cause: no grant, a server identity that differs from the pinned one, a request count
     * already at the daily limit, or a grant whose stage set is empty.
     */
    @Test
    fun thePolicyGatesEachRemoteCallAndTheDailyBudget() {
        val grant = config.grant()
        // The defaults give the allowed case. The grant parameter is typed Any? so that null can
        // be passed, and it is cast back to the nullable grant type that the gate takes.
        fun gate(grant: Any? = config.grant(), request: RemoteRequestContext = context(), usage: RemoteBudgetUsage = RemoteBudgetUsage(today)) =
            RemotePolicy.gate(true, grant as com.melvovan.privatefinance.recognition.core.RemoteAuthorizationGrant?, request, usage, config.limits(), 0, today)
        assertTrue(gate().allowed)
        assertNull(config.copy(authorized = false).grant())
        assertEquals(RemoteGateReason.NoGrant, gate(grant = null).reason)
        assertEquals(RemoteGateReason.ServerIdentityChanged, gate(request = context(identity = "spki-sha256:cd")).reason)
        // A usage equal to requestsPerDay is already at the cap, so the next request is refused
        // for the daily limit rather than for any other reason.
        assertEquals(RemoteGateReason.DailyRequestLimit, gate(usage = RemoteBudgetUsage(today, requests = config.limits().requestsPerDay)).reason)
        // grant!! holds because the baseline above was allowed, which needs a grant. An empty
        // stages set denies the text stage that context() asks for.
        assertEquals(RemoteGateReason.StageDenied, gate(grant = grant!!.copy(stages = emptySet())).reason)
    }

    /**
     * The transport parses the JSON body it receives and echoes request_id, input_id,
     * input_revision and authorization_generation. Its evidence offsets are computed from the text
     * it actually received. The client keeps that reply only while the identity returned with the
     * response matches the pinned one. Changing that identity makes the same call fail with the
     * localized mismatch message.
     */
    @Test
    fun theRemoteClientKeepsOnlyRepliesThatQuoteTheSentTextFromThePinnedServer() = runBlocking {
        // Offset of the amount in the original text. The returned evidence start must equal it,
        // which shows that the text reached the transport with its character positions intact.
        val start = payment.indexOf("32.50")
        // A var, so the test can change the identity the transport reports between calls without
        // building a new client.
        var identity = config.serverIdentity
        // The server's side at the network boundary: it answers from the request it is sent.
        val transport = object : RemoteTransport {
            override suspend fun execute(url: String, token: String, body: ByteArray, contentType: String, expectedIdentity: String): TransportResponse {
                val request = Json.parseToJsonElement(body.decodeToString()).jsonObject
                // toString() on a JsonElement keeps its JSON form, so string ids come back quoted
                // and numbers unquoted, ready to be spliced into the reply.
                fun echo(key: String) = request.getValue(key).toString()
                val text = request.getValue("text").jsonPrimitive.content
                // Each end_exclusive is start plus the length of the quoted phrase: 5 for the
                // amount, 1 for the sign, and 2 and 4 for the two phrases. This way every span
                // quotes the sent text exactly.
                val reply = """{"request_id":${echo("request_id")},"input_id":${echo("input_id")},"input_revision":${echo("input_revision")},"authorization_generation":${echo("authorization_generation")},"stage":"Text","verdict":"Financial",
                    "fields":{"amount":"32.50","currency":"CNY","direction":"Expense","transaction_succeeded":true},
                    "evidence":[{"text":"32.50","start":${text.indexOf("32.50")},"end_exclusive":${text.indexOf("32.50") + 5},"field":"amount"},{"text":"¥","start":${text.indexOf("¥")},"end_exclusive":${text.indexOf("¥") + 1},"field":"currency"},{"text":"付款","start":${text.indexOf("付款")},"end_exclusive":${text.indexOf("付款") + 2},"field":"direction"},{"text":"支付成功","start":${text.indexOf("支付成功")},"end_exclusive":${text.indexOf("支付成功") + 4},"field":"transactionSucceeded"}]}"""
                // The third argument is the identity the connection presented. Reading the
                // captured var here lets one transport act first as the pinned server and then as
                // one whose identity has moved.
                return TransportResponse(200, reply, identity)
            }
        }
        val client = RemoteRecognitionClient(transport)
        // Uses the same context, grant, empty usage and limits as the allowed case in the gate
        // test.
        val ok = client.interpretText(context(), config.grant(), RemoteBudgetUsage(today), config.limits(), true, "token", payment, today = today)
        // Unlike the rule engine's 32.5, the remote amount keeps the text's form, 32.50.
        assertEquals("32.50", ((ok as RemoteCallOutcome.Success).response.result.fields.amount))
        assertEquals(start, ok.response.result.evidence.first().start)
        identity = "spki-sha256:other"
        val moved = client.interpretText(context(), config.grant(), RemoteBudgetUsage(today), config.limits(), true, "token", payment, today = today)
        // The Chinese message says that the server identity no longer matches the authorization.
        assertEquals("服务器身份与授权不一致", (moved as RemoteCallOutcome.Failed).message)
    }

    /**
     * Five expenses at the same merchant and category form a repeated pattern, beside one
     * unrelated convenience-store expense. single{} picks the proposal for the repeated category,
     * and that proposal must be offerable. Enabling and disabling it by its ruleId adds it to
     * activeRules and removes it again.
     */
    @Test
    fun confirmedEntriesBecomeATemplateThatCanBeEnabled() {
        val book = LedgerBook("device")
        val source = book.defaultSourceAccountId("expense", "CNY")
        // it runs from 0 to 4, which gives five distinct timestamps and amounts from 20 to 24.
        repeat(5) { LedgerIntake.postManual(book, QuickDraft("2026-12-1${it}T04:00:00Z", "expense", "${20 + it}", "CNY", "食堂", "餐饮"), source) }
        LedgerIntake.postManual(book, QuickDraft("2026-12-16T04:00:00Z", "expense", "9", "CNY", "便利店", "零食"), source)
        val settings = HashMap<String, String>()
        // The service reads settings through the map's get and writes them through a lambda, so
        // all of its persisted state ends up in this map.
        val service = TemplateLearningService(settings::get, { k, v -> settings[k] = v })
        val proposal = service.proposals(book).single { it.draft.category == "餐饮" }
        assertTrue(proposal.isOfferable)
        service.decide(book, proposal.state.ruleId, TemplateAction.Enable)
        assertEquals(listOf("餐饮"), service.activeRules(book).map { it.draft.category })
        service.decide(book, proposal.state.ruleId, TemplateAction.Disable)
        assertTrue(service.activeRules(book).isEmpty())
    }

    /**
     * A learned rule must pass shadow review. It is proposed from a model result, then sees five
     * matching inputs and one refund text, and ends at ReadyToEnable. A shadow rule that meets the
     * matching text with no model result and a false flag is paused instead. The test then stores
     * an exact non-financial memory keyed by a secret, and finally persists rules and memories and
     * exports them.
     */
    @Test
    fun learnedRulesPassShadowReviewAndNonPaymentScenesAreRemembered() {
        val text = "付款金额 ¥18.00 支付成功"
        // Each span is located by indexOf, so end minus start equals the phrase length. The
        // success phrase backs both the direction and transactionSucceeded.
        fun ev(t: String, field: String) = TextEvidence(t, text.indexOf(t), text.indexOf(t) + t.length, field)
        val model = RecognitionResult(RecognitionVerdict.Financial, com.melvovan.privatefinance.recognition.core.RecognitionFields("18.00", "CNY", com.melvovan.privatefinance.recognition.core.TransactionDirection.Expense, null, true),
            listOf(ev("18.00", "amount"), ev("¥", "currency"), ev("支付成功", "direction"), ev("支付成功", "transactionSucceeded")), stage = RecognitionStage.TextModel, engineVersion = "m")
        // proposeRule can return null; for this evidence-backed financial result it must return a
        // rule.
        var rule = LearningManagement.proposeRule("rule-1", input.copy(structuredText = text), text, model, 0)!!
        // Each review uses its own input id, the matching model result and true. The rule returned
        // by one review is fed into the next.
        repeat(5) { rule = LearningManagement.reviewShadow(rule, input.copy(id = "p$it"), text, model, true).rule }
        // A refund text with no model result and false is reviewed once, and the rule still
        // reaches ReadyToEnable after it.
        rule = LearningManagement.reviewShadow(rule, input.copy(id = "n"), "退款成功 退款金额 ¥3", null, false).rule
        assertEquals(LearnedRuleLifecycle.ReadyToEnable, rule.lifecycle)
        assertEquals(LearnedRuleLifecycle.Enabled, LearningManagement.enable(rule).lifecycle)
        // The rule is reset to Shadow and reviewed against the matching text with no model result
        // and false. It ends Paused.
        assertEquals(LearnedRuleLifecycle.Paused, LearningManagement.reviewShadow(rule.copy(lifecycle = LearnedRuleLifecycle.Shadow), input.copy(id = "bad"), text, null, false).rule.lifecycle)

        // The scene span runs from 0 until 4, covering the four-character phrase, and the result
        // carries no financial fields.
        val scene = RecognitionResult(RecognitionVerdict.NonFinancial, evidence = listOf(TextEvidence("会议纪要", 0, 4, "scene")), stage = RecognitionStage.VisionModel, engineVersion = "m")
        // Any fixed 32-byte secret works here, as long as remembering and finding use the same
        // bytes.
        val secret = ByteArray(32) { 7 }
        val memory = LearningManagement.rememberExactNonFinancial("m1", secret, input, ExactMemoryModality.values().first(), "img".toByteArray(), scene, 0)!!
        // The two lookups differ only in their last flag: false finds the memory, and true gets
        // null.
        assertNotNull(LearningManagement.findExactMemory(listOf(memory), secret, input, memory.modality, "img".toByteArray(), 1, false, false))
        assertNull(LearningManagement.findExactMemory(listOf(memory), secret, input, memory.modality, "img".toByteArray(), 1, false, true))

        val store = HashMap<String, String>()
        // The third lambda fills whatever array it is given with ones, so any bytes the settings
        // draw from it are fixed for the test.
        val learning = RecognitionLearningSettings(store::get, { k, v -> store[k] = v }, { it.fill(1) })
        learning.save(RecognitionLearningState(rules = listOf(rule), memories = listOf(memory)), 0)
        assertEquals(listOf(rule.id), learning.load(0).rules.map { it.id })
        // Exports the reloaded state together with an empty SimilarMemoryState. Only the schema
        // tag and the single rule are checked.
        val export = Json.parseToJsonElement(LearningExport.encode(learning.load(0), SimilarMemoryState(), 5).decodeToString()).jsonObject
        assertEquals("private-finance-learning/1", export.getValue("schema").jsonPrimitive.content)
        assertEquals(1, export.getValue("rules").jsonArray.size)
    }

    /**
     * Records 205 observations with increasing ids and times, then builds a second archive over
     * the same map. It must hold 200, and its oldest entry is event-5, so events 0 to 4 were
     * dropped, oldest first.
     */
    @Test
    fun theObservationArchiveKeepsTheNewest200() {
        val store = HashMap<String, String>()
        val archive = RecognitionObservationArchive(store::get, { k, v -> store[k] = v })
        repeat(205) { archive.record(RecognitionObservation("event-$it", "notification", it.toLong(), "d$it", listOf(ObservedFieldComparison("amount", "1", "2")), true)) }
        // A new instance reads only the stored map, so the count shows the trimmed list was
        // written to storage and not only kept in memory.
        val reloaded = RecognitionObservationArchive(store::get, { k, v -> store[k] = v })
        assertEquals(200, reloaded.size())
        assertEquals("event-5", reloaded.observations().first().eventKey)
    }

    /**
     * UNDISPATCHED runs each submit up to its first suspension, so the four tasks enter the queue
     * in this order while e0 is blocked on gate. Submitting e2 again is refused as a duplicate,
     * and revision 1 of e1 is refused as superseded by revision 2. Once gate opens, the foreground
     * e1r2 runs before e2, even though e2 was queued earlier.
     */
    @Test
    fun theQueueRefusesDuplicatesSupersedesOldRevisionsAndRunsForegroundFirst() = runBlocking {
        val queue = RecognitionTaskQueue()
        val order = mutableListOf<String>()
        val gate = CompletableDeferred<Unit>()
        // e0 starts first and suspends on gate, holding up every task queued behind it until gate
        // completes.
        val first = async(start = CoroutineStart.UNDISPATCHED) { queue.submit(RecognitionTaskKey("e0", 1, "extract")) { gate.await(); order += "e0" } }
        val old = async(start = CoroutineStart.UNDISPATCHED) { queue.submit(RecognitionTaskKey("e1", 1, "extract")) { order += "e1r1" } }
        val background = async(start = CoroutineStart.UNDISPATCHED) { queue.submit(RecognitionTaskKey("e2", 1, "extract")) { order += "e2" } }
        // Revision 2 of e1 at Foreground priority. It replaces the waiting revision 1 and runs
        // ahead of e2.
        val newer = async(start = CoroutineStart.UNDISPATCHED) { queue.submit(RecognitionTaskKey("e1", 2, "extract"), RecognitionQueuePriority.Foreground) { order += "e1r2" } }
        // Called directly rather than inside async. The refusal must come back without suspending:
        // gate is still closed, so a call that waited here would never return.
        assertEquals(RecognitionQueueOutcome.Refused(RecognitionQueueRefusal.Duplicate), queue.submit(RecognitionTaskKey("e2", 1, "extract")) { order += "again" })
        gate.complete(Unit)
        listOf(first, old, background, newer).awaitAll()
        assertEquals(RecognitionQueueOutcome.Refused(RecognitionQueueRefusal.Superseded), old.await())
        // Neither e1r1 nor again appears, so neither refused block ran.
        assertEquals(listOf("e0", "e1r2", "e2"), order)
    }

    /**
     * A remote text executor patches candidate c1 with a counterparty and the category 餐饮. When
     * the policy's predicate returns true, the category is merged into c1; when it returns false,
     * it stays unset. In extract mode with no target ids, two executors that each return a patch
     * with a null id each add a new candidate.
     */
    @Test
    fun theOrchestratorMergesAnExecutorsPatchIntoTheCandidate() = runBlocking {
        val rules = BasicFinanceRuleEngine.interpret("付款 32.50 元")
        val candidate = RecognitionCandidate("c1", rules)
        val executor = object : RecognitionExecutor {
            override val id = "remote"
            override val capabilities = setOf(RecognitionExecutorCapability(RecognitionExecutorLocation.Remote, RecognitionExecutorModality.Text))
            override suspend fun execute(modality: RecognitionExecutorModality, request: RecognitionExecutorRequest) = listOf(
                RecognitionCandidatePatch("c1", rules.copy(fields = rules.fields.copy(counterparty = "食堂"), stage = RecognitionStage.TextModel), RecognitionCandidateExtras(categoryId = "餐饮")),
            )
        }
        // Category is the only requested field, and targetCandidateIds limits the classify task to
        // c1.
        val task = RecognitionOrchestrationTask("t1", input.copy(structuredText = "付款 32.50 元 食堂"), setOf(RecognitionRequestedField.Category), listOf(candidate), kind = RecognitionTaskKind.Classify, targetCandidateIds = setOf("c1"))
        val result = RecognitionOrchestrator().run(task, listOf(executor), RecognitionOrchestrationPolicy.onlyRemote({ true }, categoryIds = setOf("餐饮", "交通")))
        assertEquals("餐饮", result.candidates.single().extras.categoryId)
        val refused = RecognitionOrchestrator().run(task, listOf(executor), RecognitionOrchestrationPolicy.onlyRemote({ false }, categoryIds = setOf("餐饮")))
        assertNull(refused.candidates.single().extras.categoryId)
        // Two executors each add a candidate the rules did not have: both stay, each under its own id.
        fun adding(name: String) = object : RecognitionExecutor {
            override val id = name
            override val capabilities = executor.capabilities
            // A null candidate id makes the patch a new candidate rather than an update to c1.
            override suspend fun execute(modality: RecognitionExecutorModality, request: RecognitionExecutorRequest) = listOf(RecognitionCandidatePatch(null, rules))
        }
        val added = RecognitionOrchestrator().run(task.copy(kind = RecognitionTaskKind.Extract, targetCandidateIds = emptySet()), listOf(adding("a"), adding("b")), RecognitionOrchestrationPolicy.onlyRemote({ true }, categoryIds = setOf("餐饮")))
        // c1 plus one new candidate from each executor gives three distinct ids, even though the
        // two patches from a and b are identical.
        assertEquals(3, added.candidates.map { it.id }.toSet().size)
    }
}
