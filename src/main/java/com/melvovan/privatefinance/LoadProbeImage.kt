/*
 * Reads the whole recognition-probe.jpg asset into memory and closes the stream.
 */
package com.melvovan.privatefinance

import android.app.Application

internal fun MainViewModel.loadProbeImage(): ByteArray =
    getApplication<Application>().assets.open("recognition-probe.jpg").use { it.readBytes() }
