/*
 * Seven states a learned rule can hold, from Candidate to Expired.
 */
package com.melvovan.privatefinance.recognition.core

enum class LearnedRuleLifecycle { Candidate, Shadow, ReadyToEnable, Enabled, Paused, Revoked, Expired }
