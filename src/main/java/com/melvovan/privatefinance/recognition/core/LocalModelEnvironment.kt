package com.melvovan.privatefinance.recognition.core

/** 端侧模型门禁使用的环境证据。 */
data class LocalModelEnvironment(
    val experimentalBuild: Boolean = false,
    val experimentEnabled: Boolean = false,
    val modelEnabled: Boolean = false,
    val runtimeId: String? = null,
    val runtimeVersion: String? = null,
    val runtimeAvailable: Boolean = false,
    val modelVerified: Boolean = false,
    val acceptedModelId: String? = null,
    val acceptedModelVersion: String? = null,
    val acceptedRuntimeVersion: String? = null,
    val acceptedDeviceId: String? = null,
    val deviceId: String? = null,
    val abi: String? = null,
    val availableMemoryBytes: Long? = null,
    val thermalStatus: Int? = null,
    val batteryPercent: Int? = null
)
