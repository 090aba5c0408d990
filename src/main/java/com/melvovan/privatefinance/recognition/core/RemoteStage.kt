/*
 * Names the remote recognition steps, which select the guard's evidence rules.
 */
package com.melvovan.privatefinance.recognition.core

enum class RemoteStage { Ocr, Text, Vision, Classify }
