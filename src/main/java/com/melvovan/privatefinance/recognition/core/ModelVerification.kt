package com.melvovan.privatefinance.recognition.core

object ModelVerification {
    private val SHA256 = Regex("[0-9a-f]{64}")

    /** The problems found in a manifest; empty when it is well formed. */
    fun validateManifest(manifest: LocalModelManifest): List<String> = buildList {
        if (manifest.id.isBlank() || manifest.version.isBlank()) add("缺少模型标识或版本")
        if (manifest.license.isBlank()) add("缺少许可证")
        if (!SHA256.matches(manifest.sha256)) add("模型摘要无效")
        if (manifest.files.isEmpty()) add("没有模型文件")
        manifest.files.forEach { file ->
            if (file.path.isBlank() || file.path.startsWith("/") || file.path.split('/').any { it == ".." }) add("模型文件路径无效: ${file.path}")
            if (file.sizeBytes <= 0 || !SHA256.matches(file.sha256)) add("模型文件校验信息无效: ${file.path}")
        }
        if (manifest.sizeBytes != manifest.files.sumOf { it.sizeBytes }) add("模型大小与文件合计不符")
        if (manifest.supportedAbis.isEmpty()) add("没有支持的 ABI")
        if (manifest.runtimeId.isBlank() || manifest.runtimeVersion.isBlank()) add("缺少运行库要求")
        if (manifest.minimumMemoryBytes <= 0) add("缺少内存要求")
    }
}
