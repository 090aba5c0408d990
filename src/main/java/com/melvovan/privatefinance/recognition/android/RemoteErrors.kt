/*
 * Turns remote-classification failures into user-facing Chinese messages, with one function for
 * each kind of failure: gate reasons, model output errors, HTTP status codes and connection
 * exceptions. Each function is a plain `when` lookup with no shared state, so callers may use them
 * in any order.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.RemoteGateReason
import java.io.InterruptedIOException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

internal object RemoteErrors {
    /**
     * The `when` has no else branch, so it compiles only while it covers every RemoteGateReason.
     * Several reasons share one message.
     */
    fun blocked(reason: RemoteGateReason): String = when (reason) {
        RemoteGateReason.Allowed -> "允许请求"
        RemoteGateReason.ExperimentOff -> "请先开启截图识别"
        RemoteGateReason.InsecureEndpoint -> "服务地址须为 HTTPS，请到模型中心修改"
        RemoteGateReason.NoGrant, RemoteGateReason.GrantExpired ->
            "远程授权未生效或已过期，请到模型中心测试并授权"

        RemoteGateReason.EndpointChanged, RemoteGateReason.ServerIdentityChanged,
        RemoteGateReason.AuthorizationChanged -> "模型配置或服务身份已变化，请重新测试并授权"

        RemoteGateReason.SourceDenied -> "尚未允许发送本次来源，请在模型中心检查截图授权范围"
        RemoteGateReason.StageDenied, RemoteGateReason.DataDenied ->
            "当前发送范围未包含所需的文字或图片能力，请检查模型配置"

        RemoteGateReason.InvalidRequest -> "本次识别请求无效，请重新选择图片"
        RemoteGateReason.DailyRequestLimit ->
            "今天的模型请求次数已用完，可手动填写，或到模型中心调整每日上限"

        RemoteGateReason.DailyVisionLimit ->
            "今天的图片识别次数已用完，可手动填写，或到模型中心调整每日上限"

        RemoteGateReason.DailyByteLimit ->
            "今天的上传额度不足，可裁剪图片、手动填写或调整每日上限"
    }

    /**
     * Only ModelOutputException keeps its own text, which becomes empty if it has no message. Any
     * other throwable gets the generic JSON-format message.
     */
    fun output(error: Throwable): String = when (error) {
        is ModelOutputException -> error.message.orEmpty()
        else -> "模型已返回，但交易 JSON 格式不符合要求；请重试或手动核对，结果未写入账本"
    }

    fun http(code: Int): String = when (code) {
        400, 422 -> "请求参数被拒绝（HTTP $code）：检查接口协议、Model ID 和图片能力"
        401, 403 -> "鉴权失败（HTTP $code）：检查 API Key、模型权限及服务地址"
        404, 405 -> "接口或模型不存在（HTTP $code）：检查基础地址、接口协议及 Model ID"
        // Branches are checked top to bottom, so 504 gets this timeout text rather than the
        // general 500..599 message below.
        408, 504 -> "服务等待超时（HTTP $code），请稍后重试"
        429 -> "服务限流或额度不足（HTTP 429），请稍后重试并检查服务额度"
        402 -> "服务余额不足（HTTP 402），请检查服务商账户"
        413 -> "图片请求过大（HTTP 413），请裁剪截图后重试"
        in 500..599 -> "服务暂时不可用（HTTP $code），请稍后重试"
        in 300..399 -> "服务要求跳转（HTTP $code），请填写最终 HTTPS API 地址"
        else -> "服务返回 HTTP $code，请检查服务商状态"
    }

    fun connection(error: Exception): String = when (error) {
        is SSLException -> "HTTPS 校验失败；若使用旧配置，请重新测试并授权，仍失败请检查服务证书"
        is UnknownHostException -> "无法解析服务域名，请检查地址和网络"
        is InterruptedIOException -> "模型响应超时，服务可能排队或思考耗时较长；可稍后重试"
        else -> "模型连接失败，请检查网络及服务地址后重试"
    }
}
