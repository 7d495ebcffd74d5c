package com.meldafen.clipsync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import kotlin.concurrent.thread

/** 把短信里的验证码发给服务器 */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent)
        val code = Regex("(?<!\\d)\\d{4,8}(?!\\d)").find(msgs.joinToString("") { it.messageBody })?.value ?: return
        val pending = goAsync()
        thread {
            Api.postCode(ctx, code, msgs[0].originatingAddress ?: "", msgs[0].timestampMillis)
            pending.finish()
        }
    }
}
