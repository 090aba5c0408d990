/*
 * Composes the unlocked app around one NavHost: the ledger home, the composer, a settings list
 * with one pane per section, and the auto-bookkeeping and lab screens, with a message line drawn
 * over all of them at the bottom. Every screen reads and writes through the MainViewModel passed
 * in. Routes are plain strings, and screens defined elsewhere get a navigate lambda through
 * LocalFinanceNavigator instead of the controller. The composer route follows the view model's
 * composer session: the home button opens or reopens the session before it navigates, and an
 * effect pops the route once the session is closed. The screenshot-protection snapshot and the
 * foreground callbacks come from the caller and are only passed on to the settings pane.
 */
package com.melvovan.privatefinance

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.melvovan.privatefinance.ledger.LedgerExport
import com.melvovan.privatefinance.ledger.LedgerUiState
import com.melvovan.privatefinance.security.ScreenshotAccessSnapshot
import com.melvovan.privatefinance.sync.WebDavBackup
import com.melvovan.privatefinance.ui.AtmospherePicker
import com.melvovan.privatefinance.ui.AutoBookkeepingScreen
import com.melvovan.privatefinance.ui.ExperimentLabHomeAltScreen
import com.melvovan.privatefinance.ui.ExperimentLabHomeScreen
import com.melvovan.privatefinance.ui.LAB_LEARN
import com.melvovan.privatefinance.ui.LAB_MODEL
import com.melvovan.privatefinance.ui.LAB_RECOGNIZE
import com.melvovan.privatefinance.ui.LocalFinanceNavigator
import com.melvovan.privatefinance.ui.ROUTE_AUTO
import com.melvovan.privatefinance.ui.ROUTE_LAB
import com.melvovan.privatefinance.ui.RecognitionLearnAltScreen
import com.melvovan.privatefinance.ui.RecognitionLearnScreen
import com.melvovan.privatefinance.ui.RecognitionModelScreen
import com.melvovan.privatefinance.ui.RecognitionRecognizeScreen
import com.melvovan.privatefinance.ui.ComposerPaneScreen
import com.melvovan.privatefinance.ui.FinanceAtmosphere
import com.melvovan.privatefinance.ui.FinanceButton
import com.melvovan.privatefinance.ui.FinanceField
import com.melvovan.privatefinance.ui.FinancePanel
import com.melvovan.privatefinance.ui.FinanceText
import com.melvovan.privatefinance.ui.LocalSurfaceStyle
import com.melvovan.privatefinance.ui.SurfaceStyle
import com.melvovan.privatefinance.ui.ReportRange
import com.melvovan.privatefinance.ui.SettingsHomeRow
import com.melvovan.privatefinance.ui.ScreenshotControl
import com.melvovan.privatefinance.ui.ScreenshotItemContent
import com.melvovan.privatefinance.ui.SettingsItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Destination routes. Settings sections hang off ROUTE_SETTINGS as "settings/{section}", for
 * example "settings/budget", and SettingsPane receives only the part after the slash.
 */
const val ROUTE_HOME = "home"
const val ROUTE_COMPOSER = "composer"
const val ROUTE_SETTINGS = "settings"

