/*
 * Intake listing categories; markOutcome only counts Hidden results and lists the rest.
 */
package com.melvovan.privatefinance.notify

enum class NotificationListDisposition { Hidden, Financial, Actionable }
