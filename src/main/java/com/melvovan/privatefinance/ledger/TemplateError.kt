/*
 * IllegalArgumentException subtype that evalAmount and legApplies throw for an empty expression or
 * an unsupported condition.
 */
package com.melvovan.privatefinance.ledger

class TemplateError(message: String) : IllegalArgumentException(message)
