package com.meldafen.clipsync

import android.content.Context
import android.os.Build

object Prefs {
    private fun sp(ctx: Context) = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    fun getToken(ctx: Context): String? = sp(ctx).getString("token", null)

    fun getDeviceName(ctx: Context): String = sp(ctx).getString("device", null) ?: Build.MODEL

    fun save(ctx: Context, token: String, device: String) =
        sp(ctx).edit().putString("token", token).putString("device", device).apply()
}
