/*
 * Holds one accessibility capture outcome for hand testing, and maps each capture decision to a
 * Chinese label.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.AccessibilityCaptureDecision
import com.melvovan.privatefinance.recognition.core.RecognitionNextAction

/**
 * Only package, window class, decision and reason are required; the other fields stay null unless
 * supplied.
 */
data class AccessibilityHandTestSnapshot(
  val packageName: String,
  val windowClass: String,
  val decision: AccessibilityCaptureDecision,
  val reason: String,
  val nodeCount: Int? = null,
  val pendingAction: RecognitionNextAction? = null,
  val pendingReason: String? = null,
  val amount: String? = null,
)

/**
 * The when has no else branch, so every decision needs a label here.
 */
fun AccessibilityCaptureDecision.label(): String = when (this) {
  AccessibilityCaptureDecision.Accepted -> "已接受，结果待核对"
  AccessibilityCaptureDecision.PermissionDenied -> "未许可或实验未开启"
  AccessibilityCaptureDecision.Locked -> "设备已锁定"
  AccessibilityCaptureDecision.UnrelatedWindow -> "非应用窗口或输入法可见"
  AccessibilityCaptureDecision.UntestedApp -> "无已验收模板，且未走手测许可"
  AccessibilityCaptureDecision.RateLimited -> "事件过于频繁"
  AccessibilityCaptureDecision.BoundsExceeded -> "节点或文字超出上限"
  AccessibilityCaptureDecision.SensitiveContent -> "含密码、聊天、验证码或可编辑节点"
  AccessibilityCaptureDecision.MissingResultAnchor -> "缺少已验收结果锚点"
}
