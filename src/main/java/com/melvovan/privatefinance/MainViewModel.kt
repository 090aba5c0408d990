/*
 * Holds the app's Compose state and the actions the screens call, in an AndroidViewModel that
 * outlives configuration changes. Most values are seeded at construction from services.settings.
 * Save and update methods write to storage, then load the stored copy back into state. Ledger
 * changes go through services.ledger.withBook inside runAction, which turns an exception into a
 * message and returns null, so any success message chained after it appears only when the change
 * went through. Long work runs in viewModelScope: screenshot recognition and the draft-category
 * requests use revision counters to drop stale results, and remote authorization checks that a
 * connection test still matches the current config.
 */
package com.melvovan.privatefinance

import android.app.Application
import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvovan.privatefinance.ledger.BookkeepingCatalog
import com.melvovan.privatefinance.ledger.LedgerIntake
import com.melvovan.privatefinance.ledger.LedgerUi
import com.melvovan.privatefinance.ledger.LedgerUiState
import com.melvovan.privatefinance.ledger.defaultSourceAccountId
import com.melvovan.privatefinance.ledger.reconcileAccount
import com.melvovan.privatefinance.notify.DraftClassificationSnapshot
import com.melvovan.privatefinance.notify.NotificationListenerRuntimeStatus
import com.melvovan.privatefinance.notify.TrustedNotificationIntake
import com.melvovan.privatefinance.notify.isNotificationListenerAccessGranted
import com.melvovan.privatefinance.notify.notificationListenerRuntimeStatus
import com.melvovan.privatefinance.notify.requestPaymentNotificationListenerRebind
import com.melvovan.privatefinance.quick.QuickDraft
import com.melvovan.privatefinance.quick.QuickEntryParser
import com.melvovan.privatefinance.recognition.android.AccessibilityExperimentSettings
import com.melvovan.privatefinance.recognition.android.AccessibilityExperimentState
import com.melvovan.privatefinance.recognition.android.AccessibilityHandTestSnapshot
import com.melvovan.privatefinance.recognition.android.ExactImageFingerprintPreprocessor
import com.melvovan.privatefinance.recognition.android.ExternalWeightPackHost
import com.melvovan.privatefinance.recognition.android.LearningExport
import com.melvovan.privatefinance.sync.LearningCloudSync
import com.melvovan.privatefinance.sync.LearningRelayClient
import com.melvovan.privatefinance.recognition.android.ProbedCapabilities
import com.melvovan.privatefinance.recognition.android.RecognitionLearningSettings
import com.melvovan.privatefinance.recognition.android.RecognitionLearningState
import com.melvovan.privatefinance.recognition.android.RemoteCapabilitiesClient
import com.melvovan.privatefinance.recognition.android.RemoteRecognitionSettings
import com.melvovan.privatefinance.recognition.android.SimilarImageShadow
import com.melvovan.privatefinance.recognition.android.SimilarMemorySettings
import com.melvovan.privatefinance.recognition.android.SimilarMemoryState
import com.melvovan.privatefinance.recognition.android.TemplateAction
import com.melvovan.privatefinance.recognition.android.CaptureCandidateReview
import com.melvovan.privatefinance.recognition.android.ConfirmedRecordSource
import com.melvovan.privatefinance.recognition.android.RecognitionOcrProvider
import com.melvovan.privatefinance.recognition.android.RemoteImagePreprocessor
import com.melvovan.privatefinance.recognition.android.RemoteModelProfile
import com.melvovan.privatefinance.recognition.android.RemoteRecognitionClient
import com.melvovan.privatefinance.recognition.android.RemoteReplaySession
import com.melvovan.privatefinance.recognition.core.CategorySuggestion
import com.melvovan.privatefinance.recognition.core.ExactMemoryModality
import com.melvovan.privatefinance.recognition.core.LearningManagement
import com.melvovan.privatefinance.recognition.core.LocalVisionRunStage
import com.melvovan.privatefinance.recognition.core.RecognitionCandidate
import com.melvovan.privatefinance.recognition.core.RecognitionCoordinator
import com.melvovan.privatefinance.recognition.core.RecognitionInput
import com.melvovan.privatefinance.recognition.core.RecognitionPolicy
import com.melvovan.privatefinance.recognition.core.recognitionObservationOf
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationPolicy
import com.melvovan.privatefinance.recognition.core.RecognitionSource
import com.melvovan.privatefinance.recognition.core.RecognitionVerdict
import com.melvovan.privatefinance.recognition.core.SimilarMemoryManagement
import com.melvovan.privatefinance.recognition.core.SimilarMemoryPolicy
import com.melvovan.privatefinance.ui.AtmospherePreset
import com.melvovan.privatefinance.ui.SurfaceStyle
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The app's state and actions; the action bodies live in the MainViewModel* and extension files. */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Read through getApplication on each access.
     */
    val applicationContext: Context get() = getApplication()
    val services: AppServices = AppServices.of(application)
    val feedback = UiFeedbackState()
    val unlockSession = UnlockSessionState()
    val composer = ComposerSessionState()
    val quickDraft: MutableState<QuickDraft?> = mutableStateOf(null)
    val incomingSharedImage: MutableState<String?> = mutableStateOf(null)
    val ledger: MutableState<LedgerUiState> = mutableStateOf(LedgerUiState())
    /**
     * Raw stored text. refreshLedger parses the stored value on its own, and a blank or
     * non-numeric value there means no budget.
     */
    val budgetText: MutableState<String> = mutableStateOf(services.settings.get(BUDGET_KEY).orEmpty())

    /**
     * Writable only through updateAtmospherePreset, which stores the id before it changes the
     * state.
     */
    private val _atmospherePreset = mutableStateOf(AtmospherePreset.fromId(services.settings.get(AtmospherePreset.SETTINGS_KEY)))
    val atmospherePreset: State<AtmospherePreset> = _atmospherePreset
    val surfaceStyle = mutableStateOf(SurfaceStyle.fromId(services.settings.get(SurfaceStyle.SETTINGS_KEY)))
    /**
     * Stored as the string "true"; any other stored value, or none, reads as not accepted.
     */
    var privacyAccepted: Boolean by mutableStateOf(services.settings.get(PRIVACY_KEY) == "true")
        private set

    val notificationAccess: MutableState<Boolean> = mutableStateOf(false)
    val notificationRuntime: MutableState<NotificationListenerRuntimeStatus> = mutableStateOf(NotificationListenerRuntimeStatus.NotAuthorized)

    // Recognition: the replay shown in the lab and the plain-build parts.
    var recognitionRevision: Long = 0L
        private set
    val recognitionReplay: MutableState<RecognitionReplayUi> = mutableStateOf(RecognitionReplayUi())
    val externalWeightPacks = mutableStateOf(ExternalWeightPackHost.snapshot())
    val accessibilityHandTest: MutableState<AccessibilityHandTestSnapshot?> = mutableStateOf(null)
    /**
     * Lazy because properties are initialised in declaration order: learningSettings is declared
     * further down, so a plain initialiser here would run before it exists. The first read comes
     * after construction has finished.
     */
    val learningSecret: ByteArray by lazy { learningSettings.secret() }
    /**
     * The screenshot recognition in flight. It is cancelled when another screenshot arrives or the
     * app goes to the background.
     */
    private var recognitionJob: Job? = null

    // Learning: rules and exact negative memories, similar-scene memories, the accessibility switch.
    val learningSettings = RecognitionLearningSettings(services.settings)
    val learning = mutableStateOf(learningSettings.load())
    val similarSettings = SimilarMemorySettings(services.settings)
    val similar = mutableStateOf(similarSettings.load())
    val accessibilitySettings = AccessibilityExperimentSettings(services.settings)
    val accessibility = mutableStateOf(accessibilitySettings.load())

    // Remote model setup.
    val remoteSettings: RemoteRecognitionSettings get() = services.remoteSettings
    val remoteCapabilitiesClient = RemoteCapabilitiesClient()
    var remoteProbeRevision: Long = 0L
        private set
    val remoteConfig = mutableStateOf(remoteSettings.loadConfig())
    val remoteEndpointInput = mutableStateOf(remoteConfig.value.endpoint)
    val remoteTokenInput = mutableStateOf("")
    /**
     * Holds only whether a token is stored; the token itself never enters state.
     */
    val remoteTokenSaved = mutableStateOf(remoteSettings.token().isNotBlank())
    val remoteSetup = mutableStateOf(RemoteSetupUi())
    /** The profiles as the model page lists them. */
    val remoteProfiles = mutableStateOf(remoteSettings.profiles.profiles())

    /**
     * Set by the first initializeComposer call, so later calls on the same view model, such as
     * after the activity is recreated, do nothing.
     */
    private var composerInitialized = false
    /**
     * Request counters for 补全分类, one per draft. The map is guarded by its own monitor for every
     * read and write.
     */
    private val draftCategoryRevisions = HashMap<String, Long>()

    data class RecognitionReplayUi(
        val imageRef: String? = null,
        val running: Boolean = false,
        val onDeviceExperiment: Boolean = false,
        val stage: LocalVisionRunStage? = null,
        val summary: String = "",
    )

    /**
     * What the last connection test found, with the endpoint, token hash and authorization
     * generation it ran against. authorizeRemote accepts it only while all three still match.
     */
    data class RemoteSetupUi(
        val capabilities: ProbedCapabilities? = null,
        val probedEndpoint: String = "",
        val probedTokenHash: String = "",
        val probedAuthorizationGeneration: Long = -1L,
        val error: String? = null,
    )

    /** What a draft looked like when its category was asked for; a later change makes the answer stale. */
    data class DraftCategoryTaskSnapshot(val draftId: String, val draft: DraftClassificationSnapshot)

    init {
        // Collects ledger revisions for the whole life of the view model and hands each one to a
        // collector holding this view model.
        viewModelScope.launch { services.ledger.revisions.collect(MainViewModelLedgerRefreshCollector(this@MainViewModel)) }
    }

    fun refreshLedger() {
        // The budget is read again on each refresh, so a saved budget applies from the next
        // revision; "abc" or a missing value gives null.
        val budget = services.settings.get(BUDGET_KEY)?.toBigDecimalOrNull()
        // The UI state is built inside one peek, from the book and from the backup status of that
        // same book.
        ledger.value = services.ledger.peek { book -> LedgerUi.from(book, services.backup.status(book), budget = budget) }
        refreshLearning()
    }

    /** The notification listener learns too, so the lab reads the stored learning state again. */
    fun refreshLearning() {
        learning.value = learningSettings.load()
        similar.value = similarSettings.load()
    }

    fun postMessage(text: String) {
        feedback.postMessage(text)
    }

    fun acceptPrivacy() {
        // Stored before the state flips, so the acceptance survives a restart.
        services.settings.put(PRIVACY_KEY, "true")
        privacyAccepted = true
    }

    fun unlockForLaunch() = unlockSession.unlock()

    fun noteUnlockActivity() = unlockSession.noteActivity()

    fun updateAtmospherePreset(preset: AtmospherePreset) {
        services.settings.put(AtmospherePreset.SETTINGS_KEY, preset.id)
        _atmospherePreset.value = preset
    }

    fun updateSurfaceStyle(style: SurfaceStyle) {
        services.settings.put(SurfaceStyle.SETTINGS_KEY, style.id)
        surfaceStyle.value = style
    }

    /** Opens the composer for a quick-capture action, once per view model (a rotation keeps it). */
    fun initializeComposer(action: String?) {
        // Example: a widget tap starts the composer once, and the same action delivered again to
        // this view model is ignored. Any action other than the three quick ones only sets the
        // flag.
        if (composerInitialized) return
        composerInitialized = true
        when (action) {
            MainActivity.ACTION_QUICK_EXPENSE -> composer.start()
            MainActivity.ACTION_QUICK_INCOME -> composer.start(initialIncome = true)
            MainActivity.ACTION_QUICK_VOICE -> composer.start(autoVoice = true)
        }
    }

    /** Parses the composer's free text and posts the entry; problems become messages. */
    fun saveComposer() {
        val session = composer.session.value
        try {
            // Parse failures are swallowed: text that cannot be parsed just means there is no
            // parsed amount.
            val parsed = session.text.takeIf { it.isNotBlank() }
                ?.let { text -> runCatching { QuickEntryParser.parse(text, if (session.income) "income" else "expense") }.getOrNull() }
            // A typed amount wins over the parsed one; for example, " 12 " is used as "12" even
            // when the text holds another number.
            val amount = session.amount.trim().ifBlank { parsed?.amount.orEmpty() }
            val value = amount.toBigDecimalOrNull() ?: throw IllegalArgumentException("请输入有效金额")
            require(value.signum() > 0) { "金额必须大于 0" }
            // toPlainString avoids exponent form, so "1e3" parses and is passed on as "1000". "0"
            // and "-5" fail the require above, and its text becomes the message.
            queueQuickDraft(session, value.toPlainString(), parsed)
        } catch (error: Exception) {
            postMessage(error.message ?: "记账失败")
        }
    }

    fun revokeLocalEntry(id: String) {
        // The undo attached to the message also runs through runAction, so a failed restore shows
        // up as a message too.
        runAction { services.ledger.withBook { it.revokeEntry(id) } }
            ?.let { feedback.postMessage("已撤销记录") { runAction { revokeLocalEntryRestore(this, id) } } }
    }

    fun confirmDraft(id: String) {
        runAction { services.ledger.withBook { it.confirmDraft(id) } }?.let { postMessage("已入账") }
    }

    fun rejectDraft(id: String) {
        runAction { services.ledger.withBook { it.rejectDraft(id) } }
            ?.let { feedback.postMessage("已忽略") { runAction { rejectLocalDraftRestore(this, id) } } }
    }

    /** Edits a pending draft's amount, category and counterparty. */
    fun editDraft(id: String, amount: String, category: String, counterparty: String) {
        runAction {
            val value = amount.trim().toBigDecimalOrNull()?.takeIf { it.signum() > 0 } ?: throw IllegalArgumentException("请输入有效金额")
            // getValue throws for an unknown id, and runAction turns that into a message. A blank
            // category or counterparty is stored as null.
            services.ledger.withBook { book ->
                book.updateDraft(id, book.drafts.getValue(id).input.copy(amount = value, category = category.ifBlank { null }, counterparty = counterparty.ifBlank { null }))
            }
        }?.let { postMessage("已更新待核对记录") }
    }

    /** Corrects a posted entry; the message's undo puts back the input it had before. */
    fun editEntry(id: String, amount: String, category: String, counterparty: String) {
        runAction {
            val value = amount.trim().toBigDecimalOrNull()?.takeIf { it.signum() > 0 } ?: throw IllegalArgumentException("请输入有效金额")
            // The entry's input is read before the correction, so the undo can restore it through
            // saveEditCorrection together with the revised result.
            val before = services.ledger.peek { it.inputForEntry(id) }
            val revised = services.ledger.withBook { it.correctEntry(id, before.copy(amount = value, category = category.ifBlank { null }, counterparty = counterparty.ifBlank { null })) }
            feedback.postMessage("已修改记录") { runAction { saveEditCorrection(revised, before) } }
        }
    }

    /** Brings an account to the balance the user read off the bank or wallet. */
    fun reconcile(accountId: String, balance: String) {
        runAction {
            val target = balance.trim().toBigDecimalOrNull() ?: throw IllegalArgumentException("请输入有效余额")
            // The adjustment is stamped with the current time. A null result counts as empty, and
            // an empty result means the balance already matched.
            services.ledger.withBook { it.reconcileAccount(accountId, target, System.currentTimeMillis()) }.orEmpty()
        }?.let { postMessage(if (it.isEmpty()) "余额一致，无需调整" else "已按余额核对调整") }
    }

    fun saveLearning(state: RecognitionLearningState) {
        learningSettings.save(state)
        // State is reloaded from storage rather than set to the argument, so the UI shows what was
        // actually stored; the next two save methods follow the same pattern.
        learning.value = learningSettings.load()
    }

    fun saveSimilar(state: SimilarMemoryState) {
        similarSettings.save(state)
        similar.value = similarSettings.load()
    }

    fun saveAccessibility(state: AccessibilityExperimentState) {
        accessibilitySettings.save(state)
        accessibility.value = accessibilitySettings.load()
    }

    /** A template rule decision (enable, approve auto-post, …) against the ledger's evidence. */
    fun decideTemplate(ruleId: String, action: TemplateAction) {
        // The decision reads the book through peek rather than withBook, so the ledger itself is
        // not changed here.
        runAction { services.ledger.peek { services.templates.decide(it, ruleId, action) } }?.let { templateRevision.intValue++ }
    }

    /** Bumped whenever template rule states change, so the learning page reads them again. */
    val templateRevision = mutableIntStateOf(0)

    fun saveBudget(raw: String) {
        runAction { saveBudgetValue(this, raw) }
    }

    /** Runs a ledger action and shows its error as a message; null when it failed. */
    private fun <T> runAction(block: () -> T): T? = try {
        // Only Exception is caught, and a null message falls back to 操作失败. A block that returns
        // Unit still gives a non-null Unit on success, so chained messages fire.
        block()
    } catch (error: Exception) {
        postMessage(error.message ?: "操作失败")
        null
    }

    /** Reads the listener's state and, when access is granted but it is down, asks for a rebind. */
    fun refreshNotificationListenerState() {
        // A failing access check counts as not granted.
        val granted = runCatching { isNotificationListenerAccessGranted(applicationContext) }.getOrDefault(false)
        val health = services.notificationHealth
        notificationAccess.value = granted
        notificationRuntime.value = notificationListenerRuntimeStatus(granted, health.snapshot.value.connected)
        // claimRebind decides whether this call may ask; a rebind is requested only when it
        // returns true.
        if (health.claimRebind(granted)) requestPaymentNotificationListenerRebind(applicationContext)
    }

    /**
     * A shared or picked screenshot: the local trace first (the plain build has no local OCR, and
     * says so), then the authorised remote model; a complete financial result becomes a draft to
     * review.
     */
    fun acceptSharedImage(uri: String) {
        noteUnlockActivity()
        // Incremented for each screenshot and again on background cancellation. This job compares
        // its captured value with recognitionRevision before it uses the model result.
        val revision = ++recognitionRevision
        recognitionJob?.cancel()
        recognitionReplay.value = RecognitionReplayUi(imageRef = uri, running = true, summary = "正在识别截图")
        recognitionJob = viewModelScope.launch {
            val input = RecognitionInput("capture:$uri", revision, RecognitionSource.SelectedImage, System.currentTimeMillis(), imageRef = uri)
            val config = remoteSettings.loadConfig()
            // Taken with the config: a revoked grant or another profile stops the later stages.
            val call = remoteSettings.callContext()
            // With the model authorised, what the rules cannot read goes on to its text and vision stages.
            val authorised = config.grant() != null
            // Without a grant, the default policy is used and no remote stage is run.
            val policy = if (authorised) RecognitionPolicy(experimentEnabled = true, textModelEnabled = true, visionModelEnabled = true) else RecognitionPolicy()
            val trace = RecognitionCoordinator(RecognitionOcrProvider.create(applicationContext)).replayImage(input, policy)
            // 负样本记忆 and the similar-scene shadow read the image's canonical pixels before the model is asked.
            val remembered = learningSettings.load()
            val similarState = similarSettings.load()
            val shadowOn = similarState.shadowEnabled
            val now = System.currentTimeMillis()
            val fresh = trace.result.verdict == RecognitionVerdict.Financial
            // Pixels are prepared only when the model is authorised and either negative memory or
            // the shadow is on; otherwise both memory paths below are skipped.
            val canonical = if (!authorised || !(remembered.negativeMemoryEnabled || shadowOn)) null else try {
                ExactImageFingerprintPreprocessor(applicationContext).prepare(uri)
            } catch (error: Exception) {
                // An unreadable image is reported by the replay's own preparation below.
                if (error is java.util.concurrent.CancellationException) throw error
                // Reached only for failures other than cancellation; canonical then stays null.
                null
            }
            if (remembered.negativeMemoryEnabled && canonical != null) {
                // A hit ends the run before any model request, and the replay it leaves is not
                // marked running.
                LearningManagement.findExactMemory(remembered.memories, learningSecret, input, ExactMemoryModality.NormalizedImage, canonical, now, false, fresh)?.let { memory ->
                    recognitionReplay.value = RecognitionReplayUi(imageRef = uri, summary = "负样本记忆命中：${memory.reason}，未请求模型")
                    return@launch postMessage("截图已跳过：负样本记忆命中，未请求模型")
                }
            }
            // Features exist only when there are pixels and an accepted region; otherwise the
            // review below gets null.
            val features = canonical?.let { pixels -> SimilarImageShadow.acceptedRegion()?.let { reviewSimilarMemoryFeatures(this@MainViewModel, input, pixels, it) } }
            // Only recorded (a shadow): the region manifest decides whether it could ever stop a recognition.
            val shadowReason = if (!shadowOn || canonical == null) null else SimilarMemoryManagement.review(
                similarState.memories, input, features, now, false, fresh, trace.result.conflicts.isNotEmpty(),
                SimilarMemoryPolicy(shadowEnabled = true, deviceValidated = SimilarImageShadow.DEVICE_VALIDATED),
            ).reason
            val remote = if (!authorised) null else try {
                RemoteReplaySession(
                    RemoteRecognitionClient(customConfig = config.takeIf { it.customModel }), remoteSettings, call,
                    experimentEnabled = true, imageNetworkAllowed = { true }, prepareImage = { RemoteImagePreprocessor(applicationContext).prepare(uri) },
                    stillCurrent = { revision == recognitionRevision && call.stillMatches(remoteSettings.callContext()) },
                ).run(input, trace, policy, config)
            } catch (error: Exception) {
                // An image that cannot be read or is too large, or a model changed mid-replay, says why
                // instead of ending the app; only this job's own cancellation ends it quietly.
                if (error is java.util.concurrent.CancellationException && !isActive) throw error
                recognitionReplay.value = RecognitionReplayUi(imageRef = uri, summary = error.message.orEmpty())
                return@launch postMessage("截图识别失败：${error.message}")
            }
            // A newer screenshot or a background cancellation changed the revision while the model
            // ran, so this result is dropped without touching the replay, the memories or the
            // ledger.
            if (revision != recognitionRevision) return@launch
            val result = remote?.finalResult ?: trace.result
            // A non-payment verdict is remembered (and its similar scene, with the shadow on and features at hand).
            val modelResult = remote?.remoteResults?.lastOrNull()
            // Learning needs both the pixels and at least one model result.
            // rememberExactNonFinancial may return null, and then nothing is saved.
            if (remembered.negativeMemoryEnabled && canonical != null && modelResult != null) {
                LearningManagement.rememberExactNonFinancial(
                    java.util.UUID.randomUUID().toString(), learningSecret, input, ExactMemoryModality.NormalizedImage, canonical, modelResult, now,
                )?.let { memory ->
                    learningSettings.load().let { saveLearning(it.copy(memories = it.memories + memory)) }
                    features?.takeIf { shadowOn }?.let { SimilarMemoryManagement.remember(memory, it, modelResult, now) }?.let { scene ->
                        similarSettings.load().let { saveSimilar(it.copy(memories = it.memories + scene)) }
                    }
                }
            }
            // Rules versus model, for the lab's observations.
            services.observations.record(
                recognitionObservationOf("capture:$uri", "截图", input.capturedAt, hashToken(uri), trace.result, remote?.remoteResults?.lastOrNull()),
            )
            val review = CaptureCandidateReview.review(RecognitionCandidate("capture", result))
            // Only a CNY amount becomes a draft; another currency says so instead.
            val refused = if (result.completeFinancial && review.unsupportedCurrency) "暂不支持币种 ${review.currency}，未生成草稿" else null
            // A draft is written only for a complete financial result that has an amount and a
            // transaction type. An ingest failure is shown as a message and leaves written null.
            val written = if (result.completeFinancial && refused == null && review.amount != null && review.transactionType != null) runAction {
                services.ledger.withBook { book ->
                    // The category that the confirmed history agrees on for this counterparty, if any.
                    val allowed = if (review.transactionType == "income") BookkeepingCatalog.incomeCategories else BookkeepingCatalog.expenseCategories
                    val category = CategorySuggestion.forCounterparty(review.counterparty, ConfirmedRecordSource.from(book), allowed.toSet())
                    // The external id ties the draft to this image uri, and the timestamp is taken
                    // at ingest, not at capture.
                    LedgerIntake.ingest(book, QuickDraft(Instant.now().toString(), review.transactionType, review.amount.toPlainString(), "CNY", review.counterparty, category, external_id = "capture:$uri"), "截图识别")
                }
            } else null
            // Missing fields, the rule decision's reason, the model's messages, then the refusal
            // and the shadow reason, all joined with "；".
            val summary = (result.missing + trace.decision.reason + remote?.remoteMessages.orEmpty() + listOfNotNull(refused, shadowReason)).joinToString("；")
            recognitionReplay.value = RecognitionReplayUi(imageRef = uri, summary = summary)
            postMessage(if (written != null) "截图已识别，待核对" else refused ?: "截图未识别出交易：$summary")
        }
    }

    /**
     * Bumping the revision makes the running job's stillCurrent check and its final revision check
     * fail, even if the cancellation lands too late.
     */
    fun cancelRecognitionForBackground() {
        recognitionRevision++
        recognitionJob?.cancel()
        recognitionJob = null
        // Only a running replay is marked cancelled; a finished summary stays as it is.
        if (recognitionReplay.value.running) recognitionReplay.value = recognitionReplay.value.copy(running = false, summary = "识别已取消")
    }

    /**
     * Example: two taps on one draft get 1 and then 2, and the first request then fails its
     * current check because the map holds 2.
     */
    fun nextDraftCategoryTaskRevision(id: String): Long = synchronized(draftCategoryRevisions) {
        ((draftCategoryRevisions[id] ?: 0L) + 1L).also { draftCategoryRevisions[id] = it }
    }

    /**
     * A request is current only while it is the latest one for the draft and the draft's
     * classification snapshot still equals the one taken when it was asked; an edit in between
     * makes the answer stale.
     */
    fun isDraftCategoryTaskCurrent(snapshot: DraftCategoryTaskSnapshot, requestRevision: Long): Boolean =
        synchronized(draftCategoryRevisions) { draftCategoryRevisions[snapshot.draftId] == requestRevision } &&
            services.ledger.peek { TrustedNotificationIntake.classificationSnapshot(it, snapshot.draftId) } == snapshot.draft

    /** Remote only, with the ledger's categories, and only while the request is still current. */
    fun draftClassifyPolicy(snapshot: DraftCategoryTaskSnapshot, requestRevision: Long): RecognitionOrchestrationPolicy =
        RecognitionOrchestrationPolicy.onlyRemote(
            authorized = { remoteSettings.loadConfig().grant() != null },
            categoryIds = (BookkeepingCatalog.expenseCategories + BookkeepingCatalog.incomeCategories).toSet(),
        ).copy(stillCurrent = { isDraftCategoryTaskCurrent(snapshot, requestRevision) })

    /** 补全分类: asks the model for the category of a pending draft that has none. */
    fun completeDraftCategory(id: String) {
        // Returns quietly when the id has no classification snapshot.
        val draft = services.ledger.peek { TrustedNotificationIntake.classificationSnapshot(it, id) } ?: return
        // A draft with a source event key is treated as coming from a notification; every other
        // draft is treated as a selected image.
        val source = if (draft.input.sourceEventKey != null) RecognitionSource.Notification else RecognitionSource.SelectedImage
        val snapshot = DraftCategoryTaskSnapshot(id, draft)
        // The vocabulary matches the draft's type, while draftClassifyPolicy allows both lists.
        val vocabulary = (if (draft.input.transactionType == "income") BookkeepingCatalog.incomeCategories else BookkeepingCatalog.expenseCategories).toSet()
        viewModelScope.launch {
            feedback.runTask("分类补全结束", announce = false) {
                MainViewModelCompleteDraftCategory(id, draft.input, this@MainViewModel, source, snapshot, vocabulary, draft).execute()
            }
        }
    }

    /** Debuggable demo capture: a small ledger to show, written only into a book with no records. */
    fun seedDemoIfEmpty() {
        // Any existing entry or draft leaves the book untouched, so the demo records never mix
        // with real ones.
        services.ledger.withBook { book ->
            if (book.entries.isNotEmpty() || book.drafts.isNotEmpty()) return@withBook
            // All three demo records, the income included, are posted against the default expense
            // source account for CNY.
            val source = book.defaultSourceAccountId("expense", "CNY")
            val now = Instant.now()
            listOf(
                QuickDraft(now.minus(3, ChronoUnit.DAYS).toString(), "income", "8000", "CNY", "公司", "工资"),
                QuickDraft(now.minus(1, ChronoUnit.DAYS).toString(), "expense", "32.50", "CNY", "食堂", "餐饮"),
                QuickDraft(now.toString(), "expense", "6", "CNY", "地铁", "交通"),
            ).forEach { LedgerIntake.postManual(book, it, source) }
        }
    }

    /** 测试连接: probes the endpoint with the token typed (or saved); the result fills remoteSetup. */
    fun testRemote(testVision: Boolean) {
        // The trimmed endpoint is written back, so the field shows exactly what was tested.
        val endpoint = remoteEndpointInput.value.trim()
        remoteEndpointInput.value = endpoint
        // A blank token field tests the saved token.
        val token = remoteTokenInput.value.ifBlank { remoteSettings.token() }
        val config = remoteConfig.value
        // Each test gets a new revision, which is passed to runRemoteProbe with the token hash and
        // the generation the test ran against.
        val revision = ++remoteProbeRevision
        viewModelScope.launch {
            feedback.runTask("连接测试完成", announce = false) {
                runRemoteProbe(
                    testVision, endpoint, token, config.modelName.takeIf { config.customModel }, config.responsesApi,
                    revision, hashToken(token), config.authorizationGeneration,
                )
                // Posts the error that runRemoteProbe left in remoteSetup, if there is one;
                // otherwise posts the pass message.
                remoteSetup.value.error?.let(::postMessage) ?: postMessage(if (testVision) "图片测试通过" else "连接测试通过")
            }
        }
    }

    /** 授权: only a probe of the endpoint, token and generation still in use can be authorised. */
    fun authorizeRemote() {
        val setup = remoteSetup.value
        val current = remoteConfig.value
        val probed = setup.capabilities ?: return postMessage("请先测试连接")
        // The token is hashed the same way testRemote hashes it, so a test that used the saved
        // token still matches.
        val tokenHash = hashToken(remoteTokenInput.value.ifBlank { remoteSettings.token() })
        // The probe is compared with the saved config's endpoint, not the input field.
        if (setup.probedEndpoint != current.endpoint || setup.probedTokenHash != tokenHash ||
            setup.probedAuthorizationGeneration != current.authorizationGeneration
        ) return postMessage("设置已变化，请重新测试连接")
        // The generation goes up with each grant, so this probe's recorded generation no longer
        // matches and it cannot authorise a second time.
        saveRemoteConfig(current.copy(authorized = true, serverIdentity = probed.certificateIdentity, authorizationGeneration = current.authorizationGeneration + 1))
        postMessage("已授权远程模型")
    }

    fun revokeRemote() {
        val current = remoteConfig.value
        // Revoking also bumps the generation and clears the probe result, so a new test is needed
        // before authorising again.
        saveRemoteConfig(current.copy(authorized = false, serverIdentity = "", authorizationGeneration = current.authorizationGeneration + 1))
        remoteSetup.value = RemoteSetupUi()
        postMessage("已撤销远程模型授权")
    }

    /** Remote profiles: a new empty one becomes active; switching or removing reloads the setup. */
    fun addRemoteProfile() {
        val id = java.util.UUID.randomUUID().toString()
        // The name counts the existing profiles: with two stored, the new one is "配置 3".
        remoteSettings.profiles.upsert(RemoteModelProfile(id, "配置 ${remoteSettings.profiles.profiles().size + 1}", updatedAtMillis = System.currentTimeMillis()))
        switchRemoteProfile(id)
    }

    fun switchRemoteProfile(id: String) {
        remoteSettings.switchProfile(id)
        reloadRemote()
    }

    fun removeRemoteProfile(id: String) {
        remoteSettings.removeProfile(id)
        reloadRemote()
    }

    /**
     * Resets all remote state from the active profile; the typed token and the last probe result
     * are discarded.
     */
    private fun reloadRemote() {
        remoteProfiles.value = remoteSettings.profiles.profiles()
        remoteConfig.value = remoteSettings.loadConfig()
        remoteEndpointInput.value = remoteConfig.value.endpoint
        remoteTokenInput.value = ""
        remoteTokenSaved.value = remoteSettings.token().isNotBlank()
        remoteSetup.value = RemoteSetupUi()
    }

    fun saveRemoteConfig(config: com.melvovan.privatefinance.recognition.android.RemoteRecognitionConfig) {
        remoteSettings.saveConfig(config)
        // Reloaded from storage after saving, so both the config and the profile list reflect what
        // was stored.
        remoteConfig.value = remoteSettings.loadConfig()
        remoteProfiles.value = remoteSettings.profiles.profiles()
    }

    /** The learning cloud's state as the page shows it; read off the main thread. */
    val learningCloudSummary = mutableStateOf("")
    val learningCloudAuthorized = mutableStateOf(false)

    fun refreshLearningCloud() {
        viewModelScope.launch {
            val sync = LearningCloudSync(applicationContext)
            // Both reads run on the IO dispatcher; the state is set after returning to the view
            // model's scope.
            val (summary, authorized) = withContext(Dispatchers.IO) { sync.summary() to sync.authorized() }
            learningCloudSummary.value = summary
            learningCloudAuthorized.value = authorized
        }
    }

    /** Runs a learning-cloud step off the main thread, shows its outcome, then the new state. */
    private fun learningCloudTask(success: String, block: suspend () -> Unit) {
        viewModelScope.launch {
            // The refresh runs after the task, so the new state follows the task's outcome.
            feedback.runTask(success) { withContext(Dispatchers.IO) { block() } }
            refreshLearningCloud()
        }
    }

    /** 授权 with a passkey: the relay's request options, the device's passkey prompt, then its assertion. */
    fun authorizeLearningCloudWithPasskey(activity: android.content.Context) = learningCloudTask("已授权学习数据上传") {
        val client = LearningRelayClient()
        val options = MainViewModelAuthorizeLearningCloudOptions(client).execute()
        // The relay's options are turned into their string form for the passkey request.
        val request = GetCredentialRequest(listOf(GetPublicKeyCredentialOption(options.toString())))
        // The prompt needs an activity context. A credential that is not a public-key credential
        // fails the cast inside the task.
        val passkey = CredentialManager.create(activity).getCredential(activity, request).credential as PublicKeyCredential
        MainViewModelAuthorizeLearningCloud(client, passkey.authenticationResponseJson.toByteArray(), this).execute()
    }

    fun authorizeLearningCloudWithAssertion(assertion: String) =
        learningCloudTask("已授权学习数据上传") { MainViewModelAuthorizeLearningCloudAssertion(this, assertion).execute() }

    fun uploadLearning() = learningCloudTask("学习数据已加密排队上传") {
        // Exports the learning and similar-memory state as it stands at this call.
        syncLearningCloud(LearningExport.encode(learning.value, similar.value))
    }

    fun continueLearningCloud() = learningCloudTask("已继续同步") { LearningCloudSync.enqueue(applicationContext) }

    fun revokeLearningCloud() {
        viewModelScope.launch {
            // The result tells whether the remote side confirmed; the cloud state is refreshed
            // afterwards either way.
            val remote = withContext(Dispatchers.IO) { revokeLearningCloudRevoked(this@MainViewModel) }
            postMessage(if (remote) "已撤销学习数据上传授权" else "本机已撤销授权；网关登出未确认")
            refreshLearningCloud()
        }
    }

    /**
     * Lowercase hex of the SHA-256 digest: 32 bytes give a 64-character string. Tokens are
     * compared only through these hashes.
     */
    fun hashToken(token: String): String =
        MessageDigest.getInstance("SHA-256").digest(token.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        /**
         * Settings keys; the budget value is stored as text.
         */
        const val BUDGET_KEY = "budget_variable_month_cny"
        const val PRIVACY_KEY = "privacy_accepted_v1"
    }
}
