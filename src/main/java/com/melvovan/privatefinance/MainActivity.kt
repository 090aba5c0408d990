/*
 * Hosts the whole Compose UI behind a device-unlock gate and keeps the window marked FLAG_SECURE
 * except while the user has explicitly authorized screenshots. onCreate decides whether debug demo
 * mode applies and queues any shared image in the view model. It then composes the lock screen,
 * the privacy screen or the main app, depending on lock and privacy state. Screenshot grants go
 * through requestScreenshotAccess, which opens a gate session, confirms with BiometricPrompt and
 * then runs a foreground-only or ten-minute grant. restoreScreenshotProtection re-secures the
 * window and is reached on expiry, on stop and from the UI; screenshotAccessState mirrors the
 * session so Compose recomposes.
 */
package com.melvovan.privatefinance

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.melvovan.privatefinance.security.ScreenshotAccessSession
import com.melvovan.privatefinance.security.ScreenshotAccessSnapshot
import com.melvovan.privatefinance.security.ScreenshotAuthorizationGate
import com.melvovan.privatefinance.ui.FinanceTheme

class MainActivity : FragmentActivity() {
    private val viewModel: MainViewModel by viewModels()
    /**
     * True only for a debuggable build launched with the demo_capture extra. While true, onCreate,
     * onStop and onDestroy never set FLAG_SECURE and the ON_START foreground checks are skipped.
     */
    private var demoCapture: Boolean = false
    private val screenshotAccess = ScreenshotAccessSession()
    private val screenshotAuthorization = ScreenshotAuthorizationGate()
    /**
     * Compose-observable copy of the session state; the grant and restore methods store the
     * snapshot the session returns here so the UI redraws.
     */
    private val screenshotAccessState: MutableState<ScreenshotAccessSnapshot> = mutableStateOf(screenshotAccess.snapshot())
    private val screenshotHandler = Handler(Looper.getMainLooper())
    /**
     * Posted only by the ten-minute grant and removed before every new grant, every restore and on
     * destroy, so at most one expiry is pending at a time.
     */
    private val expireScreenshotAccess = Runnable { restoreScreenshotProtection() }
    /**
     * Lives in the view model, so a queued image outlives recreation of this activity.
     */
    private val sharedImagePending: MutableState<String?>
        get() = viewModel.incomingSharedImage

    /**
     * Queues only an ACTION_SEND image whose stream is a content Uri; a missing extra yields a
     * null Uri and leaves the pending value as it was.
     */
    private fun readSharedImage(value: Intent) {
        if (value.action == Intent.ACTION_SEND && value.type?.startsWith("image/") == true) {
            // API 33 and later use the typed overload; older versions need the deprecated untyped
            // one.
            val image = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { value.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java) } else { @Suppress("DEPRECATION") value.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) }
            if (image?.scheme == "content") sharedImagePending.value = image.toString()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent, such as the shortcut action read
        // during composition, see the new one.
        setIntent(intent)
        readSharedImage(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Both conditions are required, so the demo_capture extra alone has no effect in a
        // non-debuggable build.
        demoCapture = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 &&
            intent.getBooleanExtra(EXTRA_DEMO_CAPTURE, false)
        if (!demoCapture) window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        if (demoCapture) viewModel.seedDemoIfEmpty()
        // 调试截图实例既可即时演示，也可通过额外的 demo_lock 参数展示锁屏界面。
        if (demoCapture && !intent.getBooleanExtra(EXTRA_DEMO_LOCK, false)) viewModel.unlockSession.unlock()
        viewModel.initializeComposer(intent.action)
        // Only on first creation: after recreation the same intent would queue an image that is
        // already pending or already consumed.
        if (savedInstanceState == null) readSharedImage(intent)
        setContent {
            val locked by viewModel.unlockSession.locked
            val pending by sharedImagePending
            // Hands the image over only once unlocked. Clearing it before acceptSharedImage stops
            // a rerun of the effect from delivering it twice, and keying on pending means an image
            // that arrives while unlocked is also delivered.
            LaunchedEffect(locked, pending) { if (!locked) sharedImagePending.value?.let { sharedImagePending.value = null; viewModel.acceptSharedImage(it) } }
            val biometricError = remember { mutableStateOf<String?>(null) }
            val owner = LocalLifecycleOwner.current
            DisposableEffect(owner) {
                // On every start outside demo mode, the screenshot gate, the unlock session and
                // the notification listener state are refreshed before the user sees the screen
                // again.
                val observer = LifecycleEventObserver { _, event ->
                    if (!demoCapture && event == Lifecycle.Event.ON_START) {
                        screenshotAuthorization.onForeground()
                        viewModel.unlockSession.onEnterForeground()
                        viewModel.refreshNotificationListenerState()
                    }
                }
                owner.lifecycle.addObserver(observer)
                onDispose { owner.lifecycle.removeObserver(observer) }
            }
            val preset = viewModel.atmospherePreset.value
            val darkTheme = preset.useDarkTheme(isSystemInDarkTheme())
            // Dark theme sets both flags to false, which gives light bar icons on dark bars; a
            // light theme gives dark icons.
            SideEffect { WindowCompat.getInsetsController(window, window.decorView).apply { isAppearanceLightStatusBars = !darkTheme; isAppearanceLightNavigationBars = !darkTheme } }
            FinanceTheme(darkTheme) {
                // Voice shortcuts start as expenses; any other action, or no intent, yields no
                // shortcut capture.
                val shortcutCapture = when (intent?.action) {
                    ACTION_QUICK_EXPENSE -> ShortcutCapture(CaptureMode.Manual, AccountingDirection.Expense)
                    ACTION_QUICK_INCOME -> ShortcutCapture(CaptureMode.Manual, AccountingDirection.Income)
                    ACTION_QUICK_VOICE -> ShortcutCapture(CaptureMode.Voice, AccountingDirection.Expense)
                    else -> null
                }
                // Locked shows the unlock screen. Unlocked without accepted privacy shows the
                // privacy screen, whose accept also runs unlockForLaunch. Otherwise the main app
                // is shown.
                if (locked) LaunchScreen(
                    viewModel.privacyAccepted, biometricError.value,
                    onAccept = viewModel::acceptPrivacy,
                    onUnlock = {
                        biometricError.value = null
                        confirmWithDeviceUnlock(onError = { biometricError.value = biometricErrorMessage(it) }, action = viewModel::unlockForLaunch)
                    },
                    onAtmospherePresetChange = viewModel::updateAtmospherePreset
                ) else if (!viewModel.privacyAccepted) PrivacyScreen {
                    viewModel.acceptPrivacy()
                    viewModel.unlockForLaunch()
                } else FinanceApp(
                    viewModel, shortcutCapture, screenshotAccessState.value,
                    { screenshotAuthorization.onBackground(); restoreScreenshotProtection(true) },
                    { requestScreenshotAccess(::allowScreenshotsForForeground) },
                    { requestScreenshotAccess(::allowScreenshotsForTenMinutes) },
                    { screenshotAccess.setLabelFreeSharing(it) }, ::restoreScreenshotProtection
                )
            }
        }
    }

