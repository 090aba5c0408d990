/*
 * Holds one recognition rule and checks it at construction, so an invalid rule throws
 * IllegalArgumentException and never exists. The amount, direction and success anchors must come
 * from fixed phrase sets, and forbidden anchors default to a shared list.
 */
package com.melvovan.privatefinance.recognition.core

data class FiniteRuleDefinition(
    val source: RecognitionSource,
    val sourceId: String? = null,
    val sourceVersion: String? = null,
    val requiredAnchors: List<String>,
    val amountAnchor: String,
    val directionAnchor: String,
    val successAnchor: String,
    val forbiddenAnchors: List<String> = DEFAULT_FORBIDDEN_ANCHORS,
) {
    init {
        // Requires between one and eight required anchors, so an empty list is rejected.
        require(requiredAnchors.size in 1..8)
        // Checks every anchor at once, forbidden ones included: each must be non-blank and at most
        // 64 characters.
        require((requiredAnchors + amountAnchor + directionAnchor + successAnchor + forbiddenAnchors).all { anchor ->
            anchor.isNotBlank() && anchor.length <= 64
        })
        require(amountAnchor in ALLOWED_AMOUNT_ANCHORS)
        require(directionAnchor in ALLOWED_DIRECTION_ANCHORS)
        require(successAnchor in ALLOWED_SUCCESS_ANCHORS)
    }

    companion object {
        val ALLOWED_AMOUNT_ANCHORS = setOf(
            "实付金额", "实付", "支付金额", "付款金额", "消费金额", "扣款金额",
            "收款金额", "到账金额", "入账金额", "收入金额", "退款金额", "转账金额",
        )
        val ALLOWED_DIRECTION_ANCHORS = setOf(
            "支付成功", "付款成功", "已支付", "已付款",
            "收款成功", "已收款", "到账成功", "已到账",
            "退款成功", "已退款", "转账成功", "已转账",
        )
        /**
         * Shares the direction set, so any accepted direction phrase is also a valid success
         * phrase.
         */
        val ALLOWED_SUCCESS_ANCHORS = ALLOWED_DIRECTION_ANCHORS
        val DEFAULT_FORBIDDEN_ANCHORS = listOf("失败", "取消", "待支付", "未成功", "余额不足")
    }
}
