/*
 * Marks whether an executor runs locally or remotely.
 */
package com.melvovan.privatefinance.recognition.core

enum class RecognitionExecutorLocation { Local, Remote }
