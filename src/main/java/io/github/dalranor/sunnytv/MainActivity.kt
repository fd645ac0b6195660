/*
 * Runs the app's main Compose screen full-screen, turns D-pad keys the UI leaves unhandled into
 * Compose focus moves, and runs one automatic update check each time the activity starts. onCreate
 * sets up the window and content and installs keyboardFallback, which onKeyDown consults after the
 * menu key. onStart starts either the official-channel update, when automaticUpdateRequest yields
 * a request, or the WebDav download, and keeps the coroutine in startupUpdateJob so onStop can
 * cancel it. returningFromUpdateInstaller makes the onStart after an installer launch skip a new
 * check. pendingAutomaticInstall carries a downloaded package to onResume when install permission
 * is missing on Android O and later.
 */
package io.github.dalranor.sunnytv

import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import io.github.dalranor.sunnytv.core.storage.ConfigStore
import io.github.dalranor.sunnytv.feature.AppModel
import io.github.dalranor.sunnytv.feature.player.PlayerActivity
import io.github.dalranor.sunnytv.feature.ui.LocalAppModel
import io.github.dalranor.sunnytv.feature.ui.LocalHandset
import io.github.dalranor.sunnytv.feature.ui.LocalTopInset
import io.github.dalranor.sunnytv.feature.ui.LocalTouchFirst
import io.github.dalranor.sunnytv.feature.ui.ScaledUi
import io.github.dalranor.sunnytv.feature.ui.SunnyTheme
import io.github.dalranor.sunnytv.feature.ui.applyPreferredDisplayMode
import io.github.dalranor.sunnytv.feature.ui.handsetTopInset
import io.github.dalranor.sunnytv.feature.ui.isHandset
import io.github.dalranor.sunnytv.feature.ui.isPortrait
import io.github.dalranor.sunnytv.feature.ui.isTouchFirst
import io.github.dalranor.sunnytv.feature.update.AutomaticUpdateRequest
import io.github.dalranor.sunnytv.feature.update.ExperimentalUpdater
import io.github.dalranor.sunnytv.feature.update.OfficialUpdates
import io.github.dalranor.sunnytv.feature.update.UpdateChannels
import io.github.dalranor.sunnytv.feature.update.automaticUpdateRequest
import io.github.dalranor.sunnytv.feature.update.prepareAutomaticOfficialUpdate
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Obtained through viewModels, so the same model survives configuration changes; it is shared
     * with the whole UI through LocalAppModel.
     */
    private val model: AppModel by viewModels()
    // 方向键未被界面消费时，由 Compose 兜底移动焦点。
    private var keyboardFallback: ((Int) -> Boolean)? = null
    // 无安装权限时保存待装包，等用户回到前台再安装。
    private var pendingAutomaticInstall: Pair<File, AutomaticUpdateRequest>? = null
    /**
     * Set just before a package goes to the installer; the next onStart clears it and returns
     * early, so coming back from the installer screen does not start another download. Failure
     * paths reset it.
     */
    private var returningFromUpdateInstaller = false
    /**
     * Holds the coroutine launched by onStart; onStop cancels it so a check or download does not
     * run while the activity is stopped.
     */
    private var startupUpdateJob: Job? = null

    /**
     * Keys are tried in a fixed order: the menu key opens settings, then the Compose focus
     * fallback, then the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // TV 遥控器菜单键打开设置
        if (keyCode == KeyEvent.KEYCODE_MENU && event.action == KeyEvent.ACTION_DOWN) {
            model.openSettingsFromMenu()
            return true
        }
        // The fallback is null before composition and after disposal, and returns true only when a
        // D-pad direction actually moved focus, so unhandled keys still reach super.
        if (keyboardFallback?.invoke(keyCode) == true) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 隐藏系统状态栏/导航栏，全屏。
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        // 滑动时临时显示系统栏
        insetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        setContent {
            val inputModeManager = LocalInputModeManager.current
            val focusManager = LocalFocusManager.current
            val configuration = LocalConfiguration.current
            // Keyed on configuration so both flags are recomputed only when the configuration
            // changes, for example on rotation.
            val handset = remember(configuration) { isHandset(configuration) }
            val touchFirst = remember(configuration) { isTouchFirst(configuration) }
            // Because the decor no longer fits system windows, the display cutout's top padding is
            // read here and handsetTopInset decides, from the handset and portrait flags, how much
            // of it the UI should reserve.
            val topInset = handsetTopInset(
                WindowInsets.displayCutout.asPaddingValues().calculateTopPadding(),
                handset,
                isPortrait(configuration),
            )
            // Keyed on both managers: when either changes, onDispose clears the old lambda and a
            // new one captures the current instances, so onKeyDown never uses stale managers.
            DisposableEffect(inputModeManager, focusManager) {
                // 方向键切换到键盘输入模式并移动焦点。
                keyboardFallback = { keyCode ->
                    val direction = when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> FocusDirection.Up
                        KeyEvent.KEYCODE_DPAD_DOWN -> FocusDirection.Down
                        KeyEvent.KEYCODE_DPAD_LEFT -> FocusDirection.Left
                        KeyEvent.KEYCODE_DPAD_RIGHT -> FocusDirection.Right
                        else -> null
                    }
                    if (direction == null) false
                    else {
                        // Switching to keyboard input mode before moving makes Compose treat the
                        // D-pad press as key navigation; moveFocus's result is returned, so a
                        // press at an edge with nowhere to go falls through to super.
                        inputModeManager.requestInputMode(InputMode.Keyboard)
                        focusManager.moveFocus(direction)
                    }
                }
                onDispose { keyboardFallback = null }
            }
            // Re-applies the display mode whenever the preference changes; onResume applies it
            // again after returning to the foreground.
            LaunchedEffect(model.settings.displayModePreference) {
                applyPreferredDisplayMode(window, model.settings.displayModePreference)
            }

            CompositionLocalProvider(
                LocalAppModel provides model,
                LocalHandset provides handset,
                LocalTouchFirst provides touchFirst,
                LocalTopInset provides topInset,
            ) {
                // ScaledUi 注入界面缩放，包在 SunnyTheme 之外
                ScaledUi(model.settings) {
                    SunnyTheme(model.settings) {
                        // The play callback hands model.play a launcher that opens PlayerActivity
                        // with the prepared request; when the player closes, onRestart calls
                        // afterPlayback.
                        SunnyRoot(
                            onPlay = { entry, lastHistory ->
                                model.play(entry, lastHistory) { request ->
                                    startActivity(PlayerActivity.intent(this, request))
                                }
                            },
                        )
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Called on every start, including the return from the installer, before the early return
        // below.
        model.onAppForeground()
        if (returningFromUpdateInstaller) {
            returningFromUpdateInstaller = false
            return
        }
        // The official channel takes precedence: when it yields a request, this start never
        // reaches the WebDav path.
        val accessStore = ConfigStore(this)
        automaticUpdateRequest(accessStore)?.let { updateRequest ->
            startupUpdateJob = lifecycleScope.launch {
                try {
                    // updateRequest.isCurrent is passed as a check for
                    // prepareAutomaticOfficialUpdate to call, and the download lambda shows the
                    // version toast before fetching the package.
                    val installer = prepareAutomaticOfficialUpdate(
                        120L,
                        updateRequest,
                        OfficialUpdates::latest,
                        { updateRequest.isCurrent(accessStore) },
                        { release, channel ->
                            Toast.makeText(
                                this@MainActivity,
                                "发现新版 ${release.versionName}，正在下载更新",
                                Toast.LENGTH_LONG,
                            ).show()
                            OfficialUpdates.download(this@MainActivity, release, channel)
                        },
                    )
                    // isCurrent is checked again after the download, because the stored settings
                    // may have changed in the meantime; a stale request drops the package.
                    if (installer != null && updateRequest.isCurrent(accessStore)) {
                        returningFromUpdateInstaller = true
                        // On O and later without install permission, the pair is saved so onResume
                        // can retry after the user grants it; the install is still attempted right
                        // away.
                        if (
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                            !packageManager.canRequestPackageInstalls()
                        ) pendingAutomaticInstall = installer to updateRequest
                        ExperimentalUpdater(this@MainActivity).install(installer)
                    }
                } catch (cancelled: CancellationException) {
                    // Rethrown so that cancellation from onStop really ends the coroutine instead
                    // of being swallowed by the generic catch below.
                    throw cancelled
                } catch (_: Exception) {
                    // 自动更新失败时静默忽略。
                    returningFromUpdateInstaller = false
                    // Clearing the pending pair as well keeps onResume from retrying an install
                    // whose update failed.
                    pendingAutomaticInstall = null
                }
            }
            // Prevents the WebDav path from also running in the same start.
            return
        }
        // The WebDav path needs the channel to be shown plus both the WebDav-updates and
        // automatic-updates settings.
        if (!UpdateChannels.showWebDav) return
        val updateStore = ConfigStore(this)
        if (!updateStore.webDavUpdatesEnabled() || !updateStore.automaticUpdates()) return
        startupUpdateJob = lifecycleScope.launch {
            try {
                // A null result from download means there is nothing to install, and nothing
                // further happens.
                ExperimentalUpdater(this@MainActivity).download()?.let { pkg ->
                    returningFromUpdateInstaller = true
                    try {
                        ExperimentalUpdater(this@MainActivity).install(pkg)
                    } catch (_: Exception) {
                        // Cleared so the next start checks again; the toast points the user to
                        // manual installation in the upgrade screen.
                        returningFromUpdateInstaller = false
                        Toast.makeText(
                            this@MainActivity,
                            "无法打开安装器，请在软件升级中手动安装",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // 启动时的自动更新失败静默忽略。
            }
        }
    }

    override fun onStop() {
        startupUpdateJob?.cancel()
        startupUpdateJob = null
        // A stop caused by rotation or another configuration change does not count as going to the
        // background; the view model outlives it.
        if (!isChangingConfigurations) model.onAppBackground()
        super.onStop()
    }

    override fun onRestart() {
        super.onRestart()
        // Runs whenever the activity returns from the stopped state, including after
        // PlayerActivity, the installer or the home screen.
        model.afterPlayback()
    }

    override fun onResume() {
        super.onResume()
        pendingAutomaticInstall?.let { (package_, updateRequest) ->
            val accessStore = ConfigStore(this)
            // A request that is no longer current is dropped along with its package.
            if (!updateRequest.isCurrent(accessStore)) {
                pendingAutomaticInstall = null
                return@let
            }
            val canInstall = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                packageManager.canRequestPackageInstalls()
            // Without permission the pair is kept, so each later resume tries again until the user
            // grants it or the request goes stale.
            if (canInstall) {
                pendingAutomaticInstall = null
                if (updateRequest.isCurrent(accessStore)) {
                    returningFromUpdateInstaller = true
                    // Install failures clear the flag and show the same message as in the WebDav
                    // path.
                    runCatching { ExperimentalUpdater(this).install(package_) }.onFailure {
                        returningFromUpdateInstaller = false
                        Toast.makeText(
                            this,
                            "无法打开安装器，请在软件升级中手动安装",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
            }
        }
        // 回到前台后，在 decorView 下一帧重新应用首选显示模式。
        window.decorView.post {
            applyPreferredDisplayMode(window, model.settings.displayModePreference)
        }
    }
}
