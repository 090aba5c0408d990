/*
 * Builds the notification auto-bookkeeping screen and the recognition lab's home, recognize, learn
 * and model pages, all as lazy lists framed by the private Pane. Each screen reads view model and
 * service state while composing and writes changes back through the view model's save, decide,
 * refresh and authorize calls, usually by copying the current settings object with one field
 * changed. The lab home moves between pages by passing route strings to LocalFinanceNavigator, and
 * RecognitionLabPane picks a page by its phase text. Some reads exist only so that a change in
 * that state recomposes the page.
 */
package com.melvovan.privatefinance.ui

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.melvovan.privatefinance.MainViewModel
import com.melvovan.privatefinance.recognition.android.AccessibilityExperimentProvider
import com.melvovan.privatefinance.recognition.android.ExternalWeightPackSection
import com.melvovan.privatefinance.recognition.android.LearningExport
import com.melvovan.privatefinance.recognition.android.LocalModelProvider
import com.melvovan.privatefinance.recognition.android.RecognitionOcrProvider
import com.melvovan.privatefinance.recognition.android.SimilarLiveSuppressProvider
import com.melvovan.privatefinance.recognition.android.TemplateAction
import com.melvovan.privatefinance.recognition.android.label
import com.melvovan.privatefinance.recognition.core.LearningManagement
import com.melvovan.privatefinance.recognition.core.LearnedRuleLifecycle
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Navigation for panes that lead on to other pages (the lab home). */
val LocalFinanceNavigator = staticCompositionLocalOf<(String) -> Unit> { {} }

/**
 * The title is the list's first item and the caller's items follow it; the caller's modifier is
 * applied before the size and padding, so a background it carries covers the whole screen, padded
 * edges included.
 */
@Composable
private fun Pane(title: String, modifier: Modifier = Modifier, content: LazyListScope.() -> Unit) {
    LazyColumn(modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { FinanceText(title, Modifier.padding(top = 12.dp), style = MaterialTheme.typography.headlineSmall) }
        content()
    }
}

/**
 * The whole row is the toggle target and the Switch takes no callback of its own, so one tap fires
 * onChange once; a disabled row also greys out the switch.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    Row(Modifier.toggleable(checked, enabled, Role.Switch, onChange), verticalAlignment = Alignment.CenterVertically) {
        FinanceText(label, Modifier.weight(1f))
        Switch(checked, null, enabled = enabled)
    }
}

/**
 * Formats epoch milliseconds as an ISO-8601 instant in UTC, and shows a dash when there is no time
 * yet.
 */
private fun time(at: Long?) = at?.let { Instant.ofEpochMilli(it).toString() } ?: "—"

