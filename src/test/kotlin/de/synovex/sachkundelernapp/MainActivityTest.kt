package de.synovex.sachkundelernapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import de.synovex.sachkundelernapp.stubs.AndroidKeyStoreStub
import de.synovex.sachkundelernapp.stubs.StubApi
import java.security.Security
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPausedLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView has no engine; this one records what the exam view posts. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    var posted: Pair<String, String>? = null
    @Implementation protected fun postUrl(url: String, postData: ByteArray) { posted = url to String(postData) }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var api: StubApi
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before fun startApi() {
        api = StubApi()
        System.setProperty("sachkunde.api", api.url)
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreStub())
    }

    @After fun stopApi() {
        api.stop()
        Security.removeProvider("AndroidKeyStore")
    }

    private fun start(): MainActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
    private fun views(activity: MainActivity) = views(activity.window.decorView)

    /** Runs the main looper and waits for the worker thread's posts until [find] gives a value. */
    private fun <T : Any> waitFor(find: () -> T?): T {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            find()?.let { return it }
            Shadow.extract<ShadowPausedLooper>(Looper.getMainLooper()).poll(50)
        }
        throw AssertionError("timed out")
    }

    private fun shown(activity: MainActivity, text: String) =
        waitFor { views(activity).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text } }
    private fun click(activity: MainActivity, text: String) = shown(activity, text).performClick()
    private fun absent(activity: MainActivity, text: String) = views(activity).filterIsInstance<TextView>().none { it.text.toString() == text }
    private fun toast(text: String) = waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it == text } }
    private fun dialogMessage() = waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } }
    private fun startedUrl(activity: MainActivity) = shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    private fun login(activity: MainActivity, name: String = "anna", password: String = "sicher34a", remember: Boolean = true) {
        val (user, pass) = views(activity).filterIsInstance<EditText>()
        user.setText(name); pass.setText(password)
        views(activity).filterIsInstance<CheckBox>().single().isChecked = remember
        click(activity, "Anmelden")
    }

    private fun loggedIn() = start().also { login(it); shown(it, "Sachkunde §34a GewO") }

    private fun openLesson(title: String) = loggedIn().also {
        click(it, "Kurs öffnen")
        click(it, "▶ $title")
        shown(it, "Lektionsbeschreibung")
    }

    private fun webViews(activity: MainActivity) = views(activity).filterIsInstance<WebView>()
    private fun check(activity: MainActivity, vararg options: String) {
        options.forEach { click(activity, it) }
        click(activity, "Antwort prüfen")
    }

    @Test fun startWithoutTokenShowsLoginScreen() {
        val activity = start()
        listOf("Willkommen in deiner LernApp", "Angemeldet bleiben (empfohlen)", "Anmelden", "Passwort vergessen?").forEach { shown(activity, it) }
        assertEquals(2, views(activity).filterIsInstance<EditText>().size)
        val logo = views(activity).filterIsInstance<ImageView>().single().drawable
        assertEquals(R.mipmap.ic_launcher, shadowOf(logo).createdFromResId)
        assertTrue(logo.intrinsicWidth > 1)
    }

    @Test fun loginWithEmailShowsBookedCoursesWithProgress() {
        val activity = start()
        login(activity, "anna@example.org")
        shown(activity, "Meine Kurse"); shown(activity, "Sachkunde §34a GewO"); shown(activity, "Waffensachkunde")
        assertTrue(absent(activity, "Sachkunde Bewachung Flüchtlingsunterkünfte"))
        shown(activity, "0 von 3 Lektionen · 0% abgeschlossen"); shown(activity, "0 von 1 Lektionen · 0% abgeschlossen")
        assertEquals(2, views(activity).filter { it.javaClass == ProgressBar::class.java }.size)
    }

    @Test fun loginRefusesEmptyFieldsAndShowsServerMessage() {
        val activity = start()
        click(activity, "Anmelden")
        toast("Bitte Zugangsdaten eingeben.")
        login(activity, password = "falsch")
        assertEquals("Benutzername oder Passwort ist falsch.", dialogMessage())
        assertTrue(api.tokens.isEmpty())
    }

    @Test fun menuOffersEntriesForLoginState() {
        val activity = start()
        click(activity, "☰")
        assertEquals(listOf("Anmelden", "Version 1.1.9"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() })
        login(activity); shown(activity, "Waffensachkunde")
        click(activity, "☰")
        assertEquals(listOf("Meine Kurse", "Abmelden", "Version 1.1.9"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.map { it.toString() })
    }

    @Test fun logoutEndsTokenAndStoredSession() {
        val activity = loggedIn()
        assertTrue(SecureSession(app).read() in api.tokens)
        click(activity, "☰")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        shown(activity, "Willkommen in deiner LernApp")
        waitFor { api.tokens.isEmpty().takeIf { it } }
        assertNull(SecureSession(app).read())
    }

    @Test fun courseOverviewMarksLessonsAndRefusesLocked() {
        val activity = loggedIn()
        click(activity, "Kurs öffnen")
        shown(activity, "▶ Einführung"); shown(activity, "▶ Grundrechte")
        click(activity, "🔒 Deeskalation")
        toast("Lektion noch gesperrt.")
    }

    @Test fun examSimulationWithoutExamToasts() {
        val activity = loggedIn()
        waitFor { views(activity).filterIsInstance<Button>().filter { it.text == "Prüfungssimulation" }.getOrNull(1) }.performClick()
        toast("Für diesen Lehrgang ist noch keine Prüfungssimulation hinterlegt.")
    }

    @Test fun rememberedLoginStartsOnCourses() {
        loggedIn()
        val next = start()
        shown(next, "Sachkunde §34a GewO")
        assertTrue(absent(next, "Willkommen in deiner LernApp"))
    }

    @Test fun uncheckedLoginIsNotKept() {
        val activity = start()
        login(activity, remember = false); shown(activity, "Waffensachkunde")
        assertNull(SecureSession(app).read())
        shown(start(), "Willkommen in deiner LernApp")
    }

    @Test fun legacyTokenMovesIntoSession() {
        val first = start()
        login(first, remember = false); shown(first, "Waffensachkunde")
        val legacy = app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
        legacy.edit().putString("token", api.tokens.keys.single()).commit()
        shown(start(), "Waffensachkunde")
        assertFalse(legacy.contains("token"))
        assertEquals(api.tokens.keys.single(), SecureSession(app).read())
    }

    @Test fun undecryptableSessionStartsOnLogin() {
        app.getSharedPreferences("secure_session", Context.MODE_PRIVATE).edit().putString("token", "c2llaHQgbmljaHQgdmVyc2NobMO8c3NlbHQgYXVz").commit()
        shown(start(), "Willkommen in deiner LernApp")
        assertNull(SecureSession(app).read())
    }

    @Test fun lessonShowsVideoDescriptionAndLinks() {
        val activity = openLesson("Einführung")
        shown(activity, "Für diese Lektion ist noch kein abspielbares Video hinterlegt.")
        shown(activity, "Überblick über den Lehrgang und die Prüfung.")
        click(activity, "Nächste Lektion")
        shown(activity, "Grundrechte")
        val (video, description) = waitFor { webViews(activity).takeIf { it.size == 2 } }
        assertTrue(shadowOf(video).lastLoadDataWithBaseURL.data.contains("<iframe src=\"https://player.vimeo.com/video/102\""))
        assertTrue(shadowOf(description).lastLoadDataWithBaseURL.data.contains("<strong>Würde des Menschen</strong>"))
        assertTrue(absent(activity, "Nächste Lektion"))
        click(activity, "FINBot©")
        assertTrue(startedUrl(activity)!!.contains("finbot"))
        click(activity, "LAWBot©")
        assertTrue(startedUrl(activity)!!.contains("lawbot"))
    }

    @Test fun quizChecksSingleAndMultipleChoice() {
        val activity = openLesson("Grundrechte")
        click(activity, "Antwort prüfen")
        toast("Bitte zuerst eine Antwort auswählen.")
        check(activity, "Art. 5")
        shown(activity, "Noch nicht richtig.\nBegründung: Art. 1 Abs. 1 GG schützt die Würde des Menschen.")
        assertTrue(shown(activity, "Antwort prüfen").isEnabled)
        check(activity, "Art. 1")
        shown(activity, "Richtig!\nBegründung: Art. 1 Abs. 1 GG schützt die Würde des Menschen.")
        click(activity, "Nächste Frage · 2/2")
        shown(activity, "Frage 2 von 2"); shown(activity, "Multiple Choice · mehrere Antworten möglich")
        check(activity, "Notwehr")
        shown(activity, "Noch nicht richtig.\nBegründung: Notwehr (§ 32 StGB) und vorläufige Festnahme (§ 127 StPO) stehen jedem zu.")
    }

    @Test fun lastRightAnswerCompletesLesson() {
        val activity = openLesson("Grundrechte")
        check(activity, "Art. 1")
        click(activity, "Nächste Frage · 2/2")
        check(activity, "Vorläufige Festnahme", "Notwehr")
        toast("2 Lernfragen gespeichert. Lektion abgeschlossen.")
        shown(activity, "Deeskalation")
        assertEquals("""{"0":0,"1":[0,2]}""", api.savedAnswers["anna/102"].toString())
        click(activity, "‹")
        shown(activity, "✓ Grundrechte"); shown(activity, "▶ Deeskalation")
        click(activity, "‹")
        shown(activity, "1 von 3 Lektionen · 33% abgeschlossen")
    }

    @Test fun feedbackIsSent() {
        val activity = openLesson("Einführung")
        click(activity, "Feedback senden")
        toast("Bitte Feedback eingeben.")
        views(activity).filterIsInstance<EditText>().single().setText("Gut erklärt")
        click(activity, "Feedback senden")
        toast("Feedback übermittelt.")
        assertEquals("Gut erklärt", api.feedback.single().getString("message"))
        assertEquals(101, api.feedback.single().getInt("lesson_id"))
    }

    private fun request(address: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(address)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Config(shadows = [RecordingWebView::class])
    @Test fun examSimulationPostsFreshTicket() {
        val activity = loggedIn()
        click(activity, "Prüfungssimulation")
        val exam = waitFor { webViews(activity).firstOrNull() }
        assertEquals("Zurück zum Lehrgang", ((exam.parent as LinearLayout).getChildAt(2) as Button).text)
        val bootstrap = "https://sachkundelehrgaenge.de/pruefungssimulation/start/"
        assertEquals(bootstrap to "ticket=${api.tickets.single()}", Shadow.extract<RecordingWebView>(exam).posted)
        assertTrue(api.tickets.single().matches(Regex("[a-f0-9]{64}")))
        val client = shadowOf(exam).webViewClient
        client.onPageFinished(exam, bootstrap)
        assertTrue(shadowOf(exam).lastEvaluatedJavascript.contains("body.oc-ska-exam-mobile {"))
        assertFalse(client.shouldOverrideUrlLoading(exam, request("https://sachkundelehrgaenge.de/pruefungssimulation/frage/2")))
        assertTrue(client.shouldOverrideUrlLoading(exam, request("https://example.org/hilfe")))
        assertEquals("https://example.org/hilfe", startedUrl(activity))
        assertTrue(client.shouldOverrideUrlLoading(exam, request("intent://sachkundelehrgaenge.de/")))
        assertNull(startedUrl(activity))
    }

    @Test fun examSimulationRefusesForeignStartAddress() {
        val activity = start()
        login(activity, "ben", "waffe2026")
        click(activity, "Prüfungssimulation")
        shown(activity, "Ungültige Antwort der Anmeldeschnittstelle.")
    }

    @Test fun backNavigationFullscreenAndPasswordLink() {
        val activity = start()
        click(activity, "Passwort vergessen?")
        assertEquals("https://sachkundelehrgaenge.de/mein-konto/lost-password/", startedUrl(activity))
        login(activity); click(activity, "Kurs öffnen"); click(activity, "▶ Grundrechte")
        val video = waitFor { webViews(activity).firstOrNull() }
        var hidden = false
        val player = View(activity)
        shadowOf(video).webChromeClient.onShowCustomView(player, WebChromeClient.CustomViewCallback { hidden = true })
        assertEquals(android.R.id.content, (player.parent as View).id)
        activity.onBackPressed()
        assertTrue(hidden)
        waitFor { webViews(activity).firstOrNull()?.takeIf { it != video } }
        activity.onBackPressed()
        shown(activity, "▶ Einführung")
        activity.onBackPressed()
        shown(activity, "Waffensachkunde")
        click(activity, "Prüfungssimulation")
        waitFor { webViews(activity).firstOrNull() }
        activity.onBackPressed()
        shown(activity, "▶ Einführung")
    }
}
