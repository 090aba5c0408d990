/*
 * Loads the auto-bookkeeping flags once through the injected read function into a Compose state;
 * update writes every flag back through write and then publishes the new settings.
 */
package com.melvovan.privatefinance.notify

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class AutoBookkeepingSettings(
    private val read: (String) -> String,
    private val write: (String, String) -> Unit,
) {
    /**
     * The master and two source flags default to on unless stored as "false"; the rest stay off
     * unless stored as "true", so an absent value matches the AutoSettings defaults.
     */
    val state: MutableState<AutoSettings> = mutableStateOf(AutoSettings(
        enabled = read("auto.enabled") != "false",
        wechat = read("auto.wechat") != "false",
        alipay = read("auto.alipay") != "false",
        sms = read("auto.sms") == "true",
        other = read("auto.other") == "true",
        autoPost = read("auto.post") == "true", remoteModel = read("auto.remote_model") == "true"
    ))

    @Synchronized
    fun update(settings: AutoSettings) {
        // autoPost is saved under "auto.post" and remoteModel under "auto.remote_model", the same
        // keys read above.
        mapOf("enabled" to settings.enabled, "wechat" to settings.wechat, "alipay" to settings.alipay, "sms" to settings.sms, "other" to settings.other, "post" to settings.autoPost, "remote_model" to settings.remoteModel).forEach { (key, value) -> write("auto.$key", value.toString()) }
        state.value = settings
    }
}
