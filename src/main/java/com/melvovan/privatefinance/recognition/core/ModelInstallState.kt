package com.melvovan.privatefinance.recognition.core

/** Lifecycle of a model install. */
enum class ModelInstallState { Absent, Staging, Verified, Installed, Failed }
