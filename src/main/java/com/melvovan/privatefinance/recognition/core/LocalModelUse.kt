/*
 * Text and Vision input kinds that planLocalModality chooses between.
 */
package com.melvovan.privatefinance.recognition.core

enum class LocalModelUse { Text, Vision }
