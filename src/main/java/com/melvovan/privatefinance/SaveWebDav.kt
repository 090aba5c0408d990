package com.melvovan.privatefinance

import com.melvovan.privatefinance.sync.WebDavBackup
import com.melvovan.privatefinance.sync.WebDavSafety

internal fun MainViewModel.saveWebDav(url: String, user: String, password: String) {
    WebDavSafety.requireAllowed(url)
    services.settings.put(WebDavBackup.URL, url.trimEnd('/')); services.settings.put(WebDavBackup.USER, user)
    // A blank password keeps the stored one rather than clearing it.
    if (password.isNotBlank()) services.settings.put(WebDavBackup.PASSWORD, password)
    refreshLedger()
}