    /**
     * Leaving the foreground ends any grant, including a foreground-only one, and records the
     * backgrounded snapshot rather than the plain protected one.
     */
    override fun onStop() { viewModel.cancelRecognitionForBackground(); if (!demoCapture) { screenshotAuthorization.onBackground(); restoreScreenshotProtection(backgrounded = true) }; super.onStop() }
    /**
     * Removing the pending expiry keeps it from running against a destroyed window.
     */
    override fun onDestroy() { screenshotAuthorization.invalidate(); screenshotHandler.removeCallbacks(expireScreenshotAccess); if (!demoCapture) window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE); super.onDestroy() }
    private fun allowScreenshotsForForeground() {
        screenshotHandler.removeCallbacks(expireScreenshotAccess)
        // Removing FLAG_SECURE is what actually permits screenshots and screen recording of this
        // window.
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // 前台授权持续到应用进入后台为止，不设过期计时器。
        screenshotAccessState.value = screenshotAccess.allowForForeground()
    }

    private fun requestScreenshotAccess(action: () -> Unit) {
        // A null session means no grant can start now, so no prompt is shown.
        val authorizedSession = screenshotAuthorization.begin() ?: return
        viewModel.noteUnlockActivity()
        confirmWithDeviceUnlock(
            onError = {
                screenshotAuthorization.fail(authorizedSession)
                viewModel.postMessage(biometricErrorMessage(it))
            },
            action = {
                if (screenshotAuthorization.consume(authorizedSession, !viewModel.unlockSession.locked.value)) action()
            }
        )
    }

    private fun allowScreenshotsForTenMinutes() {
        screenshotHandler.removeCallbacks(expireScreenshotAccess)
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // The grant starts at the current elapsedRealtime; the posted runnable restores protection
        // 600000 ms later.
        screenshotAccessState.value = screenshotAccess.allowUntil(SystemClock.elapsedRealtime(), SCREENSHOT_ACCESS_MILLIS)
        screenshotHandler.postDelayed(expireScreenshotAccess, SCREENSHOT_ACCESS_MILLIS)
    }

    /**
     * backgrounded selects the session's onBackground snapshot instead of protect; the window is
     * re-secured either way.
     */
    private fun restoreScreenshotProtection(backgrounded: Boolean = false) {
        screenshotAuthorization.invalidate()
        screenshotHandler.removeCallbacks(expireScreenshotAccess)
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        screenshotAccessState.value = if (backgrounded) screenshotAccess.onBackground() else screenshotAccess.protect()
    }

    /**
     * Accepts strong biometrics or the device PIN, pattern or password. Success runs action on the
     * main executor, and errors, including cancellation, pass their code to onError. Non-matching
     * attempts are left to the default callback.
     */
    private fun confirmWithDeviceUnlock(onError: (Int) -> Unit, action: () -> Unit) {
        BiometricPrompt(this, ContextCompat.getMainExecutor(this), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = action()
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onError(errorCode)
        }).authenticate(BiometricPrompt.PromptInfo.Builder().setTitle("验证身份").setSubtitle("使用指纹、面容或锁屏密码继续").setAllowedAuthenticators(BIOMETRIC_STRONG or DEVICE_CREDENTIAL).build())
    }

    companion object {
        const val EXTRA_DEMO_CAPTURE = "demo_capture"
        const val EXTRA_DEMO_LOCK = "demo_lock"
        const val ACTION_QUICK_EXPENSE = "com.melvovan.privatefinance.QUICK_EXPENSE"
        const val ACTION_QUICK_INCOME = "com.melvovan.privatefinance.QUICK_INCOME"
        const val ACTION_QUICK_VOICE = "com.melvovan.privatefinance.QUICK_VOICE"
        /**
         * 10 × 60 × 1000 = 600000 ms, which is ten minutes.
         */
        private const val SCREENSHOT_ACCESS_MILLIS = 10 * 60 * 1_000L
    }
}
