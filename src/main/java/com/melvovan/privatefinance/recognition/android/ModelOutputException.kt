package com.melvovan.privatefinance.recognition.android

/** A model reply that cannot be used; its message is shown to the user as it is. */
class ModelOutputException(message: String) : Exception(message)
