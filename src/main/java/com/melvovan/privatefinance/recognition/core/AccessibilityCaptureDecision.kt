/*
 * Enumerates the results of AccessibilityCapturePolicy's preflight, begin and evaluate; all but
 * Accepted stop the caller's check early.
 */
package com.melvovan.privatefinance.recognition.core

enum class AccessibilityCaptureDecision {
    Accepted,
    PermissionDenied,
    Locked,
    UnrelatedWindow,
    UntestedApp,
    RateLimited,
    BoundsExceeded,
    SensitiveContent,
    MissingResultAnchor,
}
