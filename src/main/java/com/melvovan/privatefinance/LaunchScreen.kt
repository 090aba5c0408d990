/*
 * Draws the locked screen and the privacy notice shown after unlock. The lock screen offers
 * unlocking, the privacy panel until it has been accepted, and the backdrop picker. Every choice
 * goes back through a callback, so unlocking, storing the acceptance and changing the backdrop are
 * all left to the caller.
 */
package com.melvovan.privatefinance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melvovan.privatefinance.ui.AtmospherePicker
import com.melvovan.privatefinance.ui.AtmospherePreset
import com.melvovan.privatefinance.ui.FinanceAtmosphere
import com.melvovan.privatefinance.ui.FinanceButton
import com.melvovan.privatefinance.ui.FinancePanel
import com.melvovan.privatefinance.ui.FinanceText

/**
 * One notice text, shown both on the lock screen and on PrivacyScreen.
 */
private const val PRIVACY_NOTICE =
    "私财簿把账本、通知记账和截图识别都留在本机。只有你填写的局域网 WebDAV 备份，以及你测试并授权的远程模型，才会收到数据；" +
        "通知读取只用于识别支付通知，可随时在系统设置中关闭。"

/** The lock screen: the app stays here until the device unlock succeeds. */
@Composable
fun LaunchScreen(
    privacyAccepted: Boolean,
    biometricError: String?,
    onAccept: () -> Unit,
    onUnlock: () -> Unit,
    onAtmospherePresetChange: (AtmospherePreset) -> Unit,
) {
    // The activity's own view model, so the picker shows the remembered backdrop.
    val preset = viewModel<MainViewModel>().atmospherePreset.value
    FinanceAtmosphere(preset) {
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            FinanceText("私财簿", style = MaterialTheme.typography.headlineMedium)
            FinanceText("已锁定。验证身份后查看账本。", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Only the notice panel depends on acceptance; the unlock button below is shown either
            // way.
            if (!privacyAccepted) {
                FinancePanel(Modifier.fillMaxWidth()) {
                    FinanceText("隐私说明", style = MaterialTheme.typography.titleMedium)
                    FinanceText(PRIVACY_NOTICE)
                    FinanceButton(onAccept, Modifier.fillMaxWidth(), text = "同意隐私说明")
                }
            }
            FinanceButton(onUnlock, Modifier.fillMaxWidth(), text = "解锁")
            // The error text appears only while the caller passes a non-null message.
            biometricError?.let { FinanceText(it, color = MaterialTheme.colorScheme.error) }
            FinanceText("背景", style = MaterialTheme.typography.titleMedium)
            // The picker shows the view model's preset but reports changes to the callback, so the
            // highlighted choice changes only once the caller updates that preset.
            AtmospherePicker(preset, onAtmospherePresetChange)
        }
    }
}

/** Shown after unlock while the privacy notice has not been accepted. */
@Composable
fun PrivacyScreen(onAccept: () -> Unit) {
    // Unlike LaunchScreen, this one is not wrapped in FinanceAtmosphere.
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        FinanceText("隐私说明", style = MaterialTheme.typography.headlineSmall)
        FinanceText(PRIVACY_NOTICE)
        FinanceButton(onAccept, Modifier.fillMaxWidth(), text = "同意并继续")
    }
}
