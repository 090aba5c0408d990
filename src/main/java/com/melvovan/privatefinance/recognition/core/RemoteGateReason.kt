/*
 * Gives every reason a remote request is allowed or blocked, covering the experiment switch, the
 * grant, endpoint and server changes, permissions, request validity and daily limits.
 */
package com.melvovan.privatefinance.recognition.core

enum class RemoteGateReason {
    Allowed,
    ExperimentOff,
    NoGrant,
    GrantExpired,
    InsecureEndpoint,
    EndpointChanged,
    ServerIdentityChanged,
    AuthorizationChanged,
    SourceDenied,
    StageDenied,
    DataDenied,
    InvalidRequest,
    /**
     * These three reasons match the three caps in the budget limits: requests, vision requests and
     * bytes.
     */
    DailyRequestLimit,
    DailyVisionLimit,
    DailyByteLimit,
}
