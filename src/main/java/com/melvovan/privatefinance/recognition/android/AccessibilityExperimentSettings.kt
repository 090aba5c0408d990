/*
 * Stores the accessibility experiment state as one JSON string under KEY, using the injected get
 * and put functions. load falls back to a default state (off, with no consents) when the value is
 * missing, cannot be parsed or is not version 1. save overwrites the stored value whole.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.AccessibilitySourceConsent
import com.melvovan.privatefinance.security.SecureSettings
import kotlinx.serialization.json.Json

class AccessibilityExperimentSettings(
  private val getValue: (String) -> String?,
  private val putValue: (String, String) -> Unit,
) {
  constructor(settings: SecureSettings) : this(
    getValue = settings::get,
    putValue = settings::put,
  )

  private val json = Json {
    // ignoreUnknownKeys lets load read JSON that carries fields the DTO lacks, instead of failing.
    ignoreUnknownKeys = true
    encodeDefaults = true
  }

  fun load(): AccessibilityExperimentState {
    val raw = getValue(KEY) ?: return AccessibilityExperimentState()
    val dto = runCatching {
      json.decodeFromString(AccessibilityExperimentDto.serializer(), raw)
    }.getOrNull() ?: return AccessibilityExperimentState()
    // Any other version is treated as unreadable and dropped, not migrated.
    if (dto.version != 1) return AccessibilityExperimentState()
    return AccessibilityExperimentState(
      experimentEnabled = dto.experimentEnabled,
      sourceConsents = dto.consents.mapNotNull { row ->
        runCatching {
          AccessibilitySourceConsent(
            packageName = row.packageName,
            allowed = row.allowed,
            consentedAt = row.consentedAt,
          )
        }.getOrNull()
      },
    )
  }

  /**
   * Replaces the whole stored value and writes the consents in list order.
   */
  fun save(state: AccessibilityExperimentState) {
    putValue(
      KEY,
      json.encodeToString(
        AccessibilityExperimentDto.serializer(),
        AccessibilityExperimentDto(
          experimentEnabled = state.experimentEnabled,
          consents = state.sourceConsents.map { consent ->
            AccessibilityConsentDto(
              packageName = consent.packageName,
              allowed = consent.allowed,
              consentedAt = consent.consentedAt,
            )
          },
        ),
      ),
    )
  }

  companion object {
    const val KEY = "recognition_accessibility_experiment_v1"
  }
}