/** Notification auto-bookkeeping: the source switches and the listener's health. */
@Composable
fun AutoBookkeepingPane(viewModel: MainViewModel) {
    // The settings are read once per composition; every switch below writes a full copy of this
    // snapshot with one field changed.
    val settingsState = viewModel.services.autoSettings.state
    val auto = settingsState.value
    val health = viewModel.services.notificationHealth.snapshot.value
    val context = LocalContext.current
    // The single write path for the settings, which the switches below all use.
    fun update(next: com.melvovan.privatefinance.notify.AutoSettings) = viewModel.services.autoSettings.update(next)
    Pane("自动记账") {
        item {
            FinancePanel(Modifier.fillMaxWidth()) {
                SwitchRow("开启通知记账", auto.enabled) { update(auto.copy(enabled = it)) }
                // The per-source switches are disabled while the master switch is off, but they
                // keep their values, so those come back when it is turned on again.
                SwitchRow("微信", auto.wechat, auto.enabled) { update(auto.copy(wechat = it)) }
                SwitchRow("支付宝", auto.alipay, auto.enabled) { update(auto.copy(alipay = it)) }
                SwitchRow("短信", auto.sms, auto.enabled) { update(auto.copy(sms = it)) }
                SwitchRow("其他", auto.other, auto.enabled) { update(auto.copy(other = it)) }
                SwitchRow("高置信度自动入账", auto.autoPost, auto.enabled) { update(auto.copy(autoPost = it)) }
                SwitchRow("远程模型补全", auto.remoteModel, auto.enabled) { update(auto.copy(remoteModel = it)) }
            }
        }
        item {
            FinancePanel(Modifier.fillMaxWidth()) {
                // Reports both whether notification access is granted and the listener's runtime
                // state as the view model holds them.
                FinanceText("通知读取权限：${if (viewModel.notificationAccess.value) "已授权" else "未授权"} · ${viewModel.notificationRuntime.value}")
                FinanceText("最近回调 ${time(health.lastCallbackAt)} · 最近识别 ${time(health.lastRecognizedAt)} ${health.lastRecognizedSource.orEmpty()}")
                FinanceText("已隐藏的无关通知 ${health.hiddenNoiseCount} 条", color = MaterialTheme.colorScheme.onSurfaceVariant)
                FinanceButton({
                    // The flag lets the settings screen open from a context that is not an
                    // activity.
                    context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }, Modifier.fillMaxWidth(), primary = false, text = "打开通知读取设置")
                FinanceButton(viewModel::refreshNotificationListenerState, Modifier.fillMaxWidth(), primary = false, text = "刷新状态")
            }
        }
        // One panel per recorded outcome in the health snapshot, each showing source, message,
        // time, reason code and summary.
        items(health.outcomes) { row ->
            FinancePanel(Modifier.fillMaxWidth()) {
                FinanceText("${row.source} · ${row.message}")
                FinanceText("${time(row.at)} · ${row.reasonCode} · ${row.summary}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** The lab home: the 识别 / 学习 / 模型 pages, the experiment switches and the plain build's parts. */
@Composable
fun ExperimentLabHomePane(viewModel: MainViewModel) {
    // Navigation comes from the composition local; outside a provider the default does nothing
    // when a button is pressed.
    val navigate = LocalFinanceNavigator.current
    // Reloads the learning settings once on entering, so the switches show what is stored.
    androidx.compose.runtime.LaunchedEffect(Unit) { viewModel.refreshLearning() }
    val learning = viewModel.learning.value
    val similar = viewModel.similar.value
    val accessibility = viewModel.accessibility.value
    Pane("识别实验室") {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FinanceButton({ navigate(LAB_RECOGNIZE) }, text = "识别")
                FinanceButton({ navigate(LAB_LEARN) }, text = "学习")
                FinanceButton({ navigate(LAB_MODEL) }, text = "模型")
            }
        }
        item {
            FinancePanel(Modifier.fillMaxWidth()) {
                SwitchRow("规则学习", learning.learningEnabled) { viewModel.saveLearning(learning.copy(learningEnabled = it)) }
                SwitchRow("负样本记忆", learning.negativeMemoryEnabled) { viewModel.saveLearning(learning.copy(negativeMemoryEnabled = it)) }
                SwitchRow("相似场景影子实验", similar.shadowEnabled) { viewModel.saveSimilar(similar.copy(shadowEnabled = it)) }
                // This switch is enabled only when the accessibility provider allows the
                // experiment to be toggled in this build.
                SwitchRow("无障碍采集实验", accessibility.experimentEnabled, AccessibilityExperimentProvider.canToggleExperiment) {
                    viewModel.saveAccessibility(accessibility.copy(experimentEnabled = it))
                }
            }
        }
        // Lists why each optional part is absent, using the reasons the providers give.
        item {
            FinancePanel(Modifier.fillMaxWidth()) {
                FinanceText("本构建未包含的部分", style = MaterialTheme.typography.titleMedium)
                FinanceText("端侧模型：${LocalModelProvider.unavailableReason}")
                FinanceText("本地 OCR：${if (RecognitionOcrProvider.available) "可用" else "普通版未包含本地 OCR"}")
                FinanceText("无障碍采集：${AccessibilityExperimentProvider.unavailableReason}")
                // The hand-test line appears only once a hand-test result exists.
                viewModel.accessibilityHandTest.value?.let { FinanceText("手测：${it.packageName} · ${it.decision.label()} · ${it.reason}") }
                FinanceText("相似实抑制：${SimilarLiveSuppressProvider.unavailableReason}")
            }
        }
    }
}

/**
 * One lab page by phase. learnMode lets the learning page change rules and memories (otherwise it
 * only lists them); whiteLight draws the page on plain white.
 */
@Composable
fun RecognitionLabPane(viewModel: MainViewModel, recognitionPhase: String, learnMode: Boolean = false, whiteLight: Boolean = false) {
    // With whiteLight the page is drawn on plain white; otherwise the backdrop behind it shows
    // through.
    val modifier = if (whiteLight) Modifier.background(Color.White) else Modifier
    Pane("识别实验室 · $recognitionPhase", modifier) {
        // 识别 and 学习 have pages of their own; any other phase text, including unknown ones, shows
        // the model page.
        when (recognitionPhase) {
            "识别" -> recognizePage(viewModel)
            "学习" -> learnPage(viewModel, learnMode)
            else -> item { ModelPage(viewModel) }
        }
    }
}

/**
 * An image picker, then the latest replay: the image reference, its summary (with a fallback text
 * when the summary is blank) and its stage when one is set.
 */
private fun LazyListScope.recognizePage(viewModel: MainViewModel) {
    item { PickImage(viewModel) }
    item {
        val replay = viewModel.recognitionReplay.value
        FinancePanel(Modifier.fillMaxWidth()) {
            FinanceText("图片：${replay.imageRef ?: "未选择"}")
            FinanceText(replay.summary.ifBlank { "本地 OCR：普通版未包含本地 OCR" })
            replay.stage?.let { FinanceText("阶段：$it") }
        }
    }
}

@Composable
private fun PickImage(viewModel: MainViewModel) {
    // Picking nothing returns a null uri and changes nothing; a picked image goes to the view
    // model as a string uri, the same path used for shared images.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { viewModel.acceptSharedImage(it.toString()) } }
    FinanceButton({ pick.launch("image/*") }, Modifier.fillMaxWidth(), text = "选择图片")
}

/**
 * Lists template proposals, learned rules and memories, and offers review, export and cloud
 * upload. learnMode decides whether rules and memories can be changed.
 */
private fun LazyListScope.learnPage(viewModel: MainViewModel, learnMode: Boolean) {
    // Read under the ledger's and the rules' state, so a decision or a new entry shows at once.
    viewModel.ledger.value
    viewModel.templateRevision.intValue
    // Proposals are recomputed from the ledger on every recomposition of this page rather than
    // cached.
    val proposals = viewModel.services.ledger.peek { viewModel.services.templates.proposals(it) }
    item { FinanceText("模板建议（来自已确认的账目）", style = MaterialTheme.typography.titleMedium) }
    if (proposals.isEmpty()) item { FinanceText("暂无建议：同一对方与分类至少需要 5 笔已确认记录。", color = MaterialTheme.colorScheme.onSurfaceVariant) }
    // Keyed by candidate id, so each panel keeps its identity when proposals come and go.
    items(proposals, key = { it.draft.candidateId }) { proposal ->
        val state = proposal.state
        FinancePanel(Modifier.fillMaxWidth()) {
            FinanceText("${proposal.draft.candidateId} → ${proposal.draft.category}")
            FinanceText("${proposal.reason()} · 影子回放 ${proposal.validation.reason()}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Reads as enabled, with the auto-post note when that is allowed; otherwise as needing
            // review; otherwise as not enabled.
            FinanceText(if (state.participatesInRules) "已启用" + if (state.mayAutoPost) " · 允许自动入账" else "" else if (state.needsReview) "需复核" else "未启用")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Enabling is offered only for offerable proposals, and approving auto-post only
                // once the rule takes part in rules.
                if (!state.enabled) FinanceButton({ viewModel.decideTemplate(state.ruleId, TemplateAction.Enable) }, enabled = proposal.isOfferable, text = "启用")
                else FinanceButton({ viewModel.decideTemplate(state.ruleId, TemplateAction.Disable) }, primary = false, text = "停用")
                if (!state.autoPostApproved) FinanceButton({ viewModel.decideTemplate(state.ruleId, TemplateAction.ApproveAutoPost) }, primary = false, enabled = state.participatesInRules, text = "允许自动入账")
                else FinanceButton({ viewModel.decideTemplate(state.ruleId, TemplateAction.RevokeAutoPost) }, primary = false, text = "撤销自动入账")
            }
        }
    }
    item {
        FinanceButton({
            // Rules changed by the review are counted for the message; bumping the revision
            // counter makes the page read it again and re-derive the proposals.
            val changed = viewModel.services.ledger.peek { viewModel.services.templates.applyRuleFeedback(it) }
            viewModel.templateRevision.intValue++
            viewModel.postMessage(if (changed.isEmpty()) "没有需要复核的规则" else "已暂停 ${changed.size} 条规则待复核")
        }, Modifier.fillMaxWidth(), primary = false, text = "按撤销与修改复核规则")
    }
    // The learning snapshot that the rule buttons and clear buttons below copy from when they
    // save.
    val learning = viewModel.learning.value
    item {
        // The notification listener learns in the background: read its rules and memories on opening.
        androidx.compose.runtime.LaunchedEffect(Unit) { viewModel.refreshLearning() }
        // The similar-memory count is read straight from the view model, apart from the learning
        // snapshot.
        FinanceText("学到的规则 ${learning.rules.size} 条 · 负样本记忆 ${learning.memories.size} 条 · 相似记忆 ${viewModel.similar.value.memories.size} 条", style = MaterialTheme.typography.titleMedium)
    }
    // The "rule-" prefix keeps these keys apart from the proposals' candidate ids, because every
    // key in one lazy list must be unique.
    items(learning.rules, key = { "rule-" + it.id }) { rule ->
        FinancePanel(Modifier.fillMaxWidth()) {
            FinanceText("${rule.definition.directionAnchor} · ${rule.definition.amountAnchor} · ${rule.lifecycle}")
            rule.pauseReason?.let { FinanceText(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            if (learnMode) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Swaps the rule with the same id in the current snapshot and saves the whole
                // learning state; rules with other ids stay as they are.
                fun replace(next: com.melvovan.privatefinance.recognition.core.LearnedRule) =
                    viewModel.saveLearning(learning.copy(rules = learning.rules.map { if (it.id == rule.id) next else it }))
                // Enable appears only in the ReadyToEnable stage, while pause and revoke are
                // always offered in learn mode.
                if (rule.lifecycle == LearnedRuleLifecycle.ReadyToEnable) FinanceButton({ replace(LearningManagement.enable(rule)) }, text = "启用")
                FinanceButton({ replace(LearningManagement.pause(rule, "用户暂停")) }, primary = false, text = "暂停")
                FinanceButton({ replace(LearningManagement.revoke(rule)) }, primary = false, text = "撤销")
            }
        }
    }
    // Clearing saves the learning or the similar state with an empty memory list, leaving the
    // rules untouched.
    if (learnMode) item {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FinanceButton({ viewModel.saveLearning(learning.copy(memories = emptyList())) }, primary = false, text = "清空负样本记忆")
            FinanceButton({ viewModel.saveSimilar(viewModel.similar.value.copy(memories = emptyList())) }, primary = false, text = "清空相似记忆")
        }
    }
    // Observations, export and cloud upload are placed at the end in both modes.
    item { Observations(viewModel) }
    item { ExportLearning(viewModel) }
    item { LearningCloud(viewModel) }
}

/** The learning cloud: authorise with a passkey or a pasted NAS enrolment assertion, upload, continue, revoke. */
@Composable
private fun LearningCloud(viewModel: MainViewModel) {
    // The pasted assertion lives only in composition memory and is lost when the pane leaves.
    var assertion by remember { mutableStateOf("") }
    // Reloads the cloud authorization state and summary once on entering.
    androidx.compose.runtime.LaunchedEffect(Unit) { viewModel.refreshLearningCloud() }
    FinancePanel(Modifier.fillMaxWidth()) {
        FinanceText("学习数据上传（加密后经网关归档到群晖）", style = MaterialTheme.typography.titleMedium)
        FinanceText(if (viewModel.learningCloudAuthorized.value) "已授权" else "未授权")
        FinanceText(viewModel.learningCloudSummary.value, color = MaterialTheme.colorScheme.onSurfaceVariant)
        val activity = androidx.compose.ui.platform.LocalContext.current
        // The current context goes to the passkey flow, which starts from here.
        FinanceButton({ viewModel.authorizeLearningCloudWithPasskey(activity) }, Modifier.fillMaxWidth(), text = "用通行密钥授权")
        FinanceField(assertion, { assertion = it }, "群晖注册断言")
        FinanceButton({ viewModel.authorizeLearningCloudWithAssertion(assertion) }, Modifier.fillMaxWidth(), primary = false, text = "用断言授权")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FinanceButton(viewModel::uploadLearning, text = "上传")
            FinanceButton(viewModel::continueLearningCloud, primary = false, text = "继续同步")
            FinanceButton(viewModel::revokeLearningCloud, primary = false, text = "撤销")
        }
    }
}

@Composable
private fun Observations(viewModel: MainViewModel) {
    // The filter and the revision counter are local; the revision exists only to force the rows
    // below to be read again.
    var differingOnly by remember { mutableStateOf(false) }
    var revision by remember { mutableStateOf(0) }
    val archive = viewModel.services.observations
    // The archive reads are remembered under the filter, the revision and the ledger value, so
    // clearing the archive bumps the revision to make the emptied list show.
    val rows = remember(differingOnly, revision, viewModel.ledger.value) { if (differingOnly) archive.differing() else archive.observations() }
    FinancePanel(Modifier.fillMaxWidth()) {
        FinanceText("规则与模型对照 ${rows.size} 条", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FinanceButton({ differingOnly = false }, primary = !differingOnly, text = "全部")
            FinanceButton({ differingOnly = true }, primary = differingOnly, text = "有差异")
            // Clearing the archive and bumping the revision happen together so the panel updates
            // at once.
            FinanceButton({ archive.clear(); revision++ }, primary = false, text = "清空")
        }
        // Only the last twenty rows are drawn, while the heading counts them all; a missing rule
        // or model value shows as a dash.
        rows.takeLast(20).forEach { observation ->
            FinanceText("${observation.source} · ${time(observation.at)} · " + observation.comparisons.joinToString { "${it.field}: ${it.ruleValue ?: "—"} / ${it.modelValue ?: "—"}" })
        }
    }
}

@Composable
private fun ExportLearning(viewModel: MainViewModel) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // A cancelled save dialog gives a null uri and nothing is written; otherwise the export runs
    // in the remembered scope under runTask's success message.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) scope.launch {
            viewModel.feedback.runTask("已导出学习数据") {
                // Encodes the learning and similar state as they stand when the file is chosen,
                // not when the button was pressed.
                val bytes = LearningExport.encode(viewModel.learning.value, viewModel.similar.value)
                // The write runs on the IO dispatcher, and use closes the stream even when the
                // write fails.
                withContext(Dispatchers.IO) { context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) } }
            }
        }
    }
    // The suggested file name; the user can change it in the system dialog.
    FinanceButton({ export.launch("私财簿-学习数据.json") }, Modifier.fillMaxWidth(), primary = false, text = "导出学习数据")
}

