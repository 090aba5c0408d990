package com.melvovan.privatefinance

import androidx.biometric.BiometricPrompt

enum class CaptureMode { Manual, Voice }

enum class AccountingDirection { Expense, Income }

/** What a quick-capture shortcut or widget button asked for. */
data class ShortcutCapture(val mode: CaptureMode, val direction: AccountingDirection)

/** The message for a device-unlock error code; never blank. */
fun biometricErrorMessage(code: Int): String = when (code) {
    BiometricPrompt.ERROR_USER_CANCELED, BiometricPrompt.ERROR_CANCELED, BiometricPrompt.ERROR_NEGATIVE_BUTTON -> "已取消验证"
    BiometricPrompt.ERROR_LOCKOUT -> "尝试次数过多，请稍后再试"
    BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> "生物识别已锁定，请使用锁屏密码"
    BiometricPrompt.ERROR_NO_BIOMETRICS, BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL -> "设备未设置指纹、面容或锁屏密码"
    BiometricPrompt.ERROR_HW_UNAVAILABLE, BiometricPrompt.ERROR_HW_NOT_PRESENT -> "设备不支持身份验证"
    BiometricPrompt.ERROR_TIMEOUT -> "验证超时，请重试"
    else -> "身份验证失败（错误 $code）"
}
