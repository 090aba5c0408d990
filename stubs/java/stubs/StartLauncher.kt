/*
 * STAND-IN for the device that starts the app (the start command; README "Start"): launches
 * MainActivity under Robolectric with the intent given on the command line, plays the user's taps
 * and the device's unlock prompt when one is asked for, then prints the visible text and writes a
 * PNG of the window to target/start.png.
 *
 *   mvn -B -q test -Dtest=StartLauncher -Dsurefire.failIfNoSpecifiedTests=false \
 *       -Dstart.action=com.melvovan.privatefinance.QUICK_EXPENSE -Dstart.clicks=同意隐私说明,解锁
 *
 * start.action  an intent action (QUICK_EXPENSE / QUICK_INCOME / QUICK_VOICE, or SEND with start.image)
 * start.image   a picture file, saved to the gallery and shared as a JPEG (ACTION_SEND)
 * start.servers true: also starts the model server (token device-token-0123456789abcdef) and the
 *               learning relay stand-ins for the run, and prints the model server's address
 * start.demo    true: a debuggable build with the demo_capture extra (start.lock=true adds demo_lock)
 * start.clicks  the user's steps in order, comma-separated: a text to tap ("解锁" and "验证身份…"
 *               are answered by the device's prompt; a control's description when no control shows it,
 *               else any text, else a text that contains it;
 *               打开#2 for the second of equal ones), label=value to type into that field, 返回
 *               for the back key, 分享 to open the app again by sharing start.image, or
 *               通知:package/title/text to post a notification to the app's listener
 *
 * Queued WorkManager work runs before each step (the device has network), and the launcher waits for it.
 */
package stubs

import android.app.Application
import android.app.Notification
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.Process
import android.provider.MediaStore
import android.service.notification.StatusBarNotification
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import com.melvovan.privatefinance.MainActivity
import com.melvovan.privatefinance.notify.PaymentNotificationListener
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StubAndroidKeyStore.install()
        val context = ApplicationProvider.getApplicationContext<Application>()
        PasskeyProviderStub.install(context)
        // App startup's part (androidx.startup's provider on a device, which Robolectric does not run),
        // with androidx's test scheduler, which runs queued work once told that its constraints are met.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().build(), WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS)
        val steps = System.getProperty("start.clicks").orEmpty().split(',').map(String::trim).filter(String::isNotEmpty)
        val intent = Intent(context, MainActivity::class.java).setAction(System.getProperty("start.action")?.ifBlank { null })
        // Shared at launch, or at the 分享 step, which opens the app again from the gallery's share.
        val share = if ("分享" in steps) Intent(context, MainActivity::class.java) else intent
        System.getProperty("start.image")?.takeIf { it.isNotBlank() }?.let { path ->
            // Saved to the gallery first, as the screenshot the user then shares.
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, File(path).name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            })!!
            context.contentResolver.openOutputStream(uri)!!.use { it.write(File(path).readBytes()) }
            share.setAction(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri)
        }
        if (System.getProperty("start.demo") == "true") {
            shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.flags += ApplicationInfo.FLAG_DEBUGGABLE
            intent.putExtra(MainActivity.EXTRA_DEMO_CAPTURE, true).putExtra(MainActivity.EXTRA_DEMO_LOCK, System.getProperty("start.lock") == "true")
        }
        val servers = if (System.getProperty("start.servers") == "true") {
            listOf(ModelServerStub("device-token-0123456789abcdef", System.getProperty("start.model.port")?.toIntOrNull() ?: 0).also { println("模型服务: ${it.url}") }, RelayStub())
        } else emptyList()
        val listener by lazy { Robolectric.buildService(PaymentNotificationListener::class.java).create().get() }
        var posted = 0
        var scenario = ActivityScenario.launch<MainActivity>(intent)
        try {
            steps.forEach { text ->
                compose.waitForIdle()
                meetQueuedWorkConstraints(context)
                if (text == "返回") {
                    scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    return@forEach
                }
                if (text.startsWith("通知:")) {
                    // Android hands the posted notification to the app's listener; the user waits for it.
                    val (pkg, title, body) = text.removePrefix("通知:").split('/', limit = 3)
                    val notification = Notification.Builder(context, "start").setContentTitle(title).setContentText(body).build()
                    runBlocking { listener.handle(StatusBarNotification(pkg, pkg, ++posted, null, 0, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis())) }
                    return@forEach
                }
                if (text == "分享") {
                    scenario.close()
                    scenario = ActivityScenario.launch(share)
                    return@forEach
                }
                val (label, value) = text.split('=', limit = 2).let { it[0] to it.getOrNull(1) }
                // 打开#2 is the second of the controls showing 打开.
                val (target, index) = Regex("(.+)#(\\d+)").matchEntire(label)?.destructured?.let { (name, n) -> name to n.toInt() - 1 } ?: (label to 0)
                // A control showing the text, else a control that carries it as its description (a
                // swatch, whose name below it is no control), else any text (a field, a status), else
                // a text that contains it (a message).
                val matchers = listOf(hasText(target) and hasClickAction(), hasContentDescription(target) and hasClickAction(), hasText(target), hasText(target, substring = true))
                val matcher = { matchers.firstOrNull { compose.onAllNodes(it).fetchSemanticsNodes().size > index } ?: matchers.last() }
                // Waits for the step's target (network replies arrive later), scrolling to it.
                compose.waitUntil(10_000) {
                    runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(target, substring = true) or hasContentDescription(target)) }
                    compose.onAllNodes(matcher()).fetchSemanticsNodes().size > index
                }
                val node = compose.onAllNodes(matcher())[index]
                if (value != null) node.performTextInput(value) else node.performClick()
                compose.waitForIdle()
                if (text == "解锁" || text.startsWith("验证身份")) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            }
            compose.waitForIdle()
            meetQueuedWorkConstraints(context)
            compose.waitForIdle()
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printText(it) }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("PNG: target/start.png")
        } finally {
            scenario.close()
        }
        servers.forEach { it.close() }
    }

    /** The device's network is up, so the work queued so far (learning uploads need a connection) runs, and the user waits for it. */
    private fun meetQueuedWorkConstraints(context: Application) {
        val work = WorkManager.getInstance(context)
        val queued = work.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
        queued.forEach { WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(it.id) }
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline && !queued.all { before ->
                work.getWorkInfoById(before.id).get()!!.let { it.state.isFinished || it.runAttemptCount > before.runAttemptCount && it.state == WorkInfo.State.ENQUEUED }
            }
        ) {
            // WorkManager starts a worker on the main thread.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun printText(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        node.children.forEach(::printText)
    }
}
