/*
 * A singleton client that blocks on HTTP calls to one server to sync clipboard text or images,
 * verification codes and a relayed file, and to check for and download app updates. Every request
 * is built by open from the mutable server base. Clipboard, code and file calls attach the token
 * and device name read from Prefs, while the two update calls send no token. Any exception is
 * swallowed, so the Boolean methods return false and the JSON methods return null, and callers
 * cannot tell a network failure from a rejected request.
 */
package com.meldafen.clipsync

import android.content.Context
import android.util.Base64
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object Api {
    /**
     * Read on every open and joined to paths that start with a slash, so a change applies from the
     * next call and a base ending in a slash produces a double slash.
     */
    var server = "https://clip.server.example"
    /**
     * The connection is only configured here and is made when the caller first touches
     * outputStream or responseCode. Timeouts are 10 s to connect and 15 s per read, and X-Token is
     * sent only when a token is given.
     */
    private fun open(path: String, token: String?, method: String): HttpURLConnection =
        (URL(server + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10000
            readTimeout = 15000
            if (token != null) setRequestProperty("X-Token", token)
        }

    /**
     * Any 2xx status counts as success. Unreachable hosts, timeouts and malformed URLs all end as
     * false.
     */
    private fun postJson(ctx: Context, path: String, obj: JSONObject): Boolean = try {
        val conn = open(path, Prefs.getToken(ctx), "POST")
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(obj.toString().toByteArray(Charsets.UTF_8)) }
        conn.responseCode in 200..299
    } catch (e: Exception) { false }

    /**
     * Only an exact 200 is parsed, so a 204 gives null, and a body that is not a JSON object also
     * gives null through the caught JSONException.
     */
    private fun getJson(ctx: Context, path: String): JSONObject? = try {
        val conn = open(path, Prefs.getToken(ctx), "GET")
        if (conn.responseCode == 200)
            JSONObject(conn.inputStream.bufferedReader().use { it.readText() }) else null
    } catch (e: Exception) { null }

    // ===== 剪贴板 =====

    /** 纯文本 */
    fun postText(ctx: Context, text: String, ts: Long): Boolean {
        val obj = JSONObject()
        obj.put("type", "text"); obj.put("text", text)
        obj.put("device", Prefs.getDeviceName(ctx)); obj.put("ts", ts)
        return postJson(ctx, "/clip", obj)
    }

    /** 图片（base64） */
    fun postImage(ctx: Context, bytes: ByteArray, mime: String, ts: Long): Boolean {
        val obj = JSONObject()
        obj.put("type", "image"); obj.put("mime", mime)
        // NO_WRAP keeps the whole base64 payload on one line with no embedded newlines.
        obj.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
        obj.put("device", Prefs.getDeviceName(ctx)); obj.put("ts", ts)
        return postJson(ctx, "/clip", obj)
    }

    /** 取回剪贴板，返回 JSON 或 null */
    fun getClip(ctx: Context): JSONObject? = getJson(ctx, "/clip")

    // ===== 验证码 =====

    fun postCode(ctx: Context, code: String, sender: String, ts: Long): Boolean {
        val obj = JSONObject()
        obj.put("code", code); obj.put("sender", sender)
        obj.put("device", Prefs.getDeviceName(ctx)); obj.put("ts", ts)
        return postJson(ctx, "/code", obj)
    }

    fun getCode(ctx: Context): JSONObject? = getJson(ctx, "/code")

    // ===== 文件中转 =====

    /** 文件元信息 JSON 或 null */
    fun getFileMeta(ctx: Context): JSONObject? = getJson(ctx, "/file/meta")

    /** 上传本地临时文件（X-File-Name/X-File-Mime 头），返回是否成功 */
    fun postFile(ctx: Context, staged: File, name: String, mime: String, ts: Long): Boolean = try {
        val conn = open("/file", Prefs.getToken(ctx), "POST")
        conn.doOutput = true
        // The name is form-encoded so that non-ASCII characters and spaces fit in a header, for
        // example "a b.txt" becomes "a+b.txt".
        conn.setRequestProperty("X-File-Name", URLEncoder.encode(name, "UTF-8"))
        conn.setRequestProperty("X-File-Mime", mime)
        conn.setRequestProperty("X-Device", Prefs.getDeviceName(ctx))
        conn.setRequestProperty("X-Ts", ts.toString())
        // Content-Length is declared up front and the body is streamed without buffering, so the
        // staged file must not change size during the copy.
        conn.setFixedLengthStreamingMode(staged.length())  // 定长传输
        staged.inputStream().use { input -> conn.outputStream.use { output -> input.copyTo(output, 1024 * 1024) } }
        conn.responseCode in 200..299
    } catch (e: Exception) { false }

    /** 下载最新文件到本地，返回是否成功 */
    fun downloadFile(ctx: Context, dest: File): Boolean = try {
        val conn = open("/file", Prefs.getToken(ctx), "GET")
        if (conn.responseCode != 200) false else {
            conn.inputStream.use { input -> dest.outputStream().use { output -> input.copyTo(output, 1024 * 1024) } }
            // An empty body is treated as failure even though dest now exists.
            dest.length() > 0
        }
    } catch (e: Exception) { false }

    // ===== 自更新（version.json + apk，均无需令牌）=====

    /** 检查更新：有更新时返回 version.json 内容，否则 null（无更新/异常） */
    fun checkUpdate(ctx: Context): JSONObject? = try {
        val conn = open("/version.json", null, "GET")
        if (conn.responseCode != 200) null else {
            val j = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            // A missing versionCode reads as 0. With a server value of 12 and a build of 11 the
            // object is returned, but 11 against 11 gives null.
            if (j.optInt("versionCode", 0) > BuildConfig.VERSION_CODE) j else null
        }
    } catch (e: Exception) { null }

    /** 下载 apk 到指定文件，返回是否成功 */
    fun downloadApk(ctx: Context, apkPath: String, dest: File): Boolean = try {
        // apkPath is appended to server as given, with no token, and is copied with the default
        // buffer size instead of the 1 MiB used for files.
        val conn = open(apkPath, null, "GET")
        if (conn.responseCode != 200) false else {
            conn.inputStream.use { input -> dest.outputStream().use { output -> input.copyTo(output) } }
            dest.length() > 0
        }
    } catch (e: Exception) { false }
}
