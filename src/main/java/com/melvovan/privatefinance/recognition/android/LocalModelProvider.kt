package com.melvovan.privatefinance.recognition.android

import android.content.Context
import com.melvovan.privatefinance.recognition.core.LocalModelCatalog
import com.melvovan.privatefinance.recognition.core.LocalModelEnvironment
import com.melvovan.privatefinance.recognition.core.LocalModelGate
import com.melvovan.privatefinance.recognition.core.LocalModelGateCheck
import com.melvovan.privatefinance.recognition.core.LocalModelRuntime
import com.melvovan.privatefinance.recognition.core.NoOpLocalModelRuntime

object LocalModelProvider {
    val available: Boolean = false

    val experimentalBuild: Boolean = false

    // 普通构建没有可下载的模型。
    fun downloadableModels(): List<String> = emptyList()

    val runtime: LocalModelRuntime = NoOpLocalModelRuntime

    val unavailableReason: String =
        "普通版不包含端侧模型运行库和权重"

    val shippedCatalogEmpty: Boolean = true

    // 普通构建固定拒绝旁路导入。
    val supportsExternalImport: Boolean = false

    // 不加载模型也不联网。
    fun initialize(context: Context) {
    }

    fun inspect(experimentEnabled: Boolean, modelEnabled: Boolean):
        List<LocalModelGateCheck> {
        // The runtime availability, id and version come from NoOpLocalModelRuntime, not from the
        // device.
        val env = LocalModelEnvironment(
            experimentalBuild = experimentalBuild,
            experimentEnabled = experimentEnabled,
            modelEnabled = modelEnabled,
            runtimeAvailable = runtime.isAvailable(),
            runtimeId = runtime.runtimeId,
            runtimeVersion = runtime.runtimeVersion,
        )
        return LocalModelGate.inspect(manifest = null, environment = env, catalog = LocalModelCatalog.EMPTY)
    }

    /**
     * The Nothing return type lets callers use this in expression position. It always throws
     * IllegalStateException carrying unavailableReason.
     */
    fun requireAvailable(): Nothing {
        throw IllegalStateException(unavailableReason)
    }
}
