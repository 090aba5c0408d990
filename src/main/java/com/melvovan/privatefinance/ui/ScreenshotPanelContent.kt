/*
 * Builds the body of the screenshot-protection panel: a title, a status line picked by
 * ScreenshotControl.mode, a fixed explanatory note, then the controls. The status line turns to
 * the warning color whenever protection is relaxed. The buttons only forward the control's
 * callbacks, so the panel holds no state. The remaining label comes from the caller and is read
 * only in Timed mode.
 */
package com.melvovan.privatefinance.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melvovan.privatefinance.security.ScreenshotAccessMode

@Composable
internal fun ColumnScope.ScreenshotPanelContent(
    screenshotControl: ScreenshotControl,
    remaining: String?,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        FinanceText("开发者选项", style = MaterialTheme.typography.titleMedium)
        val stateText = when (screenshotControl.mode) {
            ScreenshotAccessMode.Protected -> "截图保护已开启"
            // A null label, as when no expiry is set, falls back to a zero countdown text.
            ScreenshotAccessMode.Timed -> "允许截取本应用，剩余 ${remaining ?: "0分00秒"}；进入后台或到期后自动恢复"
            ScreenshotAccessMode.ForegroundSession -> "当前前台会话允许截取本应用；进入后台后自动恢复"
        }
        FinanceText(
            text = stateText,
            color = if (screenshotControl.mode == ScreenshotAccessMode.Protected) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                FinanceTheme.semanticColors.warning
            },
        )
        FinanceText(
            text = "这里只控制私财簿自己的截图保护，不会取得其他应用的截图权限，也不会跳过解锁。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Availability is checked before mode, so an unavailable control shows only this notice
        // and no buttons, even while screenshots are allowed.
        if (!screenshotControl.available) {
            FinanceText(
                text = "当前运行模式不支持更改截图保护。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else if (screenshotControl.mode == ScreenshotAccessMode.Protected) {
            FinanceButton(
                screenshotControl.allowForTenMinutes,
                Modifier.fillMaxWidth(),
                text = "验证身份并允许 10 分钟",
            )
            FinanceButton(
                screenshotControl.allowForForeground,
                Modifier.fillMaxWidth(),
                primary = false,
                text = "验证身份并允许本次前台会话",
            )
        } else {
            // Reached in both Timed and ForegroundSession modes, which share one button that
            // restores protection at once.
            FinanceButton(
                onClick = screenshotControl.protectNow,
                modifier = Modifier.fillMaxWidth(),
                text = "立即恢复截图保护",
            )
        }
    }
}
