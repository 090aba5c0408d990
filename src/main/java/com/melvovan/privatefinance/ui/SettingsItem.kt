/*
 * Renders the WebDAV backup settings panel as one lazy-list item: a status line, three credential
 * fields and four action buttons. The class keeps no state of its own, since field values come in
 * through the constructor and every edit or click goes straight to a caller-supplied callback. The
 * status text is chosen only from the backupConfigured, lastSyncLabel and pendingUpload values of
 * LedgerUiState.
 */
package com.melvovan.privatefinance.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.melvovan.privatefinance.ledger.LedgerUiState

// 群晖 WebDAV 备份设置面板：凭据、同步、导出 CSV 与恢复。
internal class SettingsItem(
    private val state: LedgerUiState,
    private val url: String,
    private val onUrlChange: (String) -> Unit,
    private val user: String,
    private val onUserChange: (String) -> Unit,
    private val password: String,
    private val onPasswordChange: (String) -> Unit,
    private val onSave: () -> Unit,
    private val onSync: () -> Unit,
    private val onExport: () -> Unit,
    private val onRestore: () -> Unit
) {
    /**
     * As an extension on LazyItemScope, Item can only be called inside a lazy list's item content.
     */
    @Composable
    fun LazyItemScope.Item() {
        FinancePanel(modifier = Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                FinanceText("群晖 WebDAV", style = MaterialTheme.typography.titleMedium)
                FinanceText(
                    "只接受局域网、.local 或本机 HTTPS 地址，不会连公网。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // When backupConfigured is false, a fixed not-configured message is shown;
                // otherwise, with a pendingUpload of 3, the line reads the sync label followed by
                // "· 待上行 3".
                FinanceText(
                    if (!state.backupConfigured) "未配置。账本只在本机，导出 CSV 即可带走。"
                    else "已同步 ${state.lastSyncLabel} · 待上行 ${state.pendingUpload}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The class holds no copy of the text, so typed input shows only once the caller
                // passes the new url back in.
                FinanceField(value = url, onValueChange = onUrlChange, label = "WebDAV 地址")
                FinanceField(value = user, onValueChange = onUserChange, label = "账号")
                // The password is masked on screen, and the test tag lets UI tests find this
                // field.
                FinanceField(
                    value = password,
                    onValueChange = onPasswordChange,
                    label = "密码",
                    modifier = Modifier.testTag("settings_password"),
                    visualTransformation = PasswordVisualTransformation()
                )
                // This button only calls onSave; storing the credentials is left to the caller.
                FinanceButton(onClick = onSave, modifier = Modifier.fillMaxWidth().testTag("settings_save"), text = "保存凭据")
                FinanceButton(onClick = onSync, modifier = Modifier.fillMaxWidth(), text = "立即同步")
                FinanceButton(onClick = onExport, modifier = Modifier.fillMaxWidth(), text = "导出 CSV")
                FinanceText(
                    "恢复会用远端覆盖本机。若远端缺少本机已有记录，会被拒绝。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The restore button sits after the overwrite warning so that the warning is read
                // first.
                FinanceButton(onClick = onRestore, modifier = Modifier.fillMaxWidth(), text = "从群晖恢复")
            }
        }
    }
}
