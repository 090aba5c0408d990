package com.melvovan.privatefinance.ledger

import kotlinx.serialization.Serializable

/** The account a template leg posts to, by role (ALLOWED_ROLES) or as system:<name>. */
@Serializable
data class LegAccount(val role: String)