/** The unlocked app: the ledger home, the composer and settings, with the message line below. */
@Composable
fun FinanceApp(
    viewModel: MainViewModel,
    shortcutCapture: ShortcutCapture?,
    screenshotAccess: ScreenshotAccessSnapshot,
    onLeaveForeground: () -> Unit,
    onAllowForeground: () -> Unit,
    onAllowTenMinutes: () -> Unit,
    onLabelFreeSharingChange: (Boolean) -> Unit,
    onProtect: () -> Unit,
) {
    val navController = rememberNavController()
    // Reading the session through a delegate makes this composable recompose when the composer
    // opens or closes, which re-keys the pop effect below.
    val session by viewModel.composer.session
    // Null until the NavHost has a back-stack entry. It is observed as state, so each navigation
    // recomposes and re-keys the effect that pops the composer.
    val route = navController.currentBackStackEntryAsState().value?.destination?.route
    // Handed to ComposerPaneScreen. Whenever it becomes true, the effect below clears the
    // composer.
    val discard = remember { mutableStateOf(false) }
    // A shortcut or widget opened the composer (initializeComposer): show it while it is open.
    LaunchedEffect(shortcutCapture) {
        // The session is checked when the effect runs, so a capture action that did not open a
        // session navigates nowhere. A new shortcutCapture object runs the check again.
        if (shortcutCapture != null && viewModel.composer.session.value.isOpen) navController.navigate(ROUTE_COMPOSER)
    }
    LaunchedEffect(discard.value) {
        if (discard.value) {
            // Reset first so the key returns to false; a later true is then a new key and clears
            // the composer again.
            discard.value = false
            viewModel.composer.clear()
        }
    }
    // Saved or discarded: the composer closes and the app goes back.
    LaunchedEffect(session.isOpen, route) {
        // This also pops at once if the composer route is reached with a closed session, which is
        // why the home button opens or reopens the session before it navigates.
        if (!session.isOpen && route == ROUTE_COMPOSER) navController.popBackStack()
    }
    FinanceAtmosphere(viewModel.atmospherePreset.value) {
        // Screens outside this file navigate through the provided lambda, which forwards the route
        // string to the controller unchanged. The surface style is read from view-model state, so
        // a change in settings restyles every screen.
        CompositionLocalProvider(
            LocalSurfaceStyle provides viewModel.surfaceStyle.value,
            LocalFinanceNavigator provides { route: String -> navController.navigate(route) },
        ) { Box(Modifier.fillMaxSize().safeDrawingPadding()) {
            NavHost(navController, startDestination = ROUTE_HOME, modifier = Modifier.fillMaxSize()) {
                composable(ROUTE_HOME) { HomePane(viewModel, navController) }
                composable(ROUTE_COMPOSER) {
                    // Back closes the composer but keeps its draft for 记一笔 to reopen.
                    BackHandler { viewModel.composer.close() }
                    // ComposerPaneScreen returns the destination's content as a function. It is
                    // called with this destination's scope and back-stack entry, as the other
                    // screen factories here are.
                    ComposerPaneScreen(viewModel, discard)(this, it)
                }
                composable(ROUTE_SETTINGS) { SettingsHome(navController) }
                composable(ROUTE_AUTO) { AutoBookkeepingScreen(viewModel)(this, it) }
                composable(ROUTE_LAB) { ExperimentLabHomeScreen(viewModel)(this, it) }
                composable("$ROUTE_LAB/alt") { ExperimentLabHomeAltScreen(viewModel)(this, it) }
                composable(LAB_RECOGNIZE) { RecognitionRecognizeScreen(viewModel)(this, it) }
                composable(LAB_LEARN) { RecognitionLearnScreen(viewModel)(this, it) }
                composable("$LAB_LEARN/alt") { RecognitionLearnAltScreen(viewModel)(this, it) }
                composable(LAB_MODEL) { RecognitionModelScreen(viewModel)(this, it) }
                // The {section} placeholder is read back from the entry's arguments, and a missing
                // value becomes the empty string. The ScreenshotControl is rebuilt from the
                // caller's snapshot on each composition, so it shows the mode and expiry currently
                // passed in.
                composable("$ROUTE_SETTINGS/{section}") { entry ->
                    SettingsPane(
                        viewModel,
                        entry.arguments?.getString("section").orEmpty(),
                        ScreenshotControl(screenshotAccess.mode, screenshotAccess.expiresAt, true, onAllowForeground, onAllowTenMinutes, onProtect),
                        onLeaveForeground,
                        onLabelFreeSharingChange,
                    )
                }
            }
            // Drawn after the NavHost in the same Box, so it sits on top of every destination,
            // aligned to the bottom.
            MessageLine(viewModel.feedback, Modifier.align(Alignment.BottomCenter))
        } }
    }
}

