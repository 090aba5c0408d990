package com.melvovan.privatefinance.recognition.android

/**
 * 능력 프로브 결과: 원격 capability 값과 그 응답을 준 인증서 식별자.
 */
data class ProbedCapabilities(
    val value: RemoteCapabilities,
    val certificateIdentity: String,
)
