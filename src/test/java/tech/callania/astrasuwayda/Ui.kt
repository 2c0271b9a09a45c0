package tech.callania.astrasuwayda

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import tech.callania.astrasuwayda.superapp.safety.AndroidKeyStoreForTests

/**
 * Drives a Compose screen under Robolectric the way a person would: reads the texts on screen through the
 * semantics tree, clicks, types, scrolls and goes back, letting the main looper and the app's background
 * work run in between.
 */
class Ui(val activity: Activity) {
    private fun root(view: View): RootForTest? = view as? RootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }

    private fun roots(): List<RootForTest> =
        (activity.window.decorView.rootView.let { listOfNotNull(root(it)) } + dialogRoots()).distinct()

    /** Dialogs and popups live in windows of their own; only this activity's count. */
    private fun dialogRoots(): List<RootForTest> = runCatching {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        views.filter { owner(it.context) === activity }.mapNotNull { root(it) }
    }.getOrDefault(emptyList())

    private fun owner(context: Context?): Context? =
        if (context is ContextWrapper && context !is Activity) owner(context.baseContext) else context

    private fun nodes(): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return roots().flatMap { it.measureAndLayoutForTest(); walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun SemanticsNode.text(): String = listOfNotNull(
        config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
        config.getOrNull(SemanticsProperties.EditableText)?.text,
        config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
    ).joinToString(" ")

    /** Every text on screen, in tree order. */
    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotBlank() }

    /**
     * Runs the main looper's work due in the next [millis] of its clock, 20 ms at a time, and gives the app's other
     * threads a moment. An endless animation posts its next frame as soon as one runs, which idleFor would chase
     * for ever, so each step stops at its mark. Compose lays out lazy lists' new rows when the view draws, which
     * Robolectric's windows never do, so each step first lays the roots out as a test rule would (and then runs
     * what that asked for).
     */
    fun settle(millis: Long = 100) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat((millis / 20).toInt().coerceAtLeast(1)) {
            roots().forEach { it.measureAndLayoutForTest() }
            val mark = SystemClock.uptimeMillis() + 20
            // A message sent to the front of the queue (the Choreographer's, when another thread asks for a frame)
            // is due at 0: it runs too, else everything behind it would wait for ever.
            while (looper.nextScheduledTaskTime.toMillis().let { it in 1..mark || it == 0L && !looper.isIdle }) looper.runOneTask()
            if (SystemClock.uptimeMillis() < mark) ShadowSystemClock.advanceBy(Duration.ofMillis(mark - SystemClock.uptimeMillis()))
            Thread.sleep(5)
        }
    }

    /** Waits (up to [seconds]) until a text containing [text] is on screen. */
    fun waitFor(text: String, seconds: Int = 20): Ui {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            if (texts().any { text in it }) return this
            settle(60)
        }
        throw AssertionError("\"$text\" not on screen; it shows: ${texts()}")
    }

    fun has(text: String): Boolean = texts().any { text in it }

    private fun clickable(node: SemanticsNode): SemanticsNode? =
        generateSequence(node) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null }

    /**
     * Clicks the nearest clickable node around a text that is [text], else around one containing it; [index] picks a
     * later one of those (a dialog's button that repeats the text of the one that opened it: 1).
     */
    fun click(text: String, index: Int = 0): Ui {
        waitFor(text)
        val all = nodes()
        val target = (all.filter { it.text() == text } + all.filter { text in it.text() }).mapNotNull(::clickable).distinctBy { it.id }.getOrNull(index)
        checkNotNull(target) { "nothing clickable holds \"$text\"" }.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
        return this
    }

    /** Types [value] into the [index]th text field on screen (0 = the first). */
    fun type(value: String, index: Int = 0): Ui {
        fun field(): SemanticsNode {
            val fields = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
            check(fields.size > index) { "only ${fields.size} text fields on screen" }
            return fields[index]
        }
        // A person taps the field first: it takes the focus (a screen's own focus request then finds it focused).
        field().config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
        settle()
        field().config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
        return this
    }

    /** Scrolls the scrollable containers until a text containing [text] shows. */
    fun scrollTo(text: String): Ui {
        repeat(40) {
            if (has(text)) return this
            nodes().filter { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
                .forEach { it.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 400f) }
            settle(60)
        }
        return waitFor(text, 1)
    }

    fun back(): Ui {
        (activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()
        settle()
        return this
    }

    companion object {
        /**
         * Starts MainActivity as the launcher does. AndroidViewModelFactory keeps the first Application it
         * sees in a static, which a phone's single process never notices; each test has an Application of its
         * own, so that static is cleared first. A phone has an Android Keystore (R11 seals a pending SOS report
         * with it) and Robolectric has none, so the start installs the stand-in one.
         */
        fun start(): Ui {
            AndroidKeyStoreForTests.install()
            // The activity of an earlier test would go on observing its database from the shared executors.
            last?.let { runCatching { it.pause().stop().destroy() } }
            // Compose's main-thread dispatcher is made once a process and marks a frame (or a hand-over) as asked
            // for until it runs; one pending when the earlier test ended was dropped with Robolectric's looper, and
            // with the mark left set no screen of this test would recompose.
            val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]
            listOf("scheduledFrameDispatch", "scheduledTrampolineDispatch").forEach {
                AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(dispatcher, false)
            }
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            return Ui(Robolectric.buildActivity(MainActivity::class.java).also { last = it }.setup().get())
        }

        private var last: ActivityController<MainActivity>? = null
    }

    /** Saves what the activity's window shows as a PNG (with the native graphics mode). */
    fun screenshot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
