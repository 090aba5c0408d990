package com.melvovan.privatefinance.ledger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 模板中的一条分录腿; 账户角色为 ALLOWED_ROLES 之一或 system:<名> */
@Serializable
data class TemplateLeg(
    val account: LegAccount,
    val amount: String,  // 金额表达式(本腿原生货币)
    val currency: String? = null,
    val reporting: String? = null,
    val quantity: String? = null,
    val instrument: Boolean = false,
    val memo: String? = null,
    @SerialName("when") val condition: String? = null,  // 仅限 LEG_CONDITIONS 中的条件
)
