/*
 * Decides whether a local model may run by building an ordered list of pass/fail checks. The
 * checks cover build type, switches, runtime, manifest approval, device binding, temperature and
 * battery. inspect produces these checks with display labels, and evaluate keeps the keys of
 * failing ones as blockers in the same order.
 */
package com.melvovan.privatefinance.recognition.core

object LocalModelGate {
    /**
     * Returns six checks when manifest is null and eleven otherwise. Each key names the failure,
     * so a check passes when its condition holds; for example, standard_build passes only when
     * experimentalBuild is true.
     */
    fun inspect(
        manifest: LocalModelManifest?,
        environment: LocalModelEnvironment,
        catalog: LocalModelCatalog = LocalModelCatalog.EMPTY,
    ): List<LocalModelGateCheck> = buildList {
        add(check("standard_build", environment.experimentalBuild, "实验构建"))
        add(check("experiment_disabled", environment.experimentEnabled && environment.modelEnabled, "实验与模型开关"))
        add(check("runtime_unavailable", environment.runtimeAvailable, "运行时可用"))
        if (manifest == null) {
            // A missing manifest fails this single check, and every manifest-dependent check is
            // skipped, so none of those appear as blockers.
            add(check("model_unavailable", false, "模型清单"))
        } else {
            // Both catalog approval and an empty validation-error list are required.
            add(check(
                "manifest_not_approved",
                catalog.approves(manifest) && ModelVerification.validateManifest(manifest).isEmpty(),
                "清单已审核",
            ))
            add(check("model_unverified", environment.modelVerified, "模型文件已验证"))
            add(check(
                "runtime_mismatch",
                environment.runtimeId == manifest.runtimeId &&
                    environment.runtimeVersion == manifest.runtimeVersion,
                "运行时版本匹配",
            ))
            add(check("unsupported_abi", environment.abi in manifest.supportedAbis, "ABI 受支持"))
            // Unknown memory (null) fails rather than being treated as sufficient.
            add(check(
                "insufficient_memory",
                environment.availableMemoryBytes != null &&
                    environment.availableMemoryBytes >= manifest.minimumMemoryBytes,
                "可用内存",
            ))
            // Acceptance must be bound to this exact device, model id, model version and runtime
            // version. A null or blank device id fails even when acceptedDeviceId is also null.
            add(check(
                "device_not_accepted",
                !environment.deviceId.isNullOrBlank() &&
                    environment.acceptedDeviceId == environment.deviceId &&
                    environment.acceptedModelId == manifest.id &&
                    environment.acceptedModelVersion == manifest.version &&
                    environment.acceptedRuntimeVersion == manifest.runtimeVersion,
                "设备验收绑定",
            ))
        }
        // Only statuses 0 and 1 pass; null or 2 and above block.
        add(check(
            "thermal_unavailable_or_high",
            environment.thermalStatus != null && environment.thermalStatus in 0..1,
            "温度",
        ))
        // 20 to 100 inclusive passes; 19 or null blocks.
        add(check(
            "battery_unavailable_or_low",
            environment.batteryPercent != null && environment.batteryPercent in 20..100,
            "电量",
        ))
    }

    // The blockers are the keys of all checks that did not pass.
    fun evaluate(
        manifest: LocalModelManifest?,
        environment: LocalModelEnvironment,
        catalog: LocalModelCatalog = LocalModelCatalog.EMPTY,
    ): LocalModelGateResult = LocalModelGateResult(
        inspect(manifest, environment, catalog).filterNot { it.passed }.map { it.key },
    )

    private fun check(key: String, passed: Boolean, label: String) =
        LocalModelGateCheck(key, passed, label)
}