/**
 * Only the first queued message is shown, and nothing at all when the queue is empty. Both buttons
 * claim the message by its id; the undo button claims it first and then runs its undo action.
 */
@Composable
private fun MessageLine(feedback: UiFeedbackState, modifier: Modifier) {
    val message = feedback.messages.value.firstOrNull() ?: return
    FinancePanel(modifier.fillMaxWidth().padding(12.dp).testTag("message")) {
        FinanceText(message.text)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            message.undo?.let { undo ->
                FinanceButton({ feedback.claimMessage(message.id); undo() }, Modifier.testTag("message_undo"), primary = false, text = "撤销")
            }
            FinanceButton({ feedback.claimMessage(message.id) }, primary = false, text = "知道了")
        }
    }
}

/**
 * The home list: header buttons, the overview card, then the ledger sections. It reads
 * viewModel.ledger on each composition, so every ledger refresh rebuilds the list from the new
 * LedgerUiState.
 */
@Composable
private fun HomePane(viewModel: MainViewModel, navController: NavHostController) {
    val state = viewModel.ledger.value
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FinanceText("私财簿", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
                FinanceButton({
                    // A draft left with back (text or amount entered) is reopened; otherwise a new one starts.
                    val kept = viewModel.composer.session.value
                    // Example: a kept session with text "午饭" and an empty amount is reopened,
                    // while one with both fields empty calls start() for a fresh session.
                    if (kept.text.isNotEmpty() || kept.amount.isNotEmpty()) viewModel.composer.reopen() else viewModel.composer.start()
                    navController.navigate(ROUTE_COMPOSER)
                }, text = "记一笔")
                FinanceButton({ navController.navigate(ROUTE_SETTINGS) }, primary = false, text = "设置")
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The listener state is read again before the auto-bookkeeping screen opens, so
                // that screen shows current access and connection, and a rebind may be requested.
                FinanceButton({ viewModel.refreshNotificationListenerState(); navController.navigate(ROUTE_AUTO) }, primary = false, text = "自动记账")
                FinanceButton({ navController.navigate(ROUTE_LAB) }, primary = false, text = "实验室")
            }
        }
        item { OverviewPanel(state) }
        ledgerItems(viewModel, state)
    }
}

/**
 * The summary card. Every figure is preformatted text in LedgerUiState and is shown as it is.
 */
