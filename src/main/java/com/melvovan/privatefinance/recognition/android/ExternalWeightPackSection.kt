package com.melvovan.privatefinance.recognition.android

import androidx.compose.runtime.Composable
import com.melvovan.privatefinance.MainViewModel

/** Plain builds show nothing here; external import is unsupported. */
@Composable
fun ExternalWeightPackSection(vm: MainViewModel) {
    // Fails if a build that supports external import reaches this plain section.
    check(!LocalModelProvider.supportsExternalImport)
    check(!ExternalWeightPackHost.supported)
    vm.externalWeightPacks.value
}
