/*
 * Per-source auto-bookkeeping switches, all gated by a master enabled flag.
 */
package com.melvovan.privatefinance.notify

data class AutoSettings(
    val enabled: Boolean = true,
    val wechat: Boolean = true,
    val alipay: Boolean = true,
    val sms: Boolean = false,
    val other: Boolean = false,
    val autoPost: Boolean = false,
    val remoteModel: Boolean = false,
) {
    /**
     * Returns false whenever enabled is off; any label other than the three named ones falls back
     * to the other flag.
     */
    fun accepts(source: String) = enabled && when (source) {
        "微信" -> wechat
        "支付宝" -> alipay
        "短信" -> sms
        else -> other
    }
}
