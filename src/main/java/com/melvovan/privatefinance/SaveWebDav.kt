package com.melvovan.privatefinance

import com.melvovan.privatefinance.sync.WebDavSafety

internal fun MainViewModel.saveWebDav(url: String, user: String, password: String) {
    WebDavSafety.requireAllowed(url)
    services.settings.put("webdav_url", url.trimEnd('/')); services.settings.put("webdav_user", user)
    // A blank password keeps the stored one rather than clearing it.
    if (password.isNotBlank()) services.settings.put("webdav_password", password)
    refreshLedger()
}