@Composable
private fun OverviewPanel(state: LedgerUiState) {
    FinancePanel(Modifier.fillMaxWidth(), feature = true) {
        FinanceText("净资产")
        FinanceText("¥ ${state.netWorth}", Modifier.testTag("net_worth"), style = MaterialTheme.typography.headlineMedium)
        FinanceText("本月收入 ¥ ${state.monthIncome} · 本月支出 ¥ ${state.monthExpense} · 储蓄率 ${state.savingsRate}")
        FinanceText("预算剩余 ${state.remainingBudget} · 日均可用 ${state.dailyBudget}")
        FinanceText(state.budgetDetail, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The + binds inside the else branch. Without a configured backup, only "备份：" and the
        // label are shown. When configured, with 3 pending and a warning after 5 days, the line
        // reads "备份：<label> · 待上行 3 · 已 5 天未同步", and without a warning the suffix is empty. The
        // error colour follows syncWarning alone.
        FinanceText(
            if (!state.backupConfigured) "备份：${state.lastSyncLabel}" else "备份：${state.lastSyncLabel} · 待上行 ${state.pendingUpload}" +
                if (state.syncWarning) " · 已 ${state.unsyncedDays} 天未同步" else "",
            color = if (state.syncWarning) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Pending drafts, then posted entries. */
private fun LazyListScope.ledgerItems(viewModel: MainViewModel, state: LedgerUiState) {
    // The pending header appears only when there is at least one draft, while the 账目 header below
    // is always shown.
    if (state.pending.isNotEmpty()) item { FinanceText("待核对", style = MaterialTheme.typography.titleMedium) }
    // Keys are prefixed per section, so a draft, an entry and an account that share an id still
    // get distinct LazyColumn keys.
    items(state.pending, key = { "draft-" + it.id }) { row ->
        FinancePanel(Modifier.fillMaxWidth()) {
            FinanceText("${row.title} · ${row.amount}")
            FinanceText("${row.source} · ${row.accountLabel} · ${row.categoryLabel} · ${row.dateLabel}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Any non-null duplicateEntryId shows the warning; the id itself is not displayed.
            row.duplicateEntryId?.let { FinanceText("可能与已入账记录重复", color = MaterialTheme.colorScheme.error) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Posting stays disabled until the row reports the draft as balanced.
                FinanceButton({ viewModel.confirmDraft(row.id) }, enabled = row.balanced, text = "入账")
                FinanceButton({ viewModel.rejectDraft(row.id) }, primary = false, text = "忽略")
                // "分类待补充" is the label that marks a draft with no category, and only those drafts
                // offer the model-based completion.
                if (row.categoryLabel == "分类待补充") FinanceButton({ viewModel.completeDraftCategory(row.id) }, primary = false, text = "补全分类")
            }
            // The edit fields get a bare number and no placeholder: "¥ 1,234.50" becomes
            // "1234.50", and "分类待补充" becomes an empty category.
            EditRow(row.amount.removePrefix("¥ ").replace(",", ""), row.categoryLabel.takeUnless { it == "分类待补充" }.orEmpty(), row.title) { amount, category, counterparty ->
                viewModel.editDraft(row.id, amount, category, counterparty)
            }
        }
    }
    item { FinanceText("账目", style = MaterialTheme.typography.titleMedium) }
    if (state.entries.isEmpty()) item { FinanceText("还没有记录。", color = MaterialTheme.colorScheme.onSurfaceVariant) }
    items(state.entries, key = { "entry-" + it.id }) { entry ->
        FinancePanel(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                FinanceText("${entry.title} · ${entry.amount}", Modifier.weight(1f))
                FinanceButton({ viewModel.revokeLocalEntry(entry.id) }, primary = false, text = "撤销")
            }
            FinanceText("${entry.whenText} · ${entry.accountName}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Only digits and dots are kept, so "-¥ 1,032.50" becomes "1032.50", losing both the
            // sign and the separators. The category offered is the first key of the entry's
            // expense categories, or empty when there is none.
            EditRow(entry.amount.filter { it.isDigit() || it == '.' }, entry.expenseByCategory.keys.firstOrNull().orEmpty(), entry.title) { amount, category, counterparty ->
                viewModel.editEntry(entry.id, amount, category, counterparty)
            }
        }
    }
    item { FinanceText("账户", style = MaterialTheme.typography.titleMedium) }
    items(state.accounts, key = { "account-" + it.id }) { account ->
        FinancePanel(Modifier.fillMaxWidth()) {
            FinanceText("${account.name} · ${account.native}")
            // Per-account input that is kept across recompositions of this keyed item. It is
            // cleared right after the 核对 tap, whether or not reconcile accepted the value.
            var balance by remember { mutableStateOf("") }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FinanceField(balance, { balance = it }, "实际余额", Modifier.weight(1f))
                FinanceButton({ viewModel.reconcile(account.id, balance); balance = "" }, primary = false, text = "核对")
            }
        }
    }
    item { ReportsPanel(state) }
}

/** An "编辑" button that opens amount, category and counterparty fields. */
@Composable
private fun EditRow(amount: String, category: String, counterparty: String, onSave: (String, String, String) -> Unit) {
    // Closed by default. While closed, the early return skips the field state below, so that state
    // leaves the composition; reopening seeds the fields from the current arguments again and
    // drops any unsaved edits.
    var open by remember { mutableStateOf(false) }
    if (!open) {
        FinanceButton({ open = true }, primary = false, text = "编辑")
        return
    }
    // Remembered without keys, so new argument values from a ledger refresh do not overwrite what
    // is being typed while the row is open.
    var newAmount by remember { mutableStateOf(amount) }
    var newCategory by remember { mutableStateOf(category) }
    var newCounterparty by remember { mutableStateOf(counterparty) }
    FinanceField(newAmount, { newAmount = it }, "金额")
    FinanceField(newCategory, { newCategory = it }, "分类")
    FinanceField(newCounterparty, { newCounterparty = it }, "对方")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The three raw strings go to the caller, which validates them, and the row closes before
        // any result is known.
        FinanceButton({ onSave(newAmount, newCategory, newCounterparty); open = false }, text = "保存修改")
        FinanceButton({ open = false }, primary = false, text = "取消")
    }
}

/**
 * A report card with a local range switch that starts on Day and lasts only while this item stays
 * composed. Day reads the daily fields of LedgerUiState, and every other ReportRange entry reads
 * the monthly ones.
 */
@Composable
private fun ReportsPanel(state: LedgerUiState) {
    var range by remember { mutableStateOf(ReportRange.Day) }
    FinancePanel(Modifier.fillMaxWidth()) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FinanceText("报表", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            // One button per ReportRange entry, with the selected one drawn as primary.
            ReportRange.entries.forEach { FinanceButton({ range = it }, primary = it == range, text = it.label) }
        }
        FinanceText("${range.eyebrow} · 支出 ¥ ${if (range == ReportRange.Day) state.dailyExpenseTotal else state.monthlyExpenseTotal}")
        (if (range == ReportRange.Day) state.dailyReport else state.monthlyReport).forEach {
            FinanceText("${it.fullLabel}  收入 ${it.incomeText} · 支出 ${it.expenseText}")
        }
        (if (range == ReportRange.Day) state.dailyCategories else state.monthlyCategories).forEach {
            FinanceText("${it.name}  ¥ ${it.amountText} · ${it.percent}%", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Rows of the settings home. Each route is "settings/<section>", and SettingsPane finds the title
 * again by matching the "/<section>" suffix.
 */
private val settingsRows = listOf(
    SettingsHomeRow("外观", "$ROUTE_SETTINGS/look", "背景、主题与面板"),
    SettingsHomeRow("预算", "$ROUTE_SETTINGS/budget", "月度可变支出上限"),
    SettingsHomeRow("群晖备份与导出", "$ROUTE_SETTINGS/backup", "WebDAV 同步、恢复与导出 CSV"),
    SettingsHomeRow("截图保护", "$ROUTE_SETTINGS/screenshot", "验证身份后临时允许截取本应用"),
)

@Composable
private fun SettingsHome(navController: NavHostController) {
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { FinanceText("设置", Modifier.padding(top = 12.dp), style = MaterialTheme.typography.headlineSmall) }
        items(settingsRows, key = { it.route }) { row ->
            FinancePanel(Modifier.fillMaxWidth()) {
                FinanceText(row.title, style = MaterialTheme.typography.titleMedium)
                FinanceText(row.summary, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The route doubles as the button's test tag.
                FinanceButton({ navController.navigate(row.route) }, Modifier.testTag(row.route), primary = false, text = "打开")
            }
        }
    }
}

/**
 * One settings section, chosen by the section string: each if adds its items only for its own
 * section. The WebDAV fields are local state seeded from stored settings, and the slow actions run
 * as feedback tasks in this pane's coroutine scope, with file and network work on Dispatchers.IO.
 */
@Composable
private fun SettingsPane(
    viewModel: MainViewModel,
    section: String,
    screenshotControl: ScreenshotControl,
    onLeaveForeground: () -> Unit,
    onLabelFreeSharingChange: (Boolean) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val settings = viewModel.services.settings
    var url by remember { mutableStateOf(settings.get(WebDavBackup.URL).orEmpty()) }
    var user by remember { mutableStateOf(settings.get(WebDavBackup.USER).orEmpty()) }
    // The password is never read back from settings. It starts empty and is cleared after a
    // successful save.
    var password by remember { mutableStateOf("") }
    var labelFree by remember { mutableStateOf(false) }
    val context = viewModel.applicationContext
    // Creates a CSV document through the system picker. The callback gets null when no document
    // was chosen, and then nothing is written.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) scope.launch {
            viewModel.feedback.runTask("已导出 CSV") {
                // The CSV is built from a read-only view of the book, then written as the string's
                // bytes on the IO dispatcher.
                val csv = viewModel.services.ledger.peek { LedgerExport.csv(it) }
                withContext(Dispatchers.IO) { context.contentResolver.openOutputStream(uri)!!.use { it.write(csv.toByteArray()) } }
            }
        }
    }
    // Built on every composition from the current field values, so save sends what is typed at the
    // moment of the tap. The password is cleared inside the task only after saveWebDav returns, so
    // a failed save keeps it for another try. onLeaveForeground runs just before the export picker
    // is launched.
    val webDav = SettingsItem(
        viewModel.ledger.value, url, { url = it }, user, { user = it }, password, { password = it },
        onSave = {
            scope.launch { viewModel.feedback.runTask("已保存 WebDAV 凭据") { viewModel.saveWebDav(url, user, password); password = "" } }
        },
        onSync = { scope.launch { viewModel.feedback.runTask("已同步到群晖") { withContext(Dispatchers.IO) { viewModel.syncNow() } } } },
        onExport = { onLeaveForeground(); export.launch("私财簿.csv") },
        onRestore = { scope.launch { viewModel.feedback.runTask("已从群晖恢复") { withContext(Dispatchers.IO) { restoreNowBackup(viewModel) } } } },
    )
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { FinanceText(settingsRows.first { it.route.endsWith("/$section") }.title, Modifier.padding(top = 12.dp), style = MaterialTheme.typography.headlineSmall) }
        if (section == "look") item {
            FinancePanel(Modifier.fillMaxWidth()) {
                FinanceText("背景", style = MaterialTheme.typography.titleMedium)
                AtmospherePicker(viewModel.atmospherePreset.value, viewModel::updateAtmospherePreset)
                FinanceText("面板", style = MaterialTheme.typography.titleMedium)
                SurfaceStyle.entries.forEach { style ->
                    FinanceButton({ viewModel.updateSurfaceStyle(style) }, primary = style == viewModel.surfaceStyle.value, text = style.label)
                }
            }
        }
        if (section == "budget") item {
            FinancePanel(Modifier.fillMaxWidth()) {
                FinanceText("月度可变支出上限", style = MaterialTheme.typography.titleMedium)
                // Edits go straight into the view model's budgetText, so the typed value outlives
                // this pane, but it is stored only when 保存上限 is tapped.
                FinanceField(viewModel.budgetText.value, { viewModel.budgetText.value = it }, "上限（元，留空为不设）", Modifier.testTag("budget_field"))
                FinanceButton({ viewModel.saveBudget(viewModel.budgetText.value) }, Modifier.fillMaxWidth(), text = "保存上限")
            }
        }
        if (section == "backup") item { with(webDav) { Item() } }
        if (section == "screenshot") item { ScreenshotItemContent(screenshotControl) }
        if (section == "screenshot") item {
            FinancePanel(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    FinanceText("分享截图时不带应用标签", Modifier.weight(1f))
                    // Each toggle updates the local switch and reports the new value to the
                    // caller.
                    Switch(labelFree, { labelFree = it; onLabelFreeSharingChange(it) })
                }
            }
        }
    }
}
