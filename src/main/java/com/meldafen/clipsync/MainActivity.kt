package com.meldafen.clipsync

import android.app.Activity
import android.content.*
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Base64
import android.widget.*
import java.io.File
import kotlin.concurrent.thread

class MainActivity : Activity() {
    lateinit var status: TextView
    private val clipboard get() = getSystemService(ClipboardManager::class.java)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val token = EditText(this).apply { hint = "令牌"; setText(Prefs.getToken(context)) }
        val device = EditText(this).apply { hint = "设备名"; setText(Prefs.getDeviceName(context)) }
        box.addView(token); box.addView(device)
        fun button(label: String, click: () -> Unit) = box.addView(Button(this).apply { text = label; setOnClickListener { click() } })
        fun jobButton(label: String, work: () -> Any) = button(label) { job(label, work) }
        button("保存") { Prefs.save(this, "${token.text}", "${device.text}") }
        jobButton("发送剪贴板") {
            val item = clipboard.primaryClip!!.getItemAt(0)
            val uri = item.uri ?: return@jobButton Api.postText(this, "${item.text}", System.currentTimeMillis())
            Api.postImage(this, read(uri), contentResolver.getType(uri) ?: "image/png", System.currentTimeMillis())
        }
        jobButton("接收剪贴板") {
            val j = Api.getClip(this)!!
            clipboard.setPrimaryClip(if (j.getString("type") == "text") ClipData.newPlainText("", j.getString("text")) else {
                val f = File(cacheDir, "clip." + j.getString("mime").substringAfter('/'))
                f.writeBytes(Base64.decode(j.getString("data"), Base64.DEFAULT))
                ClipData.newUri(contentResolver, "", uriOf(f.name))
            })
        }
        jobButton("接收验证码") { clipboard.setPrimaryClip(ClipData.newPlainText("", Api.getCode(this)!!.getString("code"))) }
        button("发送文件") {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), 1)
        }
        jobButton("接收文件") {
            val meta = Api.getFileMeta(this)!!
            val name = meta.getString("name")
            Api.downloadFile(this, File(cacheDir, name)) && view(name, meta.getString("mime"))
        }
        jobButton("检查更新") {
            val v = Api.checkUpdate(this) ?: return@jobButton "没有新版本"
            Api.downloadApk(this, v.getString("apk"), File(cacheDir, "update.apk")) &&
                view("update.apk", "application/vnd.android.package-archive")
        }
        status = TextView(this).also { box.addView(it) }
        setContentView(box)
        requestPermissions(arrayOf("android.permission.RECEIVE_SMS"), 2)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data ?: return
        job("发送文件") {
            val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "file"
            val staged = File(cacheDir, "upload").apply { outputStream().use { o -> contentResolver.openInputStream(uri)!!.use { it.copyTo(o) } } }
            Api.postFile(this, staged, name, contentResolver.getType(uri) ?: "application/octet-stream", System.currentTimeMillis())
        }
    }

    /** 后台同步：false 或异常为失败，字符串照写，其余成功 */
    private fun job(name: String, work: () -> Any) {
        status.text = "$name…"
        thread {
            val result = try { work() } catch (e: Exception) { false }
            runOnUiThread { status.text = "$name：" + when (result) { false -> "失败"; is String -> result; else -> "成功" } }
        }
    }

    fun read(uri: Uri) = contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    fun uriOf(name: String) = Uri.parse("content://$packageName.provider/" + Uri.encode(name))

    private fun view(name: String, mime: String) = true.also {
        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uriOf(name), mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }
}