/**
 * Shows the remote model's authorization, endpoint and token inputs and custom-model options, then
 * the stored profiles and daily limits, then the external weight pack section.
 */
@Composable
private fun ModelPage(viewModel: MainViewModel) {
    val config = viewModel.remoteConfig.value
    FinancePanel(Modifier.fillMaxWidth()) {
        FinanceText("远程模型", style = MaterialTheme.typography.titleMedium)
        FinanceText(if (config.authorized) "已授权：${config.endpoint}" else "未授权", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Endpoint and token are held as view model input state; they are applied only by the
        // authorize and test buttons, not as the user types.
        FinanceField(viewModel.remoteEndpointInput.value, { viewModel.remoteEndpointInput.value = it }, "服务地址（HTTPS）")
        FinanceField(viewModel.remoteTokenInput.value, { viewModel.remoteTokenInput.value = it }, if (viewModel.remoteTokenSaved.value) "令牌（已保存，留空沿用）" else "设备令牌或 API Key")
        // The switches and the model name field save the config at once, as a copy with one field
        // changed.
        SwitchRow("自定义模型（OpenAI 兼容）", config.customModel) { viewModel.saveRemoteConfig(config.copy(customModel = it)) }
        if (config.customModel) {
            // Each keystroke saves the config with the new model name.
            FinanceField(config.modelName, { viewModel.saveRemoteConfig(config.copy(modelName = it)) }, "模型名称")
            SwitchRow("使用 Responses 接口", config.responsesApi) { viewModel.saveRemoteConfig(config.copy(responsesApi = it)) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FinanceButton({ viewModel.testRemote(false) }, primary = false, text = "测试连接")
            FinanceButton({ viewModel.testRemote(true) }, primary = false, text = "测试图片")
        }
        // Shown only after a probe has returned capabilities: the protocol version and the first
        // 24 characters of the certificate identity.
        viewModel.remoteSetup.value.capabilities?.let { FinanceText("已探测：${it.value.protocol_version} · ${it.certificateIdentity.take(24)}…") }
        if (config.authorized) FinanceButton(viewModel::revokeRemote, Modifier.fillMaxWidth(), primary = false, text = "撤销授权")
        else FinanceButton(viewModel::authorizeRemote, Modifier.fillMaxWidth(), text = "授权")
    }
    FinancePanel(Modifier.fillMaxWidth()) {
        FinanceText("模型配置", style = MaterialTheme.typography.titleMedium)
        // The active profile is marked as current and has no switch button; every profile, the
        // active one included, can be deleted.
        val activeId = viewModel.remoteSettings.profiles.activeId()
        viewModel.remoteProfiles.value.forEach { profile ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FinanceText("${profile.displayName}${if (profile.id == activeId) "（当前）" else ""} · ${profile.endpoint.ifBlank { "未填写" }}", Modifier.weight(1f))
                if (profile.id != activeId) FinanceButton({ viewModel.switchRemoteProfile(profile.id) }, primary = false, text = "切换")
                FinanceButton({ viewModel.removeRemoteProfile(profile.id) }, primary = false, text = "删除")
            }
        }
        FinanceButton(viewModel::addRemoteProfile, Modifier.fillMaxWidth(), primary = false, text = "新建配置")
        val limits = config.limits()
        // Bytes are divided by 1024 twice with integer division, so a limit of 5,000,000 bytes
        // shows as 4 MB.
        FinanceText("每日上限：${limits.requestsPerDay} 次请求 · ${limits.visionRequestsPerDay} 次图片 · ${limits.bytesPerDay / 1024 / 1024} MB")
    }
    ExternalWeightPackSection(viewModel)
}

/**
 * Route names for navigation; the lab's pages sit under the lab prefix and are passed to
 * LocalFinanceNavigator from the lab home.
 */
const val ROUTE_AUTO = "auto"
const val ROUTE_LAB = "lab"
const val LAB_RECOGNIZE = "lab/recognize"
const val LAB_LEARN = "lab/learn"
const val LAB_MODEL = "lab/model"
