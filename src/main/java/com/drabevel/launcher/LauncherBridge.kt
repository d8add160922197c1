/*
 * Exposes a JavaScript bridge that lets a WebView page manage a game client on the device: reading
 * bundled config, checking and launching installed apps, installing an APK, and syncing client
 * files in an app-specific folder. Incoming calls from the page arrive off the UI thread, so any
 * work that shows a toast, starts an activity or runs script posts itself through runOnUiThread.
 * Client files are downloaded, listed with MD5 sums, written from Base64 and pruned against a
 * remote manifest, all under the folder from getBaseDir. Downloads run on their own thread and
 * report back by calling window.updateProgress and window.onDownloadResult in the page.
 */
package com.drabevel.launcher

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class LauncherBridge(
    private val activity: MainActivity,
    private val webView: WebView
) {
    /**
     * Shared by every download; the five-minute read and write timeouts let a slow transfer of a
     * large file keep going, while a connection that cannot open fails after thirty seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.MINUTES)
        .writeTimeout(5, TimeUnit.MINUTES)
        .build()

    /**
     * Parsed once, on first use. If the asset is missing or not valid JSON, an empty object is
     * kept, so getConfig returns an empty string for every key and downloadHeavyFile then has no
     * allowed hosts.
     */
    private val configJson: JSONObject by lazy {
        try {
            val input = activity.assets.open("launcher-config.json")
            val reader = BufferedReader(InputStreamReader(input, Charsets.UTF_8))
            reader.use { JSONObject(it.readText()) }
        } catch (e: Exception) {
            Log.e("LauncherBridge", "Failed to load config", e)
            JSONObject()
        }
    }

    /**
     * Prefers the external app-specific folder and falls back to internal storage when that is
     * null. mkdirs runs on every call, so a folder removed by cleanClient is recreated the next
     * time it is needed.
     */
    private fun getBaseDir(): File {
        val dir = activity.getExternalFilesDir("DivineLegacy")
            ?: File(activity.filesDir, "DivineLegacy")
        dir.mkdirs()
        return dir
    }

    // --- Config ---

    @JavascriptInterface
    fun getConfig(key: String): String {
        // A missing key gives an empty string, not null, so the page can test the result directly.
        return configJson.optString(key, "")
    }

    // --- App detection ---

    @JavascriptInterface
    fun isAppInstalled(packageName: String): Boolean {
        // Any lookup failure, including an unknown package, counts as not installed.
        return try {
            activity.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns an empty string when the package is absent, or the word installed when it exists
     * without a version name, so the page can tell the two apart.
     */
    @JavascriptInterface
    fun getInstalledVersion(packageName: String): String {
        return try {
            val info = activity.packageManager.getPackageInfo(packageName, 0)
            info.versionName ?: "installed"
        } catch (_: Exception) {
            ""
        }
    }

    // --- Device info ---

    @JavascriptInterface
    fun getDeviceArch(): String {
        // ABIs are checked in the device's order of preference and the first one that matches
        // wins. x86_64 is tested before x86 because it also contains that text, so "x86_64" maps
        // to x86_64. Likewise "armeabi-v7a" maps to arm32.
        val supported = Build.SUPPORTED_ABIS
        for (abi in supported) {
            when {
                abi.contains("arm64") || abi.contains("aarch64") -> return "arm64"
                abi.contains("armeabi") -> return "arm32"
                abi.contains("x86_64") -> return "x86_64"
                abi.contains("x86") -> return "x86"
            }
        }
        // An ABI that matches no rule is returned as its raw name.
        return supported.firstOrNull() ?: "unknown"
    }

    // --- Install / Launch ---

    @JavascriptInterface
    fun installApk(filename: String) {
        // Toasts and startActivity need the UI thread, so all of the work runs inside this block,
        // and the early return leaves only the block.
        activity.runOnUiThread {
            try {
                val file = File(getBaseDir(), filename)
                Log.d("LauncherBridge", "installApk: path=${file.absolutePath}, exists=${file.exists()}, size=${file.length()}")
                if (!file.exists()) {
                    Toast.makeText(activity, "Arquivo não encontrado: $filename", Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                val uri = FileProvider.getUriForFile(
                    activity,
                    "${activity.packageName}.fileprovider",
                    file
                )
                // The read-grant flag lets the installer open the content URI, and NEW_TASK starts
                // it as its own task.
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                }
                activity.startActivity(intent)
            } catch (e: Exception) {
                Log.e("LauncherBridge", "installApk error", e)
                Toast.makeText(activity, "Erro: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * MATCH_DISABLED_COMPONENTS also lists activities that are already disabled, so the same call
     * can enable them again when hide is false. DONT_KILL_APP keeps the target app running while
     * its components change.
     */
    @JavascriptInterface
    fun hideAppIcon(packageName: String, hide: Boolean) {
        try {
            val packageManager = activity.packageManager
            val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES or PackageManager.MATCH_DISABLED_COMPONENTS)
            packageInfo.activities?.forEach { activityInfo ->
                val componentName = ComponentName(packageName, activityInfo.name)
                packageManager.setComponentEnabledSetting(
                    componentName,
                    if (hide) PackageManager.COMPONENT_ENABLED_STATE_DISABLED 
                    else PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The settings and the saved APK hash share the "launcher" preferences file, so a setting with
     * the key saved_apk_hash is the same entry. apply writes to disk in the background.
     */
    @JavascriptInterface
    fun setSetting(key: String, value: String) {
        activity.getSharedPreferences("launcher", Context.MODE_PRIVATE)
            .edit()
            .putString(key, value)
            .apply()
    }

    /**
     * Only a missing handler app is caught here; it shows a toast instead of crashing.
     */
    @JavascriptInterface
    fun openExternal(url: String) {
        activity.runOnUiThread {
            val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Log.e("LauncherBridge", "openExternal error", e)
                Toast.makeText(activity, "Nenhum app para abrir o link", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * A missing key gives an empty string.
     */
    @JavascriptInterface
    fun getSetting(key: String): String {
        return activity.getSharedPreferences("launcher", Context.MODE_PRIVATE)
            .getString(key, "") ?: ""
    }

    @JavascriptInterface
    fun saveApkHash(hash: String) {
        activity.getSharedPreferences("launcher", Context.MODE_PRIVATE)
            .edit()
            .putString("saved_apk_hash", hash)
            .apply()
    }

    @JavascriptInterface
    fun getSavedApkHash(): String {
        return activity.getSharedPreferences("launcher", Context.MODE_PRIVATE)
            .getString("saved_apk_hash", "") ?: ""
    }

    /**
     * The launch intent is null when the package is not installed or has no launcher activity,
     * which shows the toast instead.
     */
    @JavascriptInterface
    fun startGame() {
        activity.runOnUiThread {
            try {
                val intent = activity.packageManager
                    .getLaunchIntentForPackage("com.pdl5")
                if (intent != null) {
                    activity.startActivity(intent)
                } else {
                    Toast.makeText(activity, "DrabeVel não está instalado", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Toast.makeText(activity, "Erro ao iniciar: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // --- Client files ---

    @JavascriptInterface
    fun hasClientFiles(): Boolean {
        // Any entry counts, so a folder that holds only an empty subfolder still reports true.
        val dir = getBaseDir()
        return dir.isDirectory && (dir.listFiles()?.isNotEmpty() == true)
    }

    /**
     * data is Base64 text and is written as raw bytes, replacing any existing file. Errors are
     * only printed, so the page gets no failure signal.
     */
    @JavascriptInterface
    fun writeFile(path: String, data: String) {
        try {
            val targetFile = File(getBaseDir(), path)
            // Validate path security (prevent directory traversal)
            val canonicalPath = targetFile.canonicalPath
            // The separator is added so a sibling such as a folder whose name begins with the base
            // name does not pass. A path like "../x" resolves outside the base and is refused.
            if (!canonicalPath.startsWith(getBaseDir().canonicalPath + File.separator)) {
                Log.e("LauncherBridge", "Path traversal bloqueado: $path")
                return
            }
            
            targetFile.parentFile?.mkdirs()
            
            val decoded = Base64.decode(data, Base64.DEFAULT)
            FileOutputStream(targetFile).use { fos ->
                fos.write(decoded)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Keys are paths relative to the base folder with forward slashes, such as "data/a.bin". The
     * digest is stored under both md5 and hash, and it is empty if the file could not be read.
     */
    @JavascriptInterface
    fun readClientFiles(): String {
        try {
            val dir = getBaseDir()
            if (!dir.isDirectory) return "{}"

            val result = JSONObject()
            dir.walkTopDown().forEach { file ->
                if (file.isFile) {
                    val relative = file.relativeTo(dir).path.replace("\\", "/")
                    val md5 = file.md5()
                    val size = file.length()
                    result.put(relative, JSONObject().put("md5", md5).put("hash", md5).put("size", size))
                }
            }
            return result.toString()
        } catch (e: Exception) {
            return "{}"
        }
    }

    /**
     * Only the manifest's keys matter here; its values are not read.
     */
    @JavascriptInterface
    fun cleanClient(manifestJson: String) {
        try {
            val manifest = JSONObject(manifestJson)
            val remoteFiles = mutableSetOf<String>()
            val keys = manifest.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                remoteFiles.add(key)
            }

            val dir = getBaseDir()
            if (dir.isDirectory) {
                dir.walkTopDown().forEach { file ->
                    if (file.isFile) {
                        val relative = file.relativeTo(dir).path.replace("\\", "/")
                        // A local file is kept if the manifest lists it, if it ends in .otml, .cfg
                        // or .log, or if it lies under minimap/ or cache/. Anything else is
                        // deleted.
                        if (!remoteFiles.contains(relative)
                            && !relative.endsWith(".otml")
                            && !relative.endsWith(".cfg")
                            && !relative.endsWith(".log")
                            && !relative.startsWith("minimap/")
                            && !relative.startsWith("cache/")
                        ) {
                            file.delete()
                        }
                    }
                }
            }
            // Bottom-up order empties child folders before their parents are checked, so nested
            // empty folders all go. The walk also reaches the base folder itself, which is removed
            // when nothing is left in it.
            dir.walkBottomUp().forEach { file ->
                if (file.isDirectory && file.listFiles()?.isEmpty() == true) {
                    file.delete()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The unit index is the base-1024 logarithm rounded down. For 1536 bytes that is 1, so the
     * result is 1536/1024 formatted as "1.50 KB" under the default locale.
     */
    private fun formatSize(bytes: Long): String {
        if (bytes <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB")
        val digitGroups = (Math.log10(bytes.toDouble()) / Math.log10(1024.0)).toInt()
        return String.format("%.2f %s", bytes / Math.pow(1024.0, digitGroups.toDouble()), units[digitGroups])
    }

    /**
     * Returns an empty string for a path outside the base, a missing file, or a file that cannot
     * be read.
     */
    @JavascriptInterface
    fun getFileHash(filename: String): String {
        val file = File(getBaseDir(), filename)
        if (!isInsideBaseDir(file)) return ""
        if (!file.exists()) return ""
        return file.md5()
    }

    /**
     * A path that cannot be resolved counts as outside.
     */
    private fun isInsideBaseDir(file: File): Boolean {
        return runCatching {
            file.canonicalPath.startsWith(getBaseDir().canonicalPath + File.separator)
        }.getOrDefault(false)
    }

    /**
     * The URL host must exactly equal the host of API_URL or R2_CDN_URL from config. Subdomains do
     * not match, and the port is not compared.
     */
    @JavascriptInterface
    fun downloadHeavyFile(url: String, path: String, callbackId: String) {
        // Whitelist de hosts permitidos
        val apiHost = runCatching { URL(configJson.optString("API_URL", "")).host }.getOrNull()
        val cdnHost = runCatching { URL(configJson.optString("R2_CDN_URL", "")).host }.getOrNull()
        val allowedHosts = listOfNotNull(apiHost, cdnHost).filter { it.isNotEmpty() }
        
        val urlHost = runCatching { URL(url).host }.getOrNull()
        if (urlHost == null || allowedHosts.none { it == urlHost }) {
            notifyDownloadResult(callbackId, JSONObject().put("error", "Host não autorizado: $urlHost").toString())
            return
        }

        // Both checks run before the thread starts, so a refused request is reported right away
        // through the same callback.
        if (!isInsideBaseDir(File(getBaseDir(), path))) {
            Log.e("LauncherBridge", "Path traversal bloqueado: $path")
            notifyDownloadResult(callbackId, JSONObject().put("error", "Caminho inválido: $path").toString())
            return
        }

        Thread {
            try {
                val targetFile = File(getBaseDir(), path).apply {
                    parentFile?.mkdirs()
                }

                // The data is written to a .tmp file and renamed only after the stream ends, so an
                // interrupted download never leaves a partial file at the target path.
                val tmpFile = File(targetFile.absolutePath + ".tmp")

                val request = Request.Builder()
                    .url(url)
                    .build()

                val response = client.newCall(request).execute()
                if (!response.isSuccessful) {
                    response.close()
                    notifyDownloadResult(callbackId, JSONObject().put("error", "HTTP ${response.code}").toString())
                    return@Thread
                }
                val body = response.body

                if (body == null) {
                    notifyDownloadResult(callbackId, JSONObject().put("error", "No response body").toString())
                    return@Thread
                }

                val contentLength = body.contentLength()
                val buffer = ByteArray(65536)
                var totalRead = 0L
                var bytesRead: Int

                body.byteStream().use { input ->
                    FileOutputStream(tmpFile).use { fos ->
                        var lastPercentage = -1
                        var lastUpdate = 0L
                        
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            fos.write(buffer, 0, bytesRead)
                            totalRead += bytesRead
                            
                            // With a known length, 512000 of 1024000 bytes gives 50. An unknown
                            // length, reported as -1, keeps this at 0.
                            val percentage = if (contentLength > 0) ((totalRead * 100) / contentLength).toInt() else 0
                            val now = System.currentTimeMillis()
                            
                            // Progress is sent when the percentage changes or at least 200 ms have
                            // passed. This limits script calls per 64 KB chunk while still
                            // updating when the length is unknown.
                            if (percentage != lastPercentage || now - lastUpdate > 200) {
                                lastPercentage = percentage
                                lastUpdate = now
                                
                                val totalSize = if (contentLength > 0) formatSize(contentLength) else "?"
                                val downloadedSize = formatSize(totalRead)
                                updateProgress(percentage, "$downloadedSize / $totalSize")
                            }
                        }
                    }
                }

                // With an unknown length, the total falls back to the bytes received, so the final
                // text reads as complete.
                val totalSize = if (contentLength > 0) formatSize(contentLength) else formatSize(totalRead)
                val downloadedSize = formatSize(totalRead)
                updateProgress(100, "$downloadedSize / $totalSize")

                tmpFile.renameTo(targetFile)
                notifyDownloadResult(callbackId, JSONObject().put("size", totalRead).toString())

            } catch (e: Exception) {
                Log.e("LauncherBridge", "downloadHeavyFile error", e)
                notifyDownloadResult(callbackId, JSONObject().put("error", e.message ?: "Unknown error").toString())
            }
        }.start()
    }

    /**
     * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled.
     * This keeps the JSON intact inside the single-quoted script string.
     */
    private fun notifyDownloadResult(callbackId: String, resultJson: String) {
        val escapedJson = resultJson.replace("\\", "\\\\").replace("'", "\\'")
        activity.runOnUiThread {
            webView.evaluateJavascript(
                "window.onDownloadResult('$callbackId', '$escapedJson')",
                null
            )
        }
    }

    @JavascriptInterface
    fun close() {
        activity.runOnUiThread {
            activity.finish()
        }
    }

    /**
     * Can be called from any thread, because the script call is posted to the UI thread.
     */
    fun updateProgress(percentage: Int, text: String) {
        activity.runOnUiThread {
            webView.evaluateJavascript(
                "window.updateProgress($percentage, '${text.replace("'", "\\'")}')",
                null
            )
        }
    }

    /**
     * Reads the file in 8 KB chunks, so large files are never held in memory. Each digest byte
     * becomes two lowercase hex digits, giving 32 characters, and any read error gives an empty
     * string.
     */
    private fun File.md5(): String {
        return try {
            val digest = MessageDigest.getInstance("MD5")
            this.inputStream().use { fis ->
                val buffer = ByteArray(8192)
                var bytesRead: Int
                while (fis.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
            digest.digest().joinToString("") { "%02x".format(it) }
        } catch (_: Exception) {
            ""
        }
    }
}
