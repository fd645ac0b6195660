/*
 * Drives an ambient LED strip from the app's lifecycle and video playback, with the settings held
 * in SharedPreferences and published as StateFlows. Each public call posts its work to one
 * background Handler thread, so link, presence, reconnect and the cached colour state are changed
 * on that thread alone. Activity start and stop, playback start and stop, and settings entry and
 * exit decide through `wanted()` whether a link is opened with `ensureConnected` or closed after a
 * delay with `scheduleClose`. Video frames go through a colour filter and are sent as per-slot
 * colours. Otherwise `restore` shows the fixed idle colour. Two counters act as cancellation
 * tokens: `cleanup` for pending closes and `connectionSerial` for pending reconnects.
 */
package io.github.dalranor.sunnytv.feature.ambilight

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import java.util.Arrays
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AmbilightController(context: Context) {
  private val context = context.applicationContext
  private val prefs = this.context.getSharedPreferences("ambilight", Context.MODE_PRIVATE)
  /**
   * Single looper thread that serialises every posted task, so two posts from the same caller run
   * in the order they were made.
   */
  private val worker = Handler(HandlerThread("sunnytv-lights").apply { start() }.looper)
  /**
   * Stored values are checked on load: the colour is masked to 24 bits (0xFF112233 becomes
   * 0x112233), brightness is clamped to 1..255, an fps other than 5, 10 or 15 falls back to 10,
   * and a layout whose `direction()` is null is replaced by the default layout.
   */
  private val _config =
      MutableStateFlow(
          LightConfig(
              enabled = prefs.getBoolean("enabled", false),
              sync = prefs.getBoolean("sync", true),
              fixedColor = prefs.getInt("fixed", 0xFF4D05) and 0xffffff,
              vivid = prefs.getBoolean("vivid", true),
              brightness = prefs.getInt("brightness", 255).coerceIn(1, 255),
              fps = prefs.getInt("fps", 10).takeIf { it in listOf(5, 10, 15) } ?: 10,
              layout =
                  LightLayout(
                          prefs.getInt("count", 96),
                          prefs.getInt("tl", 49),
                          prefs.getInt("tr", 18),
                          prefs.getInt("br", 3),
                          prefs.getInt("bl", 65),
                      )
                      .takeIf { it.direction() != null }
                      ?: LightLayout(),
              deviceAddress = prefs.getString("device", "").orEmpty(),
          ))
  val config: StateFlow<LightConfig> = _config.asStateFlow()
  private val _status = MutableStateFlow("灯带未连接")
  val status: StateFlow<String> = _status.asStateFlow()
  private val _connected = MutableStateFlow(false)
  val connected: StateFlow<Boolean> = _connected.asStateFlow()
  private val _metrics = MutableStateFlow("尚未开始同步")
  val metrics: StateFlow<String> = _metrics.asStateFlow()
  private val presence = LightPresence()
  private val reconnect = LightReconnect()
  private var link: Sp658eLink? = null
  private var preview = false
  private var settingsOpen = false
  /**
   * Generation counter. Any increment makes a delayed close that already captured an older value
   * do nothing.
   */
  private var cleanup = 0
  /**
   * Bumped by connect and disconnect so that a reconnect attempt scheduled earlier sees a mismatch
   * and is dropped.
   */
  private var connectionSerial = 0
  private var lastFrameAt = 0L
  private var lastSentAt = 0L
  /**
   * Last colours actually sent for video. Null forces the next frame to be sent and stops a new
   * link from replaying stale colours.
   */
  private var lastColors: IntArray? = null
  private var colorFilter = StableLightColors(_config.value.fixedColor)
  private var metricAt = 0L
  private var sentCount = 0
  private var totalSendMs = 0L
  private var captureMs = 0L

  fun permissions(): Array<String> =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
      } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
      }

  fun hasPermissions(): Boolean = permissions().all {
    context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
  }

  fun save(next: LightConfig) {
    // Invalid settings throw here before anything is published or written.
    require(next.layout.direction() != null && next.brightness in 1..255 && next.fps in listOf(5, 10, 15))
    // The result is discarded. Any exception from this call stops save before the flow or prefs
    // change.
    Sp658eProtocol.edges(next.layout, intArrayOf(0xff0000, 0x00ff00, 0x0000ff, 0xffff00))

    _config.value = next
    prefs.edit()
        .putBoolean("enabled", next.enabled)
        .putBoolean("sync", next.sync)
        .putInt("fixed", next.fixedColor)
        .putBoolean("vivid", next.vivid)
        .putInt("brightness", next.brightness)
        .putInt("fps", next.fps)
        .putInt("count", next.layout.count)
        .putInt("tl", next.layout.topLeft)
        .putInt("tr", next.layout.topRight)
        .putInt("br", next.layout.bottomRight)
        .putInt("bl", next.layout.bottomLeft)
        .putString("device", next.deviceAddress)
        .apply()
    // Runs after the prefs write. The filter is rebuilt so the new fixed colour takes effect, and
    // reconnect backoff starts fresh.
    worker.post {
      lastColors = null
      colorFilter = StableLightColors(next.fixedColor)
      reconnect.reset()
      if (!next.enabled) {
        restore()
        scheduleClose(force = true)
      } else {
        // Cancels any pending delayed close, since the strip is wanted again.
        cleanup += 1
        ensureConnected()
        if (!preview) restore()
      }
    }
  }

  fun activityStarted(activity: Any) {
    worker.post {
      val wasForeground = presence.foreground
      presence.started(activity)
      cleanup += 1
      if (!wasForeground) {
        reconnect.reset()
        preview = false
        lastColors = null
        ensureConnected()
        restore()
      }
    }
  }

  fun activityStopped(activity: Any) {
    worker.post {
      presence.stopped(activity)
      if (presence.foreground) return@post
      // Closing is deferred by 350 ms. If another activity starts in that time, it bumps `cleanup`
      // and the token check below drops this task.
      val token = ++cleanup
      worker.postDelayed({
        if (token != cleanup || presence.foreground) return@postDelayed
        preview = false
        lastColors = null
        restore()
        scheduleClose()
        _metrics.value = "SunnyTV 已退出，灯带已熄灭"
      }, 350)
    }
  }

  fun enterSettings() {
    worker.post {
      settingsOpen = true
      cleanup += 1
      reconnect.reset()
      if (config.value.enabled) ensureConnected()
    }
  }

  fun leaveSettings() {
    worker.post {
      settingsOpen = false
      preview = false
      // While a player is active in the foreground, video frames keep control of the strip, so the
      // fixed colour is not forced.
      if (presence.player == null || !presence.foreground) restore()
      scheduleClose()
    }
  }

  fun connect(forget: Boolean = false) {
    // `save` posts its own task first, so the posted reconnect below runs with the cleared address
    // already in `config`.
    if (forget) save(config.value.copy(deviceAddress = ""))
    worker.post {
      cleanup += 1
      connectionSerial += 1
      reconnect.reset()
      link?.close()
      link = null
      _connected.value = false
      ensureConnected()
    }
  }

  fun disconnect() {
    worker.post {
      connectionSerial += 1
      reconnect.cancel()
      _connected.value = false
      restore()
      scheduleClose(force = true)
    }
  }

  private fun wanted() = config.value.enabled && presence.foreground
  private fun ensureConnected() {
    // No-op if a link exists, the strip is not wanted, or retries were cancelled by `disconnect`.
    // Otherwise a new link is created with callbacks for status text, successful connection, send
    // timing and closure.
    if (link != null || !wanted() || reconnect.cancelled) return
    if (!hasPermissions()) {
      _status.value = "请在灯带设置中授权蓝牙"
      return
    }
    cleanup += 1
    val target = config.value.deviceAddress
    link =
        Sp658eLink(
            context, worker, target, { _status.value = it },
            { address ->
              _connected.value = true
              reconnect.reset()
              val current = config.value
              // Records the address that actually answered, so an empty saved address becomes the
              // discovered one for later launches.
              if (current.deviceAddress != address) {
                _config.value = current.copy(deviceAddress = address)
                prefs.edit().putString("device", address).apply()
              }
              // A link that comes back during playback replays the last video colours at once
              // instead of flashing the idle colour.
              if (presence.player != null && current.sync && lastColors != null) {
                link?.custom(videoSlots(current.layout, lastColors!!), current.brightness)
                lastSentAt = SystemClock.elapsedRealtime()
              } else {
                restore()
              }
              if (!wanted()) scheduleClose()
            },
            { ms ->
              sentCount += 1
              totalSendMs += ms
              val now = SystemClock.elapsedRealtime()
              // Publishes once per second of elapsed time. The first call only sets the baseline
              // because `metricAt` is 0. Example: 12 sends in 1200 ms gives 10.0 per second.
              if (now - metricAt >= 1000) {
                if (metricAt > 0) {
                  _metrics.value =
                      "发送 %.1f 次/秒 · 取色 %d ms · 蓝牙提交 %d ms"
                          .format(
                              sentCount * 1000.0 / (now - metricAt),
                              captureMs,
                              totalSendMs / sentCount.coerceAtLeast(1),
                          )
                }
                Log.i("SunnyAmbilight", _metrics.value)
                metricAt = now
                sentCount = 0
                totalSendMs = 0
              }
            },
            {
              link = null
              _connected.value = false
              // Retries only while wanted. A null delay from `nextDelay` means retries are used
              // up, and the user is then told to reconnect by hand.
              val delay = if (wanted()) reconnect.nextDelay() else null
              if (delay != null) {
                val expected = connectionSerial
                // The captured serial makes this retry a no-op if connect or disconnect ran in the
                // meantime.
                worker.postDelayed({ if (expected == connectionSerial) ensureConnected() }, delay)
              } else if (wanted() && !reconnect.cancelled) {
                _status.value = "灯带重连未成功，请检查电源后在设置中重新连接"
              }
            })
        .also { it.start() }
  }

  fun startPlayback(owner: Any) {
    worker.post {
      presence.play(owner)
      preview = false
      cleanup += 1
      reconnect.reset()
      lastColors = null
      colorFilter = StableLightColors(config.value.fixedColor)
      if (config.value.enabled) ensureConnected()
    }
  }

  fun stopPlayback(owner: Any) {
    worker.post {
      // A false result from `stop` leaves the strip alone, which lets a stale owner's stop have no
      // effect.
      if (!presence.stop(owner)) return@post
      lastColors = null
      restore()
      scheduleClose()
    }
  }

  /**
   * A 7-entry array takes the seven-zone mapping. Any other size is passed to
   * `Sp658eProtocol.edges`.
   */
  private fun videoSlots(layout: LightLayout, colors: IntArray) =
      if (colors.size == 7) SevenZoneColors.slots(layout, colors)
      else Sp658eProtocol.edges(layout, colors)

  fun frame(owner: Any, colors: IntArray, costMs: Long) {
    worker.post {
      val current = config.value
      // Frames are dropped while the link is not connected and whenever `acceptsFrame` refuses the
      // owner, the config or preview mode.
      if (!presence.acceptsFrame(owner, current, preview) || !_connected.value) return@post
      captureMs = costMs
      lastFrameAt = SystemClock.elapsedRealtime()
      val stable = colorFilter.next(colors, lastFrameAt)
      // An identical filtered frame is skipped for up to 1500 ms. After that it is sent again even
      // though nothing changed.
      if (
          lastColors != null &&
              Arrays.equals(lastColors, stable) &&
              lastFrameAt - lastSentAt < 1500
      ) {
        return@post
      }
      try {
        link?.custom(videoSlots(current.layout, stable), current.brightness)
        lastColors = stable
        lastSentAt = lastFrameAt
      } catch (_: IllegalArgumentException) {
        _status.value = "定位超出七段限制，请重新设定四角"
        restore()
      }
    }
  }

  fun idle(owner: Any, reason: String = "暂停或等待视频，已恢复固定色") {
    worker.post {
      // Only the current player can end video mode, and only if video colours were actually shown.
      if (presence.player === owner && !preview && lastColors != null) {
        lastColors = null
        restore()
        _metrics.value = reason
      }
    }
  }

  fun note(message: String) {
    _metrics.value = message
  }

  fun marker(count: Int, address: Int) {
    worker.post {
      if (!presence.foreground) return@post
      if (!_connected.value) {
        _status.value = "请先连接灯带"
        return@post
      }
      // Preview mode makes `frame` ignore video so the marker stays visible. `fixed` or a new
      // playback clears it.
      preview = true
      lastColors = null
      // Markers use a fixed brightness of 64. A failure from an out-of-range address is reported
      // in the status text instead of being thrown.
      runCatching { link?.custom(Sp658eProtocol.marker(count, address), 64) }
          .onFailure { _status.value = "地址超出分段范围" }
    }
  }

  fun testEdges(layout: LightLayout = config.value.layout) {
    worker.post {
      if (!presence.foreground) return@post
      if (!_connected.value) {
        _status.value = "请先连接灯带"
        return@post
      }
      preview = true
      lastColors = null
      runCatching {
            link?.custom(
                Sp658eProtocol.edges(layout, intArrayOf(0xff0000, 0x00ff00, 0x0000ff, 0xffff00)),
                brightness = 64,
            )
          }
          .onFailure { _status.value = it.message ?: "四角定位无效" }
    }
  }

  fun fixed() {
    worker.post {
      preview = false
      lastColors = null
      restore()
    }
  }
  fun previewColor(rgb: Int) {
    worker.post {
      if (!presence.foreground) return@post
      preview = true
      lastColors = null
      link?.fixed(rgb, config.value.brightness)
    }
  }

  private fun restore() {
    val current = config.value
    // The colour comes from `presence.idleColor` for the current config. Nothing is sent when
    // there is no link.
    link?.fixed(presence.idleColor(current), current.brightness)
  }

  private fun scheduleClose(force: Boolean = false) {
    // Without force, a close is skipped while the strip is still wanted.
    if (!force && wanted()) return
    val token = ++cleanup
    worker.postDelayed({
      // The 2200 ms grace period lets a quick return to the app, which bumps `cleanup`, keep the
      // link open.
      if (token != cleanup || (!force && wanted())) return@postDelayed
      link?.close()
      link = null
      _connected.value = false
      _status.value =
          if (presence.foreground) "灯带已断开，保留固定色" else "SunnyTV 已退出，灯带已熄灭"
    }, 2200)
  }
}
