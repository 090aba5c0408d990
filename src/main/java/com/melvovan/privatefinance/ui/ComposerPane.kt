/*
 * Builds the entry form for one bookkeeping record on top of the composer session held by the view
 * model. Every field and chip reads the current session snapshot and writes back through one of
 * the composer's update methods, so the pane keeps no form state of its own. Voice input runs
 * through a remembered recognizer that feeds recognized text into the same text update that typing
 * uses; the microphone permission is checked first and requested when missing. Saving goes to the
 * view model's saveComposer, and discarding is left to the caller's callback.
 */
package com.melvovan.privatefinance.ui

import android.Manifest
import android.content.pm.PackageManager
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.melvovan.privatefinance.MainViewModel
import com.melvovan.privatefinance.ledger.BookkeepingCatalog

/** The composer: free text (typed or spoken), amount, side, category, account and day. */
@Composable
fun ComposerPane(viewModel: MainViewModel, onDiscard: () -> Unit) {
    val composer = viewModel.composer
    // One snapshot of the session per composition; the title, the chip selections and the
    // visibility of the category and destination sections below are all decided from it.
    val session = composer.session.value
    val accounts = viewModel.ledger.value.accounts
    val context = LocalContext.current
    // On-device recognition only; without it the error path says so.
    val voice = remember {
        // Built once per composition lifetime by remember, so a single recognizer instance serves
        // every tap; it is null when the device offers no on-device recognition.
        val recognizer = if (SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) SpeechRecognizer.createOnDeviceSpeechRecognizer(context) else null
        // Recognized text goes through composer::updateText, the same path as typing, and a
        // recognition error posts a message carrying the numeric error code.
        VoiceRecognizer(recognizer, "设备端语音不可用", onResult = composer::updateText) { code -> viewModel.postMessage("语音识别失败（错误 $code）") }
    }
    // Keyed on the remembered recognizer, so it is destroyed exactly once, when the pane leaves
    // composition.
    DisposableEffect(voice) { onDispose { voice.destroy() } }
    // A failure thrown by start becomes a user message, using the generic unavailable text when
    // the exception carries no message of its own.
    fun listen() = runCatching { voice.start() }.onFailure { viewModel.postMessage(it.message ?: "设备端语音不可用") }
    // The permission result re-enters the same listen path, so voice starts right after a grant
    // without a second tap.
    val microphone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) listen() else viewModel.postMessage("需要麦克风权限才能语音记账")
    }
    fun startVoice() {
        // With RECORD_AUDIO already granted, listening starts at once; otherwise the system
        // permission prompt is launched and its callback above decides.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) listen()
        else microphone.launch(Manifest.permission.RECORD_AUDIO)
    }
    // Runs once on entering the pane; voice starts automatically only when the composer hands out
    // its auto-voice claim.
    LaunchedEffect(Unit) { if (composer.claimAutoVoice()) startVoice() }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Income is checked before transfer, so the title reads as income whenever the income flag
        // is set, whatever the transfer flag says.
        FinanceText(if (session.income) "记一笔收入" else if (session.transfer) "记一笔转账" else "记一笔支出", style = MaterialTheme.typography.headlineSmall)
        FinanceField(session.text, composer::updateText, "说明（如：午饭 35 元）", Modifier.fillMaxWidth().testTag("composer_text"))
        FinanceButton(::startVoice, Modifier.fillMaxWidth(), primary = false, text = "语音输入")
        FinanceField(session.amount, composer::updateAmount, "金额", Modifier.fillMaxWidth().testTag("composer_amount"))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The expense chip has no flag of its own: it shows as selected exactly when neither
            // income nor transfer is set.
            FilterChip(!session.income && !session.transfer, { composer.updateIncome(false) }, { Text("支出") })
            FilterChip(session.income, { composer.updateIncome(true) }, { Text("收入") })
            FilterChip(session.transfer, { composer.updateTransfer(!session.transfer) }, { Text("转账") })
            // Only offsets 0 and 1 have chips; any other day offset leaves both chips unselected.
            FilterChip(session.dayOffset == 0, { composer.updateDayOffset(0) }, { Text("今天") })
            FilterChip(session.dayOffset == 1, { composer.updateDayOffset(1) }, { Text("昨天") })
        }
        // Transfers take no category, so the whole section is hidden; otherwise the list comes
        // from the income or the expense catalog to match the side.
        if (!session.transfer) {
            FinanceText("分类")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                (if (session.income) BookkeepingCatalog.incomeCategories else BookkeepingCatalog.expenseCategories).forEach { category ->
                    FilterChip(session.category == category, { composer.updateCategory(category) }, { Text(category) })
                }
            }
        }
        FinanceText(if (session.transfer) "转出账户" else "账户（默认自动选择）")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tapping the already selected account sets the id to an empty string, returning to
            // automatic account choice; tapping another account selects it.
            accounts.forEach { account ->
                FilterChip(session.accountId == account.id, { composer.updateAccountId(if (session.accountId == account.id) "" else account.id) }, { Text(account.name) })
            }
        }
        if (session.transfer) {
            FinanceText("转入账户")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Destination chips only select, never clear, so once chosen a destination can be
                // changed but not emptied from here.
                accounts.forEach { account ->
                    FilterChip(session.destinationAccountId == account.id, { composer.updateDestinationAccountId(account.id) }, { Text(account.name) })
                }
            }
        }
        FinanceButton(viewModel::saveComposer, Modifier.fillMaxWidth().testTag("composer_save"), text = "保存")
        FinanceButton(onDiscard, Modifier.fillMaxWidth(), primary = false, text = "放弃")
    }
}
