// Stand-in for the course site's REST API (MainActivity's `api` + path), which can't be had here.
// It serves the calls that MainActivity makes, as JSON on the JDK's HttpServer at 127.0.0.1 on a
// free port: users, courses, lessons and the correct answers come from api-data.json, tokens and
// each user's progress, answers, tickets and feedback are kept in memory.
package de.synovex.sachkundelernapp.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

class StubApi {
    private val data = JSONObject(File("stubs/api-data.json").readText())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/"
    val tokens = HashMap<String, JSONObject>()
    private val completed = HashMap<String, MutableSet<Long>>()
    val savedAnswers = HashMap<String, JSONObject>()
    val tickets = mutableListOf<String>()
    val feedback = mutableListOf<JSONObject>()

    init {
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
    }

    fun stop() = server.stop(0)

    private class Refused(val status: Int, message: String) : Exception(message)

    private fun answer(exchange: HttpExchange) {
        val (status, body) = try { 200 to route(exchange) } catch (refused: Refused) { refused.status to JSONObject().put("message", refused.message) }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Any {
        val path = exchange.requestURI.path.trim('/')
        val query = exchange.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        val input = exchange.requestBody.bufferedReader().readText().ifBlank { "{}" }.let(::JSONObject)
        if (exchange.requestMethod != (if (path in setOf("courses", "course", "lesson")) "GET" else "POST")) throw Refused(405, "Methode nicht erlaubt.")
        if (path == "login") return login(input.optString("username"), input.optString("password"))
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val user = tokens[token] ?: throw Refused(401, "Sitzung abgelaufen. Bitte erneut anmelden.")
        val done = completed.getOrPut(user.getString("username")) { mutableSetOf() }
        return when (path) {
            "logout" -> JSONObject().put("success", tokens.remove(token) != null)
            "courses" -> JSONArray(objects(data.getJSONArray("courses")).filter { booked(user, it) }.map { course ->
                val all = lessons(course); val count = all.count { it.getLong("id") in done }
                JSONObject().put("id", course.getLong("id")).put("title", course.getString("title")).put("completed", count)
                    .put("total", all.size).put("percent", count * 100 / all.size).put("exam_url", course.optString("exam_url"))
            })
            "course" -> course(user, query["id"]?.toLongOrNull()).let { course ->
                JSONObject().put("title", course.getString("title")).put("exam_url", course.optString("exam_url")).put("modules", JSONArray(objects(course.getJSONArray("modules")).map { module ->
                    JSONObject().put("title", module.getString("title")).put("lessons", JSONArray(objects(module.getJSONArray("lessons")).map {
                        JSONObject().put("id", it.getLong("id")).put("title", it.getString("title")).put("completed", it.getLong("id") in done).put("unlocked", unlocked(course, it, done))
                    }))
                }))
            }
            "lesson" -> lesson(user, done, query["course_id"]?.toLongOrNull(), query["lesson_id"]?.toLongOrNull()).let { (course, lesson) ->
                JSONObject().put("title", lesson.getString("title")).put("video_url", lesson.optString("video_url"))
                    .put("description_html", lesson.optString("description_html")).put("description", lesson.opt("description"))
                    .put("completed", lesson.getLong("id") in done).put("next_id", next(course, lesson))
                    .put("questions", JSONArray(objects(lesson.getJSONArray("questions")).map {
                        JSONObject().put("question", it.getString("question")).put("type", it.getString("type")).put("options", it.getJSONArray("options"))
                    }))
            }
            "check-question" -> lesson(user, done, input.optLong("course_id"), input.optLong("lesson_id")).second.getJSONArray("questions")
                .optJSONObject(input.optInt("question_index", -1)).let { question ->
                    if (question == null || !input.has("answer")) throw Refused(400, "Unbekannte Frage oder keine Antwort.")
                    JSONObject().put("correct", same(question.get("correct"), input.get("answer"))).put("explanation", question.optString("explanation"))
                }
            "submit" -> lesson(user, done, input.optLong("course_id"), input.optLong("lesson_id")).let { (course, lesson) ->
                val answers = input.optJSONObject("answers") ?: JSONObject()
                savedAnswers["${user.getString("username")}/${lesson.getLong("id")}"] = answers
                val questions = objects(lesson.getJSONArray("questions"))
                val right = questions.withIndex().all { (i, question) -> answers.has("$i") && same(question.get("correct"), answers.get("$i")) }
                if (right) done.add(lesson.getLong("id"))
                JSONObject().put("success", true).put("completed", right).put("saved_answers", answers.length())
                    .put("next_id", next(course, lesson)).put("message", if (right) "Lektion abgeschlossen." else "Nicht alle Antworten sind richtig.")
            }
            "exam-ticket" -> course(user, input.optLong("course_id")).optString("exam_url").let { examUrl ->
                if (examUrl.isBlank()) throw Refused(400, "Für diesen Lehrgang gibt es keine Prüfungssimulation.")
                val ticket = hex(32).also { tickets.add(it) }
                JSONObject().put("ticket", ticket).put("bootstrap_url", examUrl)
            }
            "feedback" -> lesson(user, done, input.optLong("course_id"), input.optLong("lesson_id")).let {
                feedback.add(JSONObject(input.toString()).put("username", user.getString("username")))
                JSONObject().put("success", true)
            }
            else -> throw Refused(404, "Unbekannter Endpunkt.")
        }
    }

    private fun login(name: String, password: String): JSONObject {
        val user = objects(data.getJSONArray("users")).firstOrNull { (it.getString("username") == name || it.getString("email") == name) && it.getString("password") == password }
            ?: throw Refused(403, "Benutzername oder Passwort ist falsch.")
        val token = hex(24).also { tokens[it] = user }
        return JSONObject().put("token", token)
    }

    private fun objects(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }
    private fun lessons(course: JSONObject) = objects(course.getJSONArray("modules")).flatMap { objects(it.getJSONArray("lessons")) }
    private fun booked(user: JSONObject, course: JSONObject) =
        user.getJSONArray("courses").let { ids -> (0 until ids.length()).any { ids.getLong(it) == course.getLong("id") } }

    private fun course(user: JSONObject, id: Long?) =
        objects(data.getJSONArray("courses")).firstOrNull { it.getLong("id") == id && booked(user, it) } ?: throw Refused(403, "Kein Zugriff auf diesen Lehrgang.")

    /** The first lesson is open; each next one once the one before is completed or has no questions. */
    private fun unlocked(course: JSONObject, lesson: JSONObject, done: Set<Long>): Boolean {
        val before = lessons(course).takeWhile { it.getLong("id") != lesson.getLong("id") }.lastOrNull() ?: return true
        return before.getLong("id") in done || before.getJSONArray("questions").length() == 0
    }

    private fun lesson(user: JSONObject, done: Set<Long>, courseId: Long?, lessonId: Long?): Pair<JSONObject, JSONObject> {
        val course = course(user, courseId)
        val lesson = lessons(course).firstOrNull { it.getLong("id") == lessonId } ?: throw Refused(404, "Lektion nicht gefunden.")
        if (!unlocked(course, lesson, done)) throw Refused(403, "Lektion noch gesperrt.")
        return course to lesson
    }

    private fun next(course: JSONObject, lesson: JSONObject) =
        lessons(course).dropWhile { it.getLong("id") != lesson.getLong("id") }.getOrNull(1)?.getLong("id") ?: 0L

    /** An index, or a list of indices in any order. */
    private fun same(correct: Any, answer: Any): Boolean {
        fun normal(value: Any) = if (value is JSONArray) (0 until value.length()).map { value.getInt(it) }.sorted().toString() else value.toString()
        return normal(correct) == normal(answer)
    }

    private fun hex(bytes: Int) = ByteArray(bytes).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
}
