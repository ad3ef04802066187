/*
 * Prepares the libbox runtime, then makes sure it has an app id. Internal files, working and cache
 * directories are created and handed to Libbox.setup, and stderr goes to a log in the working
 * directory. The app id step runs after setup and reads libbox's current id.
 */
package com.welravio.kit.common

import android.content.Context
import android.provider.Settings
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.sfa.constant.Bugs
import java.io.File
import java.util.UUID

/**
 * Capitalized alias that only delegates to setupLibbox.
 */
fun SetupLibbox(ctx: Context) {
    setupLibbox(ctx)
}

private val APP_ID_PREF = "libbox_app_id_pref"

private val APP_ID_KEY = "libbox_app_id"

fun setupLibbox(ctx: Context) {
    setupLibboxRuntime(ctx)
    initializeAppId(ctx)
}

private fun setupLibboxRuntime(ctx: Context) {
    val baseDir = ctx.filesDir
    baseDir.mkdirs()
    // getExternalFilesDir may return null when external storage is unavailable, so the internal
    // files directory is used instead.
    val workingDir = ctx.getExternalFilesDir(null) ?: baseDir
    workingDir.mkdirs()
    val tempDir = ctx.cacheDir
    tempDir.mkdirs()
    Libbox.setup(
        SetupOptions().apply {
            basePath = baseDir.path
            workingPath = workingDir.path
            tempPath = tempDir.path
            fixAndroidStack = Bugs.fixAndroidStack
            logMaxLines = 3000
        },
    )
    Libbox.redirectStderr(File(workingDir, "stderr.log").path)
}

private fun initializeAppId(ctx: Context) {
    // An id libbox already holds is kept; only a blank one triggers assignment.
    if (Libbox.getAppId().trim().isNotEmpty()) {
        return
    }
    val androidId =
        Settings.Secure
            .getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            ?.trim()
            .orEmpty()
    // Without an ANDROID_ID, use a random id persisted in preferences.
    val appId = androidId.ifEmpty { getOrCreateFallbackAppId(ctx) }
    Libbox.setDefaultAppId(appId)
}

/**
 * Returns the stored UUID if non-blank; otherwise it generates, saves and returns one, so later
 * launches reuse the same id.
 */
private fun getOrCreateFallbackAppId(ctx: Context): String {
    val sp = ctx.getSharedPreferences(APP_ID_PREF, Context.MODE_PRIVATE)
    val existing = sp.getString(APP_ID_KEY, null)?.trim().orEmpty()
    if (existing.isNotEmpty()) {
        return existing
    }
    val created = UUID.randomUUID().toString()
    sp.edit().putString(APP_ID_KEY, created).apply()
    return created
}
