/*
 * Exercises LauncherBridge through a real MainActivity built by Robolectric, reaching the bridge
 * through the WebView's interface named Android, just as page scripts do. Each test starts from a
 * fresh activity created in openLauncher. File tests work inside the activity's external files
 * folder, which the bridge treats as the client folder, and paths that climb out of it with ..
 * must be refused. Package, ABI, toast and started-activity effects are observed through
 * Robolectric shadows. Download tests run a local MockWebServer and drive the main looper,
 * recording the JavaScript the bridge evaluates until its window.onDownloadResult callback
 * appears.
 */
package com.drabevel.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView

import java.io.File
import java.util.Base64

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LauncherBridgeTest {
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var bridge: LauncherBridge
    private lateinit var baseDir: File
    /**
     * Game component the bridge looks up: installGame registers this package and activity, and the
     * icon and start tests address it by this name.
     */
    private val game = ComponentName("com.pdl5", "com.pdl5.Game")
    /**
     * Expected MD5 hex digest of the three bytes "abc"; the hash tests write "abc" and compare the
     * bridge's result against this.
     */
    private val abcMd5 = "900150983cd24fb0d6963f7d28e17f72"
    /**
     * Base64 of "abc", in the form writeFile takes its content, so a decoded write leaves the file
     * reading "abc".
     */
    private val abcBase64 = Base64.getEncoder().encodeToString("abc".toByteArray())

    @Before
    fun openLauncher() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // setContentView put the WebView in as the only child of the content frame, so child 0 is
        // that view.
        webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        bridge = shadowOf(webView).getJavascriptInterface("Android") as LauncherBridge
        // The client folder; every file the tests write, read or expect the bridge to touch lies
        // under it, and its parent is used to check that nothing escapes.
        baseDir = activity.getExternalFilesDir("DivineLegacy")!!
    }

    private fun installGame(version: String) {
        // Adds the package with a launchable activity to the shadow package manager, so install
        // checks, version lookup and component toggling all see the game.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            packageName = game.packageName
            versionName = version
            activities = arrayOf(ActivityInfo().apply { packageName = game.packageName; name = game.className })
        })
    }

    /**
     * Creates parent folders first so nested paths such as a/b.dat can be written; by default the
     * file's text is its own path.
     */
    private fun clientFile(path: String, text: String = path) =
        File(baseDir, path).apply { parentFile?.mkdirs(); writeText(text) }

    /**
     * Relative paths of all files under the client folder, used to assert exactly which files
     * remain.
     */
    private fun clientPaths() =
        baseDir.walk().filter { it.isFile }.map { it.relativeTo(baseDir).path }.toSet()

    /**
     * Only the most recent script is kept by the shadow, so callers must sample it after each task
     * to see every call.
     */
    private fun lastPageCall() = shadowOf(webView).lastEvaluatedJavascript

    /**
     * Returns the distinct scripts the bridge evaluated, in order, stopping once the last one is
     * the download result, or after 10 seconds with whatever was gathered.
     */
    private fun pageCallsUntilResult(): List<String> {
        val looper = shadowOf(Looper.getMainLooper())
        val calls = mutableListOf<String>()
        val deadline = System.currentTimeMillis() + 10_000
        while (calls.lastOrNull()?.startsWith("window.onDownloadResult") != true
            && System.currentTimeMillis() < deadline) {
            // An idle looper means nothing is queued yet, so the loop sleeps briefly for work
            // still to be posted; otherwise it runs exactly one task and samples the script after
            // it.
            if (looper.isIdle) Thread.sleep(10) else {
                looper.runOneTask()
                // A task that evaluates nothing leaves the previous script in place, so a value is
                // recorded only when it differs from the last one kept.
                lastPageCall()?.let { if (it != calls.lastOrNull()) calls.add(it) }
            }
        }
        return calls
    }

    @Test
    fun getConfigReadsLauncherConfig() {
        // Both URLs point at localhost:8080; an unknown key gives an empty string rather than
        // null.
        assertEquals("http://localhost:8080", bridge.getConfig("API_URL"))
        assertEquals("http://localhost:8080", bridge.getConfig("R2_CDN_URL"))
        assertEquals("", bridge.getConfig("OUTRA"))
    }

    @Test
    fun appDetectionGivesInstalledStateAndVersion() {
        assertFalse(bridge.isAppInstalled(game.packageName))
        assertEquals("", bridge.getInstalledVersion(game.packageName))
        installGame("1.2.3")
        assertTrue(bridge.isAppInstalled(game.packageName))
        assertEquals("1.2.3", bridge.getInstalledVersion(game.packageName))
    }

    @Test
    fun getDeviceArchMapsAbis() {
        // Each single-ABI device must map to its short name, for example arm64-v8a to arm64 and
        // armeabi-v7a to arm32.
        mapOf("arm64-v8a" to "arm64", "armeabi-v7a" to "arm32", "x86_64" to "x86_64", "x86" to "x86")
            .forEach { (abi, arch) ->
                ShadowBuild.setSupportedAbis(arrayOf(abi))
                assertEquals(arch, bridge.getDeviceArch())
            }
    }

    @Test
    fun installApkOpensInstallerThroughFileProvider() {
        bridge.installApk("cliente.apk")
        // A missing APK is reported with a toast naming the file and starts no installer.
        assertEquals("Arquivo não encontrado: cliente.apk", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        clientFile("cliente.apk")
        bridge.installApk("cliente.apk")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The APK is shared as a content URI under the fileprovider authority and the
        // client_external path, not as a file URI.
        assertEquals("content://com.drabevel.launcher.fileprovider/client_external/cliente.apk", intent.dataString)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // Exact equality: the flags must be precisely new task plus read permission on the URI.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
    }

    @Test
    fun hideAppIconDisablesAndEnablesActivities() {
        installGame("1")
        val packageManager = activity.packageManager
        bridge.hideAppIcon(game.packageName, true)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(game))
        bridge.hideAppIcon(game.packageName, false)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(game))
    }

    @Test
    fun settingsAreReadBack() {
        assertEquals("", bridge.getSetting("tema"))
        bridge.setSetting("tema", "escuro")
        assertEquals("escuro", bridge.getSetting("tema"))
    }

    @Test
    fun apkHashIsReadBack() {
        bridge.saveApkHash(abcMd5)
        assertEquals(abcMd5, bridge.getSavedApkHash())
    }

    @Test
    fun openExternalViewsUrl() {
        bridge.openExternal("https://drabevel.example/noticias")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://drabevel.example/noticias", intent.dataString)

        // From here Robolectric starts only activities that resolve, so a URL no app can handle
        // must produce the fallback toast.
        shadowOf(activity.application).checkActivities(true)
        bridge.openExternal("https://drabevel.example/noticias")
        assertEquals("Nenhum app para abrir o link", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun startGameLaunchesInstalledGame() {
        bridge.startGame()
        assertEquals("DrabeVel não está instalado", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        // The game launches only once it has an activity with a MAIN and LAUNCHER filter; before
        // that the bridge toasts and starts nothing.
        shadowOf(activity.packageManager).addActivityIfNotPresent(game)
        shadowOf(activity.packageManager).addIntentFilterForActivity(
            game, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        bridge.startGame()
        assertEquals(game, shadowOf(activity).nextStartedActivity.component)
    }

    @Test
    fun hasClientFilesAfterWriteFile() {
        assertFalse(bridge.hasClientFiles())
        bridge.writeFile("a.dat", abcBase64)
        assertTrue(bridge.hasClientFiles())
    }

    @Test
    fun writeFileDecodesIntoClientFolderOnly() {
        bridge.writeFile("data/things/a.dat", abcBase64)
        assertEquals("abc", File(baseDir, "data/things/a.dat").readText())

        // A path climbing above the client folder must write nothing next to it.
        bridge.writeFile("../fora.dat", abcBase64)
        assertFalse(File(baseDir.parentFile, "fora.dat").exists())
    }

    @Test
    fun readClientFilesListsRelativePathsWithMd5AndSize() {
        clientFile("a/b.dat", "abc")
        val entry = JSONObject(bridge.readClientFiles()).getJSONObject("a/b.dat")
        assertEquals(abcMd5, entry.getString("md5"))
        // The same digest is given under both md5 and hash; size is the byte count, 3 for "abc".
        assertEquals(abcMd5, entry.getString("hash"))
        assertEquals(3L, entry.getLong("size"))
    }

    @Test
    fun cleanClientKeepsManifestAndLocalFiles() {
        // Files matching the manifest and the config, log, minimap and cache entries survive
        // cleanCient's sweep; old.dat and old/old.dat do not.
        val kept = setOf("keep.dat", "config.otml", "game.cfg", "client.log", "minimap/m.bin", "cache/c.bin")
        (kept + setOf("old.dat", "old/old.dat")).forEach { clientFile(it) }
        // The manifest lists only keep.dat, so every other kept path depends on the bridge's own
        // keep rules.
        bridge.cleanClient("""{"keep.dat": {"md5": ""}}""")
        assertEquals(kept, clientPaths())
        // Once old/old.dat is removed, the empty old folder must be removed as well.
        assertFalse(File(baseDir, "old").exists())
    }

    @Test
    fun getFileHashGivesMd5InsideClientFolderOnly() {
        clientFile("a.dat", "abc")
        File(baseDir.parentFile, "fora.dat").writeText("abc")
        assertEquals(abcMd5, bridge.getFileHash("a.dat"))
        assertEquals("", bridge.getFileHash("falta.dat"))
        // Both a missing file and a path outside the client folder give an empty string instead of
        // a digest.
        assertEquals("", bridge.getFileHash("../fora.dat"))
    }

    @Test
    fun downloadHeavyFileSavesFileAndReportsToPage() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("conteudo"))
            // Only the port differs from the configured localhost:8080, so the host check must
            // ignore the port.
            val url = "http://localhost:${server.port}/data/big.dat"
            bridge.downloadHeavyFile(url, "data/big.dat", "cb1")

            val calls = pageCallsUntilResult()
            // The result reports the byte count of the saved body: "conteudo" is 8 bytes.
            assertEquals("window.onDownloadResult('cb1', '{\"size\":8}')", calls.last())
            // The call just before the result must be the 100 percent progress update.
            assertTrue(calls[calls.size - 2], calls[calls.size - 2].startsWith("window.updateProgress(100, "))
            assertEquals("conteudo", File(baseDir, "data/big.dat").readText())
            // Exactly one file remains, so no partial or temporary file is left beside the
            // download.
            assertEquals(setOf("data/big.dat"), clientPaths())

            server.enqueue(MockResponse().setResponseCode(404).setBody("nao"))
            bridge.downloadHeavyFile(url, "data/big.dat", "cb4")
            // A 404 is reported as an error and leaves the earlier good file untouched.
            assertEquals("window.onDownloadResult('cb4', '{\"error\":\"HTTP 404\"}')", pageCallsUntilResult().last())
            assertEquals("conteudo", File(baseDir, "data/big.dat").readText())
        }
    }

    @Test
    fun downloadHeavyFileRefusesOtherHostsAndPaths() {
        bridge.downloadHeavyFile("http://outro.example/big.dat", "big.dat", "cb2")
        // Checked straight after the call without running the looper, so a refusal must be
        // reported at once.
        assertEquals("window.onDownloadResult('cb2', '{\"error\":\"Host não autorizado: outro.example\"}')", lastPageCall())

        bridge.downloadHeavyFile("http://localhost:8080/big.dat", "../big.dat", "cb3")
        // In the expected error, the path's slash is escaped as \/ inside the JSON, and that
        // backslash is doubled again for the JavaScript string literal.
        assertEquals("window.onDownloadResult('cb3', '{\"error\":\"Caminho inválido: ..\\\\/big.dat\"}')", lastPageCall())
        assertFalse(File(baseDir.parentFile, "big.dat").exists())
    }

    @Test
    fun closeFinishesActivity() {
        bridge.close()
        assertTrue(activity.isFinishing)
    }
}
