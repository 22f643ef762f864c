package com.google.mediapipe.examples.poselandmarker

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import formcoach.stub.StubBackend
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs each test against one stub backend on 127.0.0.1, found through formcoach.baseUrl. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val backend = StubBackend().also { System.setProperty("formcoach.baseUrl", it.url) }
    }

    /** Runs the main looper until the check holds, while the app's worker threads reach the stub. */
    fun waitUntil(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) throw AssertionError("timed out; screen: ${screen()}")
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    val app get() = org.robolectric.RuntimeEnvironment.getApplication()

    /** The token the app registered with the stub backend. */
    fun token() = app.getSharedPreferences("formcoach_api", android.content.Context.MODE_PRIVATE).getString("device_token", null)!!

    /** The top dialog's view if one shows, else the newest activity's. */
    fun top(): View? = ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)?.window?.decorView ?: activity?.window?.decorView

    /** The texts on the top dialog if one shows, else on the newest activity. */
    fun screen(root: View? = null): List<String> {
        val view = root ?: top() ?: return emptyList()
        return views(view).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
    }

    fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    fun shows(text: String) = screen().any { text in it }

    fun waitFor(text: String) = waitUntil { shows(text) }

    /** Clicks the shown view whose text contains the given words. */
    fun click(text: String) {
        val matches = views(top()!!).filterIsInstance<TextView>().filter { it.isShown && text in it.text.toString() }
        var view: View = matches.firstOrNull { it.hasOnClickListeners() } ?: matches.first()
        while (!view.hasOnClickListeners() && view.parent is View) view = view.parent as View
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The shown text fields, top to bottom. */
    fun fields() = views(top()!!)
        .filterIsInstance<android.widget.EditText>().filter { it.isShown }

    fun <T : Activity> launch(type: Class<T>, intent: android.content.Intent = android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), type)): T =
        org.robolectric.Robolectric.buildActivity(type, intent).setup().get().also { activity = it }

    /** The class name of the activity the current one started last. */
    fun started() = shadowOf(activity).nextStartedActivity?.component?.className

    var activity: Activity? = null
}
