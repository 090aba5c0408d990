/*
 * Names the kinds of data, text or image, that a remote request may carry.
 */
package com.melvovan.privatefinance.recognition.core

enum class RemoteDataKind {
    Text,
    Image,
}
