/*
 * Provides a host for external weight packs that supports nothing: supported and hasLoadedRuntime
 * are false, attach and reset do nothing, and snapshot returns an empty default. Every import,
 * select, unload and delete call returns the same fixed message saying that importing is
 * unsupported.
 */
package com.melvovan.privatefinance.recognition.android

import android.content.Context
import android.net.Uri
import com.melvovan.privatefinance.recognition.core.LocalModelRuntime
import com.melvovan.privatefinance.security.SecureSettings
import java.io.InputStream
import java.nio.file.Path

/** Plain builds do not provide external-weight runtimes. */
object ExternalWeightPackHost {
    val supported = false
    fun attach(modelsRoot: Path, settings: SecureSettings, runtime: LocalModelRuntime) = Unit

    fun snapshot() = ExternalWeightPackSnapshot()
    fun importFromTree(context: Context, treeUri: Uri) =
        "普通版不支持导入外部权重"

    fun importFromDirectory(open: (name: String) -> InputStream) =
        "普通版不支持导入外部权重"

    fun select(id: String, version: String) = "普通版不支持导入外部权重"
    fun unload() = "普通版不支持导入外部权重"
    fun delete(id: String, version: String) = "普通版不支持导入外部权重"
    fun hasLoadedRuntime() = false
    fun reset() = Unit
}
