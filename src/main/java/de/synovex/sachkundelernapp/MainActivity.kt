/*
 * Builds every screen of a course-learning client in code: `screen` throws away the previous view
 * tree and any WebViews, builds a header, a scrolling `body` and a footer, and the helpers then
 * append to that `body`. Data comes from a JSON API through `request` and `arrayRequest`, which
 * run on one background thread and hand results back on the UI thread, where the callback usually
 * rebuilds the screen. The user moves from login to the course list, then to a course, then to a
 * lesson or to the exam WebView. `courseId`, `lessonId` and `examVisible` record that position so
 * back navigation can step out one level. A lesson quiz shows one question card at a time, keeps
 * each correct selection in `selected`, and submits all of them once the last question is answered
 * correctly.
 */
package de.synovex.sachkundelernapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {
    /**
     * Base URL for every API call; a JVM system property can replace the default. Paths such as
     * "login" are appended directly, so the base must end with a slash.
     */
    private val api = System.getProperty("sachkunde.api") ?: "https://sachkundelehrgaenge.de/wp-json/oc-ska/v1/"
    private val blue = Color.rgb(21, 74, 143)
    private val light = Color.rgb(244, 247, 252)
    private val ink = Color.rgb(25, 45, 75)
    /**
     * One thread runs all network calls, so responses arrive in the order the requests were
     * queued. `onDestroy` calls `shutdownNow`, which drops queued work and tries to stop a running
     * call.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * `screen` replaces both views. `heading`, `para`, `space` and most other additions go to the
     * current `body`, so they only show up when called after `screen` has built it.
     */
    private lateinit var root: LinearLayout
    private lateinit var body: LinearLayout
    /**
     * These WebViews belong to the current screen. `screen` and `onDestroy` destroy them, and
     * `onPause` and `onResume` forward the lifecycle to them.
     */
    private var examView: WebView? = null
    private var video: WebView? = null
    /**
     * Not null while the video player's fullscreen view has replaced the whole content view.
     * `onBackPressed` checks this before anything else.
     */
    private var videoFullscreen: View? = null
    private var videoCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * An empty token means "logged out". `onCreate` and `menu` branch on this, and `request` sends
     * it as a bearer token.
     */
    private var token = ""
    /**
     * Lazy, so `SecureSession` is built on first use inside `onCreate`, when the activity can
     * already serve as its context.
     */
    private val session by lazy { SecureSession(this) }
    private var examVisible = false
    /**
     * Stays true while a "submit" call is pending. This stops the automatic and the manual
     * completion path from both sending it.
     */
    private var completionBusy = false
    /**
     * Stays true while a "check-question" call is pending, so repeated taps on the check button
     * send only one request.
     */
    private var quizBusy = false
    private var currentLesson: JSONObject? = null
    /**
     * The value 0 means "none selected". `onBackPressed` and `closeFullscreen` use these ids to
     * decide where to go back to.
     */
    private var courseId = 0L
    private var lessonId = 0L
    /**
     * Maps a question index to the option indices the user chose. An entry is written only after
     * the server confirms the answer was correct, and `finishQuestions` needs an entry for every
     * index.
     */
    private val selected = mutableMapOf<Int, MutableSet<Int>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        window.statusBarColor = blue
        window.navigationBarColor = ink
        // Moves a token stored in plain preferences into `SecureSession`. The plain entry is
        // removed even when saving fails, because `runCatching` swallows the error; in that case
        // the read below finds nothing and the login screen appears.
        val legacy = getPreferences(MODE_PRIVATE).getString("token", null).orEmpty()
        if (legacy.isNotBlank()) {
            runCatching { session.save(legacy) }
            getPreferences(MODE_PRIVATE).edit().remove("token").apply()
        }
        token = session.read().orEmpty()
        if (token.isEmpty()) loginScreen() else loadCourses()
    }

    /**
     * Converts dp to pixels, rounding down. For example, at density 2.75, `dp(6)` is 16.5,
     * truncated to 16.
     */
    fun dp(n: Int) = (resources.displayMetrics.density * n).toInt()
    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    private fun txt(s: String, size: Float = 16f, bold: Boolean = false) =
        TextView(this).apply {
            text = s
            textSize = size
            setTextColor(ink)
            if (bold) setTypeface(null, Typeface.BOLD)
            setPadding(dp(2), dp(6), dp(2), dp(6))
        }

    /**
     * Adds a blank view 1 px wide and n dp tall to `body`, used as vertical spacing.
     */
    private fun space(n: Int = 8) {
        body.addView(View(this), LinearLayout.LayoutParams(1, dp(n)))
    }

    private fun heading(s: String) {
        body.addView(txt(s, 23f, true))
        space(8)
    }

    private fun para(s: String) {
        body.addView(txt(s, 15f, false))
    }

    /**
     * Set only by `loginScreen`. `screen` resets it to null so the insets listener on other
     * screens hides only the footer.
     */
    private var loginBrand: View? = null

    /**
     * Secondary buttons swap the text and background colours. The action is bound at creation;
     * callers that need a reference to the button itself pass `{}` and set the listener
     * afterwards.
     */
    private fun button(s: String, action: () -> Unit, secondary: Boolean = false) =
        Button(this).apply {
            text = s
            isAllCaps = false
            textSize = 15f
            setTextColor(if (secondary) blue else Color.WHITE)
            setBackgroundColor(if (secondary) Color.rgb(228, 237, 249) else blue)
            setOnClickListener { action() }
        }

    /**
     * Non-password fields use the e-mail input variation, even though the login field also accepts
     * a user name.
     */
    private fun field(hint: String, password: Boolean = false) =
        EditText(this).apply {
            this.hint = hint
            textSize = 16f
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or
                (if (password) InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
            setPadding(dp(12), dp(10), dp(12), dp(10))
        }

    /**
     * The old WebViews are destroyed before the root is replaced, so a discarded video or exam
     * page does not keep running after its view is gone. The optional `back` lambda adds the "‹"
     * button to the header.
     */
    private fun screen(title: String, back: (() -> Unit)? = null) {
        video?.destroy(); video = null
        examView?.destroy(); examView = null; examVisible = false
        loginBrand = null
        root = column().apply { setBackgroundColor(light) }
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14), dp(10), dp(14), dp(10)); setBackgroundColor(Color.WHITE)
            if (back != null) addView(button("‹", back, true), LinearLayout.LayoutParams(dp(48), dp(48)))
            addView(txt("Sachkunde Akademie", 18f, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(button("☰", { menu() }, true), LinearLayout.LayoutParams(dp(55), dp(48)))
        }
        root.addView(header)
        val scroll = ScrollView(this).apply { isFillViewport = true; clipToPadding = false }
        body = column().apply { setPadding(dp(20), dp(22), dp(20), dp(30)) }
        scroll.addView(body)
        // Height 0 with weight 1 makes the scroll area fill the space between header and footer.
        // `openExam` relies on this ScrollView being child 1 of `root`.
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val footer = txt("Sachkunde LernApp · Version 1.1.9", 11f).apply { gravity = Gravity.CENTER; setTextColor(Color.GRAY) }
        root.addView(footer)
        setContentView(root)
        // On API 30 and later, the root is padded at the bottom by the larger of the system-bar
        // inset and the keyboard inset. For example, a 48 px navigation bar and an 800 px keyboard
        // give 800 px of bottom padding. Older versions fall back to `fitsSystemWindows` together
        // with `SOFT_INPUT_ADJUST_RESIZE`.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            root.setOnApplyWindowInsetsListener { v, insets ->
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                val ime = insets.getInsets(WindowInsets.Type.ime())
                val keyboardVisible = insets.isVisible(WindowInsets.Type.ime())
                v.setPadding(0, bars.top, 0, maxOf(bars.bottom, ime.bottom))
                // Die Version bleibt in normaler Lage sichtbar, verschwindet aber über der Tastatur.
                footer.visibility = if (keyboardVisible) View.GONE else View.VISIBLE
                loginBrand?.visibility = if (keyboardVisible) View.GONE else View.VISIBLE
                insets
            }
            // Asks for a fresh insets pass so the listener runs for the newly created root, not
            // only on the next change.
            root.requestApplyInsets()
        } else {
            root.fitsSystemWindows = true
        }
        // A blank title adds no heading; `loginScreen` uses this to place its own brand block at
        // the top.
        if (title.isNotBlank()) heading(title)
    }

    private fun menu() {
        // The version entry does nothing when tapped. When logged out, only index 0 has an action.
        val items = if (token.isEmpty()) arrayOf("Anmelden", "Version 1.1.9") else arrayOf("Meine Kurse", "Abmelden", "Version 1.1.9")
        AlertDialog.Builder(this).setTitle("Menü")
            .setItems(items) { _, i ->
                if (token.isEmpty()) { if (i == 0) loginScreen() }
                else when (i) {
                    0 -> loadCourses()
                    1 -> logout()
                }
            }.show()
    }

    /**
     * `message`, if given, appears as a paragraph just above the login button.
     */
    private fun loginScreen(message: String = "") {
        screen("")
        val brand = column().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            addView(ImageView(this@MainActivity).apply { setImageResource(R.mipmap.ic_launcher); adjustViewBounds = true }, LinearLayout.LayoutParams(dp(68), dp(68)))
            addView(txt("Willkommen in deiner LernApp", 20f, true))
            addView(txt("Mit deinem Sachkunde-Akademie-Konto anmelden", 13f))
        }
        body.addView(brand)
        loginBrand = brand
        space(12)
        val user = field("E-Mail-Adresse / Benutzername")
        val pass = field("Passwort", true)
        user.imeOptions = EditorInfo.IME_ACTION_NEXT
        pass.imeOptions = EditorInfo.IME_ACTION_DONE
        // Without this, IME_ACTION_NEXT on the user field would not move the focus to the password
        // field.
        user.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) { pass.requestFocus(); true } else false
        }
        body.addView(user); body.addView(pass)
        space(12)
        // This is the ScrollView that `screen` wrapped `body` in. The safe cast makes the scroll
        // step below a no-op if the layout ever differs.
        val scroller = body.parent as? ScrollView
        listOf(user, pass).forEach { input ->
            input.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    // The 300 ms delay gives the keyboard time to appear and the window time to
                    // resize before the field is scrolled into view with 28 dp of margin. For
                    // example, with `input.bottom` 900, a margin of 77, a viewport shrunk to 700
                    // and `scrollY` 0, the target 977 is past 700, so it scrolls to 277.
                    v.postDelayed({
                        // Kleiner Sicherheitsabstand unter dem Eingabefeld, damit es über der Tastatur sichtbar bleibt.
                        v.requestRectangleOnScreen(Rect(0, 0, v.width, v.height + dp(28)), true)
                        scroller?.post {
                            val bottom = input.bottom + dp(28)
                            val visible = scroller.height - scroller.paddingBottom
                            if (bottom > scroller.scrollY + visible) {
                                scroller.smoothScrollTo(0, (bottom - visible).coerceAtLeast(0))
                            }
                        }
                    }, 300)
                }
            }
        }
        val remember = CheckBox(this).apply { text = "Angemeldet bleiben (empfohlen)"; isChecked = true; setTextColor(ink); textSize = 15f; contentDescription = "Anmeldung auf diesem Gerät sicher speichern" }
        body.addView(remember)
        para("Nur ein geschützter Anmeldeschlüssel wird gespeichert.")
        space(12)
        if (message.isNotBlank()) para(message)
        // Login is the only call sent with `auth = false`, because no token exists yet.
        body.addView(button("Anmelden", {
            val u = user.text.toString().trim(); val p = pass.text.toString()
            if (u.isEmpty() || p.isEmpty()) { toast("Bitte Zugangsdaten eingeben."); return@button }
            request("login", "POST", JSONObject().put("username", u).put("password", p), false) {
                token = it.getString("token")
                // The token is kept in memory either way. If "remember" is unchecked, any
                // previously stored token is cleared; if saving fails, the user stays logged in
                // for this run only.
                if (remember.isChecked) runCatching { session.save(token) }.onFailure { toast("Anmeldung erfolgreich, konnte aber nicht dauerhaft gespeichert werden.") }
                else session.clear()
                pass.text.clear(); loadCourses()
            }
        }))
        space(16)
        body.addView(button("Passwort vergessen?", { openExternal("https://sachkundelehrgaenge.de/mein-konto/lost-password/") }, true))
    }

    fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()

    /**
     * The token is captured on the calling thread, so the request carries whichever token was
     * current when it was queued. A non-2xx status becomes an error whose text is the server's
     * "message". For example, a 401 with `{"message":"x"}` yields "x", and a 500 with an HTML body
     * yields "HTTP 500". A non-JSON body on success is wrapped as `{"raw": text}`.
     */
    private fun request(path: String, method: String = "GET", data: JSONObject? = null, auth: Boolean = true, onError: ((String) -> Unit)? = null, success: (JSONObject) -> Unit) {
        val activeToken = token
        executor.execute {
            try {
                val connection = (URL(api + path).openConnection() as HttpURLConnection).apply {
                    requestMethod = method
                    connectTimeout = 15000; readTimeout = 25000
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Cache-Control", "no-cache, no-store"); setRequestProperty("Pragma", "no-cache"); useCaches = false
                    if (auth) setRequestProperty("Authorization", "Bearer $activeToken")
                    if (data != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        // Kotlin's `toByteArray()` encodes as UTF-8, which matches the charset
                        // declared in the Content-Type header.
                        outputStream.use { it.write(data.toString().toByteArray()) }
                    }
                }
                val code = connection.responseCode
                // `errorStream` can be null, for example when the response has no body; the safe
                // calls then produce empty text.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                connection.disconnect()
                val json = try { JSONObject(text) } catch (_: Exception) { JSONObject().put("raw", text) }
                if (code !in 200..299) throw IllegalStateException(json.optString("message", "HTTP $code"))
                runOnUiThread { success(json) }
            } catch (error: Exception) {
                // When a caller passes `onError`, calling it returns Unit, which is not null, so
                // the default dialog only appears when no `onError` was given.
                runOnUiThread {
                    onError?.invoke(error.message ?: "Unbekannter Fehler")
                        ?: AlertDialog.Builder(this).setTitle("Verbindung / Kurszugriff").setMessage(error.message ?: "Unbekannter Fehler").setPositiveButton("OK", null).show()
                }
            }
        }
    }

    /**
     * A GET-only variant that always sends the bearer token and expects a top-level JSON array.
     * Its errors appear as a toast instead of a dialog.
     */
    private fun arrayRequest(path: String, success: (JSONArray) -> Unit) {
        val activeToken = token
        executor.execute {
            try {
                val connection = (URL(api + path).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000; readTimeout = 25000
                    setRequestProperty("Authorization", "Bearer $activeToken")
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Cache-Control", "no-cache, no-store")
                    useCaches = false
                }
                val code = connection.responseCode
                val text = (if (code in 200..299) connection.inputStream else connection.errorStream).bufferedReader().use { it.readText() }
                connection.disconnect()
                if (code !in 200..299) throw IllegalStateException(JSONObject(text).optString("message", "HTTP $code"))
                runOnUiThread { success(JSONArray(text)) }
            } catch (error: Exception) {
                runOnUiThread { toast(error.message ?: "Kurse konnten nicht geladen werden.") }
            }
        }
    }

    /**
     * Shows a loading placeholder first. The callback calls `screen` again, which discards that
     * placeholder before listing the courses.
     */
    private fun loadCourses() {
        screen("Meine Kurse"); para("Deine gebuchten Lehrgänge und Testzugänge werden geladen …")
        arrayRequest("courses") { courses ->
            screen("Meine Kurse")
            if (courses.length() == 0) para("Keine freigeschalteten Kurse gefunden. Prüfe deine Buchungen im Kundenkonto.")
            for (i in 0 until courses.length()) {
                val course = courses.getJSONObject(i)
                val id = course.getLong("id"); val title = course.optString("title")
                body.addView(txt(title, 19f, true))
                // Missing numbers fall back to 0. For example, completed 3, total 12 and percent
                // 25 read "3 von 12 Lektionen · 25% abgeschlossen".
                para("${course.optInt("completed")} von ${course.optInt("total")} Lektionen · ${course.optInt("percent")}% abgeschlossen")
                body.addView(ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100; progress = course.optInt("percent") }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(9)))
                space(9)
                body.addView(button("Kurs öffnen", { loadCourse(id) }))
                val examUrl = course.optString("exam_url")
                // `exam_url` is only checked for being non-blank; `openExam` gets its actual start
                // address from the exam-ticket call.
                body.addView(button("Prüfungssimulation", { if (examUrl.isNotBlank()) openExam(id) else toast("Für diesen Lehrgang ist noch keine Prüfungssimulation hinterlegt.") }, true))
                space(22)
            }
        }
    }

    private fun loadCourse(id: Long) {
        // Set before the request, so back navigation already knows the course while it is still
        // loading.
        courseId = id
        screen("Kursübersicht") { loadCourses() }
        para("Module und Lektionen werden geladen …")
        request("course?id=$id") { course ->
            screen(course.optString("title")) { loadCourses() }
            val examUrl = course.optString("exam_url")
            body.addView(button("Prüfungssimulation", { if (examUrl.isNotBlank()) openExam(id) else toast("Noch nicht konfiguriert.") }, true))
            space(14)
            val modules = course.optJSONArray("modules") ?: JSONArray()
            for (i in 0 until modules.length()) {
                val module = modules.getJSONObject(i)
                body.addView(txt(module.optString("title"), 18f, true)); space(4)
                val lessons = module.optJSONArray("lessons") ?: JSONArray()
                for (j in 0 until lessons.length()) {
                    val lesson = lessons.getJSONObject(j); val unlocked = lesson.optBoolean("unlocked")
                    // A completed lesson shows the check mark even if it is also reported as
                    // locked.
                    val prefix = when { lesson.optBoolean("completed") -> "✓ "; !unlocked -> "🔒 "; else -> "▶ " }
                    // The lesson id is read only when the button is tapped, and only unlocked
                    // lessons open.
                    body.addView(button(prefix + lesson.optString("title"), { if (unlocked) loadLesson(id, lesson.getLong("id")) else toast("Lektion noch gesperrt.") }, true)); space(5)
                }
                space(14)
            }
        }
    }

    private fun loadLesson(course: Long, lesson: Long) {
        courseId = course; lessonId = lesson
        screen("Lektion") { loadCourse(course) }; para("Lektionsinhalt wird geladen …")
        request("lesson?course_id=$course&lesson_id=$lesson") { item ->
            currentLesson = item; selected.clear()
            // The lesson and a cleared answer map are set before anything is rendered, so the
            // question cards start from an empty `selected`.
            screen(item.optString("title")) { loadCourse(course) }
            // Video der Lektion als iframe in einer eigenen WebView einbetten.
            val videoUrl = item.optString("video_url")
            if (videoUrl.isNotBlank()) {
                video = WebView(this).apply {
                    settings.javaScriptEnabled = true; settings.domStorageEnabled = true
                    settings.mediaPlaybackRequiresUserGesture = true; settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    settings.allowFileAccess = false
                    webViewClient = WebViewClient()
                    webChromeClient = object : WebChromeClient() {
                        // Fullscreen replaces the whole content view with the player's view. On
                        // exit, `closeFullscreen` rebuilds the lesson screen instead of restoring
                        // the old view tree.
                        override fun onShowCustomView(view: View, callback: CustomViewCallback) { videoFullscreen = view; videoCallback = callback; setContentView(view) }
                        override fun onHideCustomView() { closeFullscreen() }
                    }
                    // The base URL gives the wrapper page an https origin on the course site,
                    // which the embedded iframe player sees as its parent.
                    loadDataWithBaseURL("https://sachkundelehrgaenge.de/", """<!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1"></head><body style="margin:0;background:#000;height:100vh"><iframe src="$videoUrl" style="width:100%;height:100%;border:0" allow="accelerometer;autoplay;encrypted-media;picture-in-picture;fullscreen" allowfullscreen></iframe></body></html>""", "text/html", "UTF-8", null)
                }
                body.addView(video, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(230)))
            } else para("Für diese Lektion ist noch kein abspielbares Video hinterlegt.")
            space(12); body.addView(txt("Lektionsbeschreibung", 19f, true))
            val descriptionHtml = item.optString("description_html", "")
            if (descriptionHtml.isNotBlank()) {
                // The description WebView starts at 120 dp and is resized to its content, so the
                // outer ScrollView does all the scrolling.
                val descriptionView = WebView(this).apply {
                    settings.javaScriptEnabled = true
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    settings.domStorageEnabled = false
                    setBackgroundColor(Color.TRANSPARENT)
                    isVerticalScrollBarEnabled = false
                    isHorizontalScrollBarEnabled = false
                    overScrollMode = WebView.OVER_SCROLL_NEVER
                    // Reads the page height in CSS pixels and converts it to device pixels plus 6
                    // dp. Results of 0 or below, or of 200000 or more, are ignored, and the height
                    // only changes when it differs by more than 8 dp, which avoids repeated
                    // relayouts. For example, 400 CSS px at density 3 gives 1200 + 18 = 1218 px.
                    fun updateHeight(view: WebView) {
                        // `evaluateJavascript` returns a JSON-encoded value; the quotes are
                        // trimmed, and a non-numeric result such as "null" becomes 0 and is
                        // skipped.
                        view.evaluateJavascript("(function(){return Math.max(document.body.scrollHeight,document.documentElement.scrollHeight)})()") { value ->
                            val cssHeight = value.trim('"').toDoubleOrNull() ?: 0.0
                            if (cssHeight <= 0.0 || cssHeight >= 200000.0) return@evaluateJavascript
                            val pixels = (cssHeight * resources.displayMetrics.density).toInt() + dp(6)
                            if (kotlin.math.abs(view.layoutParams.height - pixels) > dp(8)) {
                                view.layoutParams = view.layoutParams.apply { height = pixels }
                            }
                        }
                    }
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView, url: String?) {
                            updateHeight(view)
                            // A second measurement 450 ms later catches height changes that happen
                            // after the first layout, for example when images load.
                            view.postDelayed({ updateHeight(view) }, 450)
                        }
                        // Every navigation out of the description goes to the external app, and
                        // returning true keeps this WebView on the description.
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            val url = request.url.toString()
                            // Links aus der Lektionsbeschreibung werden im Standardbrowser geöffnet.
                            openExternal(url)
                            return true
                        }
                    }
                    // `overflow:hidden` on html and body works because the view grows to the full
                    // content height; the page itself never needs to scroll.
                    loadDataWithBaseURL("https://sachkundelehrgaenge.de/", "<!doctype html><html lang=\"de\"><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><style>\n" +
                        "                  html,body{margin:0;padding:0;background:transparent;color:#192d4b;font-family:system-ui,-apple-system,sans-serif;font-size:16px;line-height:1.65;overflow:hidden}\n" +
                        "                  h2,h3,h4{color:#0754b7;line-height:1.32;margin:1.2em 0 .55em;font-weight:700}h2{font-size:1.4em}h3{font-size:1.2em}h4{font-size:1.08em}\n" +
                        "                  p{margin:0 0 1.05em}ul,ol{padding-left:1.5em;margin:0 0 1.1em}li{margin:.3em 0}strong,b{font-weight:700}hr{border:0;border-top:1px solid #d5dde6;margin:1.4em 0}img,table{max-width:100%;height:auto}a{color:#0754b7}\n" +
                        "                </style></head><body>" + descriptionHtml + "</body></html>", "text/html", "UTF-8", null)
                }
                body.addView(descriptionView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(120)))
            } else para(item.optString("description", "Keine Beschreibung hinterlegt."))
            space(12); body.addView(txt("Lernkontrollfragen", 19f, true))
            val questions = item.optJSONArray("questions") ?: JSONArray()
            // The quiz is shown only for lessons that are not completed and have questions. The
            // first card is appended right after the "Lernkontrollfragen" heading, before the
            // views added below.
            if (item.optBoolean("completed")) para("✓ Diese Lektion wurde bereits abgeschlossen.") else if (questions.length() == 0) para("Für diese Lektion sind keine Kontrollfragen hinterlegt.") else renderQuestion(course, lesson, questions, 0)
            space(12)
            val nextLesson = item.optLong("next_id")
            // The "next" button only appears when there is nothing to answer. Otherwise
            // `finishQuestions` navigates after saving. A `next_id` of 0 or missing leads back to
            // the course.
            if (item.optBoolean("completed") || questions.length() == 0) {
                body.addView(button("Nächste Lektion", { if (nextLesson > 0) loadLesson(course, nextLesson) else loadCourse(course) }, true))
            }
            space(20)
            body.addView(txt("Feedback zur Lektion", 19f, true))
            val feedback = EditText(this).apply { hint = "Dein Feedback"; minLines = 3; gravity = Gravity.TOP; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE }
            body.addView(feedback)
            body.addView(button("Feedback senden", {
                val message = feedback.text.toString().trim(); if (message.isEmpty()) { toast("Bitte Feedback eingeben."); return@button }
                // The feedback text is cleared only after success; failures go to `request`'s
                // default dialog.
                request("feedback", "POST", JSONObject().put("course_id", course).put("lesson_id", lesson).put("message", message)) { feedback.text.clear(); toast("Feedback übermittelt.") }
            }))
            space(16)
            // These two buttons open fixed web pages in the external browser.
            body.addView(button("FINBot©", { openExternal("https://sachkundelehrgaenge.de/finbot-ki-lernhilfe-die-ideale-unterstuetzung-fuer-deine-pruefungsvorbereitung/") }, true))
            body.addView(button("LAWBot©", { openExternal("https://sachkundelehrgaenge.de/lawbot-ki-nachschlagewerk-fuer-rechtsfragen/") }, true))
        }
    }

    /**
     * Builds one question card. `insertAt` puts a follow-up card at the position of the card it
     * replaces; the default -1 appends it at the end. Indices outside the question array render
     * nothing.
     */
    private fun renderQuestion(course: Long, lesson: Long, questions: JSONArray, index: Int, insertAt: Int = -1) {
        if (index < 0 || index >= questions.length()) return
        // Cleared so the new card is not blocked by a flag left over from the previous card.
        quizBusy = false
        val card = column()
        if (insertAt in 0..body.childCount) body.addView(card, insertAt) else body.addView(card)
        // Starting at the first question drops answers from any earlier run of this lesson's quiz.
        if (index == 0) selected.clear()
        val item = questions.getJSONObject(index)
        card.addView(txt("Frage ${index + 1} von ${questions.length()}", 14f, true))
        card.addView(ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            // The bar counts questions, not percent. For example, question 2 of 5 shows as
            // progress 2 with a maximum of 5.
            max = questions.length()
            progress = index + 1
            // Orange Fortschrittsanzeige
            progressTintList = ColorStateList.valueOf(Color.rgb(242, 164, 25))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(6)))
        card.addView(txt(item.optString("question"), 17f, true))
        val options = item.optJSONArray("options") ?: JSONArray()
        // Holds the indices of the chosen options in the `options` array. These indices are what
        // the server receives as answers.
        val chosen = mutableSetOf<Int>()
        val optionControls = mutableListOf<CompoundButton>()
        // The type "multiple", in any letter case, renders checkboxes; any other value renders a
        // single-choice radio group.
        val multiple = item.optString("type").equals("multiple", ignoreCase = true)
        if (multiple) {
            card.addView(txt("Multiple Choice · mehrere Antworten möglich", 13f))
            for (i in 0 until options.length()) {
                val box = CheckBox(this).apply {
                    text = options.getJSONObject(i).optString("text")
                    textSize = 15f
                    setTextColor(ink)
                    setOnCheckedChangeListener { _, checked -> if (checked) chosen.add(i) else chosen.remove(i) }
                }
                card.addView(box)
                optionControls.add(box)
            }
        } else {
            card.addView(txt("Single Choice · eine Antwort möglich", 13f))
            val group = RadioGroup(this)
            for (i in 0 until options.length()) {
                group.addView(RadioButton(this).apply {
                    // RadioGroup tracks the checked button by view id, so each button needs a
                    // unique id. The tag keeps the option index that is actually reported.
                    id = View.generateViewId(); tag = i
                    text = options.getJSONObject(i).optString("text")
                    textSize = 15f
                    setTextColor(ink)
                })
            }
            // NO_ID arrives when the group is cleared and is ignored. Otherwise, the single choice
            // replaces whatever was chosen before.
            group.setOnCheckedChangeListener { radioGroup, checkedId ->
                if (checkedId != View.NO_ID) {
                    chosen.clear()
                    chosen.add(radioGroup.findViewById<RadioButton>(checkedId).tag as Int)
                }
            }
            card.addView(group)
            for (i in 0 until group.childCount) optionControls.add(group.getChildAt(i) as RadioButton)
        }

        val feedback = txt("", 14f).apply { visibility = View.GONE }
        card.addView(feedback)

        // The real click handler is set below because it needs a reference to `check` itself.
        val check = button("Antwort prüfen", {})
        card.addView(check)

        check.setOnClickListener {
            if (quizBusy) return@setOnClickListener
            if (chosen.isEmpty()) {
                toast("Bitte zuerst eine Antwort auswählen.")
                return@setOnClickListener
            }

            quizBusy = true
            check.isEnabled = false

            // A single choice is sent as one integer; multiple choices are sent as a sorted array.
            // For example, choices {2, 0} are sent as [0, 2].
            val answer = JSONObject()
                .put("course_id", course)
                .put("lesson_id", lesson)
                .put("question_index", index)

            if (multiple) {
                val arr = JSONArray()
                chosen.sorted().forEach { arr.put(it) }
                answer.put("answer", arr)
            } else {
                answer.put("answer", chosen.first())
            }

            request("check-question", "POST", answer) { result ->
                quizBusy = false

                // An incorrect answer leaves the card editable so the user can change the choice
                // and check again.
                val correct = result.optBoolean("correct")
                val explanation = result.optString("explanation")
                val headline = if (correct) "Richtig!" else "Noch nicht richtig."
                feedback.text = headline + if (explanation.isNotBlank()) "\nBegründung: $explanation" else ""
                feedback.setTextColor(if (correct) Color.rgb(12, 114, 57) else Color.rgb(186, 42, 42))
                feedback.visibility = View.VISIBLE

                if (correct) {
                    // A copy is stored, so later changes to `chosen` do not affect the answer
                    // already confirmed as correct.
                    selected[index] = chosen.toMutableSet()
                    optionControls.forEach { it.isEnabled = false }
                    check.visibility = View.GONE

                    val last = index == questions.length() - 1
                    val continueButton = button(
                        if (last) "Lektion abschließen" else "Nächste Frage · ${index + 2}/${questions.length()}",
                        {}
                    )
                    // After the last question, the continue button calls `finishQuestions` a
                    // second time. It serves as a manual retry, and `completionBusy` blocks it
                    // while the automatic submit below is still pending.
                    card.addView(continueButton)

                    continueButton.setOnClickListener {
                        if (last) {
                            finishQuestions(course, lesson, questions)
                        } else {
                            // The replacement card goes to the same child index, so the quiz stays
                            // above the views `loadLesson` added after it.
                            val position = body.indexOfChild(card)
                            body.removeView(card)
                            renderQuestion(course, lesson, questions, index + 1, position)
                            (body.parent as? ScrollView)?.let { scrollView ->
                                scrollView.post {
                                    // Posting waits for the new card to be laid out, so its `top`
                                    // value is real before scrolling to it.
                                    scrollView.smoothScrollTo(0, body.getChildAt(position).top)
                                }
                            }
                        }
                    }

                    // Letzte korrekte Antwort führt ohne zusätzlichen Klick automatisch
                    // zum serverseitigen Abschluss.
                    if (last) finishQuestions(course, lesson, questions)
                } else {
                    check.isEnabled = true
                }
            }
        }
    }

    /**
     * Builds the answers object keyed by question index as a string. For example, three questions
     * could give {"0":1,"1":[0,2],"2":3}. If any index has no stored answer, it shows a toast
     * naming that question and sends nothing.
     */
    private fun finishQuestions(course: Long, lesson: Long, questions: JSONArray) {
        if (completionBusy) return
        val answers = JSONObject()
        for (i in 0 until questions.length()) {
            val picked = selected[i] ?: run { toast("Frage ${i + 1} fehlt."); return }
            val item = questions.getJSONObject(i)
            if (item.optString("type").equals("multiple", ignoreCase = true)) {
                val arr = JSONArray(); picked.sorted().forEach { arr.put(it) }; answers.put(i.toString(), arr)
            } else answers.put(i.toString(), picked.first())
        }
        // The flag is set only after every answer was found, so an early return never leaves it
        // stuck at true.
        completionBusy = true
        // A custom `onError` replaces the default dialog with one that offers to send the same
        // answers again.
        request("submit", "POST", JSONObject().put("course_id", course).put("lesson_id", lesson).put("answers", answers), true, { message ->
            completionBusy = false
            AlertDialog.Builder(this).setTitle("Speichern fehlgeschlagen")
                .setMessage("Deine Antworten bleiben auf diesem Bildschirm erhalten.\n\n" + message)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Erneut speichern") { _, _ -> finishQuestions(course, lesson, questions) }
                .show()
        }) {
            completionBusy = false
            // Completion counts only if the server reports success, reports the lesson completed,
            // and saved as many answers as there are questions. For example, 5 questions with
            // `saved_answers` 4 opens the retry dialog.
            if (it.optBoolean("success") && it.optBoolean("completed") && it.optInt("saved_answers") == questions.length()) {
                toast("${it.optInt("saved_answers")} Lernfragen gespeichert. Lektion abgeschlossen.")
                val next = it.optLong("next_id")
                if (next > 0) loadLesson(course, next) else loadCourse(course)
            } else {
                AlertDialog.Builder(this).setTitle("Speicherung nicht bestätigt")
                    .setMessage(it.optString("message", "Der Server hat den Abschluss nicht bestätigt. Bitte erneut speichern."))
                    .setPositiveButton("Erneut speichern") { _, _ -> finishQuestions(course, lesson, questions) }
                    .show()
            }
        }
    }

    /**
     * Asks the server for a one-time ticket, checks the reply, then builds an exam WebView that
     * POSTs the ticket to the start address.
     */
    private fun openExam(course: Long) {
        courseId = course
        screen("Prüfungssimulation") { loadCourse(course) }
        para("Prüfungssimulation wird sicher geöffnet …")
        request("exam-ticket", "POST", JSONObject().put("course_id", course), true, { error ->
            screen("Prüfungssimulation") { loadCourse(course) }
            para("Die Simulation konnte nicht geöffnet werden: $error")
            body.addView(button("Erneut versuchen", { openExam(course) }))
        }) { data ->
            val ticket = data.optString("ticket")
            // The ticket must be exactly 64 lowercase hex characters, and the start URL must use
            // https on the one fixed host. Any other reply shows an error paragraph and creates no
            // WebView.
            val bootstrapUrl = data.optString("bootstrap_url")
            val parsed = runCatching { Uri.parse(bootstrapUrl) }.getOrNull()
            val ticketPattern = Regex("^[a-f0-9]{64}$")
            if (!ticketPattern.matches(ticket) || parsed?.scheme != "https" || parsed?.host != "sachkundelehrgaenge.de") {
                screen("Prüfungssimulation") { loadCourse(course) }
                para("Ungültige Antwort der Anmeldeschnittstelle.")
                return@request
            }

            // Called again to discard the loading paragraph before the WebView takes the scroll
            // area's place.
            screen("Prüfungssimulation") { loadCourse(course) }
            examView = WebView(this).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.javaScriptCanOpenWindowsAutomatically = false
                settings.setSupportMultipleWindows(false)
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = false
                settings.textZoom = 100
                // Appends an app marker to the default user agent, so the server can tell page
                // loads from inside the app apart from ordinary browser visits.
                settings.userAgentString = settings.userAgentString + " SachkundeLernApp/1.1.9"
                isVerticalScrollBarEnabled = true
                isHorizontalScrollBarEnabled = false
                // Cookies are accepted so the session set up by the ticket POST persists across
                // later page loads; third-party cookies are refused.
                CookieManager.getInstance().setAcceptCookie(true)
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                webChromeClient = WebChromeClient()
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String?) {
                        super.onPageFinished(view, url)
                        // Mobiles CSS aus den Assets in die Prüfungsseite einfügen und den Viewport setzen.
                        if (Uri.parse(url.orEmpty()).host == "sachkundelehrgaenge.de") {
                            // Runs only on the fixed host. The script checks for its style element
                            // id first, so repeated page loads do not add the stylesheet twice.
                            // `JSONObject.quote` turns the CSS into a JavaScript string literal,
                            // and a missing asset is ignored by `runCatching`.
                            runCatching {
                                val css = assets.open("exam-mobile.css").bufferedReader().use { it.readText() }
                                val js = "(function(){if(!document.getElementById('oc-ska-exam-mobile-style')){var st=document.createElement('style');st.id='oc-ska-exam-mobile-style';st.textContent=${JSONObject.quote(css)};document.head.appendChild(st);}document.body.classList.add('oc-ska-exam-mobile');var v=document.querySelector('meta[name=viewport]');if(!v){v=document.createElement('meta');v.name='viewport';document.head.appendChild(v);}v.content='width=device-width, initial-scale=1, viewport-fit=cover';})();"
                                view.evaluateJavascript(js, null)
                            }
                        }
                    }

                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        val uri = request.url
                        // Subframe navigations load normally; only main-frame navigations are
                        // checked.
                        if (!request.isForMainFrame) return false
                        val host = uri.host ?: ""
                        if (uri.scheme == "https" && host == "sachkundelehrgaenge.de") return false
                        // Fremde HTTPS-Links im Standardbrowser öffnen, alle anderen Ziele blockieren.
                        if (request.isForMainFrame && uri.scheme == "https") openExternal(uri.toString())
                        // Main-frame https links to other hosts open in the external app; every
                        // non-https target is cancelled without opening anything.
                        return true
                    }

                    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                        // Any certificate error cancels the load, so the exam page does not open.
                        handler.cancel()
                        toast("Sicherheitsfehler bei der Verbindung zur Prüfungssimulation.")
                    }

                    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
                        // Only main-frame responses of 400 or more are reported; failed
                        // subresources stay silent.
                        if (request.isForMainFrame && response.statusCode >= 400) {
                            toast("Prüfungssimulation: HTTP ${response.statusCode}")
                        }
                    }
                }
            }
            // The ScrollView at child index 1 is replaced by the exam WebView with the same
            // weight, and the back button goes at index 2, above the footer. From this point
            // `body` is detached, so anything added to it would not be visible.
            examVisible = true
            // WebView zwischen dem Kopfbereich und einem deutlichen Zurück-Button einfügen.
            root.removeViewAt(1)
            root.addView(examView, 1, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            // After the layout is swapped, the ticket is POSTed as form data `ticket=…` to the
            // start address; being hex, it needs no URL encoding.
            root.addView(button("Zurück zum Lehrgang", { loadCourse(course) }, true), 2, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)))
            // Einmalticket per POST an die Startadresse der Prüfungssimulation senden.
            examView?.postUrl(bootstrapUrl, "ticket=$ticket".toByteArray())
        }
    }

    /**
     * If no installed app can handle the link, the exception becomes a toast.
     */
    fun openExternal(url: String) = try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) { toast("Link konnte nicht geöffnet werden.") }
    /**
     * `request` captures the token before it is cleared, so the logout call still carries the old
     * token. Local state is wiped without waiting for the reply, including cookies, the stored
     * session and any leftover plain-preferences token.
     */
    private fun logout() { request("logout", "POST", JSONObject()) {}; token = ""; session.clear(); CookieManager.getInstance().removeAllCookies(null); CookieManager.getInstance().flush(); getPreferences(MODE_PRIVATE).edit().remove("token").apply(); courseId = 0; lessonId = 0; loginScreen() }
    /**
     * Notifies the player that fullscreen has ended, then rebuilds the lesson, or else the course
     * list, because the fullscreen view had replaced the whole content view.
     */
    fun closeFullscreen() { videoCallback?.onCustomViewHidden(); videoCallback = null; videoFullscreen = null; if (lessonId > 0) loadLesson(courseId, lessonId) else loadCourses() }

    /**
     * The checks run in order: leave fullscreen, go back in the exam's history or back to its
     * course, go from a lesson to its course, from a course to the list, and otherwise let the
     * system handle it.
     */
    @Deprecated("Navigation")
    override fun onBackPressed() {
        when {
            videoFullscreen != null -> closeFullscreen()
            // `takeIf` yields null when the exam has no history, and `loadCourse` then runs. When
            // there is history, `goBack` returns Unit, which is not null, so the fallback is
            // skipped.
            examVisible -> examView?.takeIf { it.canGoBack() }?.goBack() ?: loadCourse(courseId)
            lessonId > 0 -> { lessonId = 0; loadCourse(courseId) }
            courseId > 0 -> { courseId = 0; loadCourses() }
            else -> super.onBackPressed()
        }
    }

    /**
     * Pauses both WebViews with the activity, for example so the video stops playing in the
     * background.
     */
    override fun onPause() { video?.onPause(); examView?.onPause(); super.onPause() }
    override fun onResume() { super.onResume(); video?.onResume(); examView?.onResume() }
    /**
     * Destroys the WebViews and stops the network thread; a response that arrives later is not
     * delivered.
     */
    override fun onDestroy() { video?.destroy(); examView?.destroy(); executor.shutdownNow(); super.onDestroy() }
}
