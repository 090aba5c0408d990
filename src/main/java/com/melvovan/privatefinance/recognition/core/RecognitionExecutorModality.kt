/*
 * Input kind an executor handles: text or image.
 */
package com.melvovan.privatefinance.recognition.core

enum class RecognitionExecutorModality { Text, Image }
