package com.meldafen.clipsync

import android.content.*
import android.os.Looper.getMainLooper
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClipSyncTest {
    private val server = ProcessBuilder("python3", "stubs/server.py", "0", "t0k", "target").start()
    private val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val clip = app.getSystemService(ClipboardManager::class.java)!!

    @Before fun start() {
        Api.server = "http://127.0.0.1:" + server.inputStream.bufferedReader().readLine()
        view("令牌").text = "t0k"
        view("保存").performClick()
    }

    @After fun stop() = server.destroy()

    private fun view(label: String) = (app.status.parent as ViewGroup).run { (0 until childCount).map { getChildAt(it) as TextView } }
        .first { label == "${it.text}" || label == "${it.hint}" }

    private fun press(label: String, expect: String = "成功") = view(label).performClick().also { done(expect) }

    private fun done(expect: String = "成功") {
        while (app.status.text.endsWith("…")) { Thread.sleep(20); shadowOf(getMainLooper()).idle() }
        assertEquals(expect, "${app.status.text}".substringAfter('：'))
    }

    private fun clipItem() = clip.primaryClip!!.getItemAt(0)

    private fun opens(type: String, content: String) {
        val view = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals(type, view.type)
        assertEquals(content, String(app.read(view.data!!)))
    }

    @Test fun clipboard() {
        press("发送剪贴板", "失败")
        press("接收剪贴板", "失败")
        clip.setPrimaryClip(ClipData.newPlainText("", "你好"))
        press("发送剪贴板")
        clip.clearPrimaryClip()
        press("接收剪贴板")
        assertEquals("你好", "${clipItem().text}")
        File(app.cacheDir, "a.png").writeText("PNG")
        clip.setPrimaryClip(ClipData.newUri(app.contentResolver, "", app.uriOf("a.png")))
        press("发送剪贴板")
        press("接收剪贴板")
        assertEquals(app.uriOf("clip.png"), clipItem().uri)
        assertEquals("PNG", String(app.read(clipItem().uri)))
        Prefs.save(app, "错", "")
        press("发送剪贴板", "失败")
        File(app.cacheDir.parentFile, "secret").writeText("x")
        assertThrows(Exception::class.java) { app.read(app.uriOf("../secret")) }
    }

    private fun sms(text: String) {
        val body = text.toByteArray(Charsets.UTF_16BE)  // SMS-DELIVER，发件人 10086
        val pdu = byteArrayOf(0, 4, 5, -127, 1, -128, -10, 0, 8, 98, 33, 97, 1, 3, 0, 0, body.size.toByte()) + body
        app.sendBroadcast(Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp"))
        shadowOf(getMainLooper()).idle()
        for (i in 1..99) if (Api.getCode(app) == null) Thread.sleep(50) else break
    }

    @Test fun smsCode() {
        sms("请回电 13800138000")
        press("接收验证码", "失败")
        sms("验证码482913，5分钟内有效")
        press("接收验证码")
        assertEquals("482913", "${clipItem().text}")
    }

    @Test fun fileRelay() {
        File(app.cacheDir, "笔记 1.txt").writeText("内容")
        view("发送文件").performClick()
        val pick = generateSequence { shadowOf(app).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
        shadowOf(app).callOnActivityResult(pick.requestCode, -1, Intent().setData(app.uriOf("笔记 1.txt")))
        done()
        File(app.cacheDir, "笔记 1.txt").delete()
        press("接收文件")
        opens("text/plain", "内容")
        assertTrue(File(app.cacheDir, "笔记 1.txt").exists())
    }

    @Test fun updateOnlyWhenNewer() {
        File("target", "a.apk").writeText("APK")
        File("target", "version.json").writeText("""{"versionCode": 3}""")
        press("检查更新", "没有新版本")
        File("target", "version.json").writeText("""{"versionCode": 4, "apk": "/a.apk"}""")
        press("检查更新")
        opens("application/vnd.android.package-archive", "APK")
    }
}
