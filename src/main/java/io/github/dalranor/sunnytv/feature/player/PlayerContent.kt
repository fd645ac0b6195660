/*
 * Builds the player screen as extension composables on PlayerActivity, reading and writing its
 * state (controls, panel, gestureNotice, liveInfo, error and others). A gesture, a key or a panel
 * choice changes that state, and the screen recomposes. The screen stacks a PlayerView, the touch
 * surface, the live card, the skip button, a notice, the bottom controls and the open panel, with
 * later layers drawn above earlier ones. Effects keyed on that state run the timers that clear
 * controls, notices and the live card. A control sets panel to a name, PlayerPanel draws the
 * matching sheet, and setting panel back to empty lets the control row take focus again.
 */
package io.github.dalranor.sunnytv.feature.player

import android.content.Context
import android.media.AudioManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.ui.PlayerView
import io.github.dalranor.sunnytv.core.playback.DecoderMode
import io.github.dalranor.sunnytv.core.playback.StartupDurations
import io.github.dalranor.sunnytv.feature.ui.SunnyColors
import io.github.dalranor.sunnytv.feature.ui.SunnyText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The player screen: the picture with its subtitles, touch gestures, the controls over the
 * bottom, live TV's channel card, and the panel that is open (tracks, chapters, cast, decoder,
 * speed, framing, sleep timer, playback info, channel list).
 */
@Composable
fun PlayerActivity.PlayerContent() {
    // Keyed on the font choice and the custom file, so a change to either reloads the font. The
    // file is read on IO, then on Main the font is stored and an existing lightPlayerView is bound
    // again.
    LaunchedEffect(settings.subtitleFontChoice, settings.customFontFile) {
        val font = withContext(Dispatchers.IO) { resolvedSubtitleFont() }
        withContext(Dispatchers.Main) {
            subtitleFont = font
            lightPlayerView?.let { bind(it) }
        }
    }
    // A change to any key cancels the running effect and starts hideControlsWhenIdle afresh, so a
    // play, panel, error or gesture change restarts it.
    LaunchedEffect(controls, playing, panel, error, gestureActive) { hideControlsWhenIdle() }
    LaunchedEffect(gestureNotice, gestureActive) { clearGestureNoticeAfterDelay() }
    LaunchedEffect(liveInfo, liveDigits, request) { hideLiveInfoAfterDelay() }
    // A new notice changes the key and restarts the 3 second delay. Setting the notice to ""
    // relaunches the effect once more, and with an empty notice it does nothing.
    LaunchedEffect(selectionNotice) { if (selectionNotice.isNotEmpty()) { delay(3_000); selectionNotice = "" } }
    // Keyed on Unit, so the effect is set up once. playerContentOnDispose receives the
    // DisposableEffectScope and supplies the onDispose result used when the content leaves
    // composition.
    DisposableEffect(Unit) { playerContentOnDispose(this) }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The factory builds the view once, with the built-in controller off and the last frame
        // kept across player resets. Update binds again only when the view's player is not the
        // activity's player by identity, so ordinary recompositions do not rebind.
        AndroidView(
            factory = { context -> PlayerView(context).apply { useController = false; setKeepContentOnPlayerReset(true); bind(this) } },
            update = { view -> if (view.player !== player) bind(view) },
            modifier = Modifier.fillMaxSize().testTag("player:video"),
        )
        PlayerGestures()
        // The card's number is index + 1, so channel index 0 shows as 1. The group falls back to
        // an empty string when the index is outside channels.
        if (request.isLive && liveInfo) {
            val index = currentChannelIndex()
            LiveTvInfo(
                title = request.title,
                group = channels.getOrNull(index)?.group.orEmpty(),
                number = index + 1,
                digits = liveDigits,
                modifier = Modifier.align(Alignment.TopStart).padding(32.dp),
            )
        }
        // The button sits at 150 dp from the bottom while the controls show and at 48 dp
        // otherwise, so it stays above the controls.
        activeSkipSegment()?.let { segment ->
            Box(Modifier.align(Alignment.BottomEnd).padding(end = 48.dp, bottom = if (controls) 150.dp else 48.dp)) {
                PlayerOption(if (segment.type == "Intro") "跳过片头" else "跳过片尾", icon = "skip", modifier = Modifier.testTag("player:skip")) {
                    // An intro seeks to its end. Any other segment plays the next episode, and
                    // with no next episode it seeks to the segment's end. hasNext is read before
                    // playNext runs, so it reflects the episode context at the moment of the
                    // press.
                    if (segment.type == "Intro") seekToAbsolute(segment.endMs) else { val hasNext = mediaContext?.next != null; playNext(); if (!hasNext) seekToAbsolute(segment.endMs) }
                }
            }
        }
        // One box shows both kinds of notice; a gesture notice takes precedence over a selection
        // notice while both are set.
        val notice = gestureNotice.ifEmpty { selectionNotice }
        if (notice.isNotEmpty()) {
            SunnyText(
                notice,
                Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(12.dp)).padding(16.dp).testTag("player:notice"),
                color = Color.White,
                fontSize = 18.sp,
            )
        }
        // The controls also stay up while there is an error, so the error text and the 重试 control
        // remain on screen.
        AnimatedVisibility(
            visible = controls || error.isNotEmpty(),
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn(),
            exit = fadeOut(),
        ) { PlayerControls() }
        // Drawn last, so an open panel covers everything above.
        PlayerPanel()
    }
}

/**
 * Drag values start from what onStart captured: position, volume and brightness. Each onDrag sets
 * an absolute value from those start values plus the drag so far, and never adds to the previous
 * step.
 */
@Composable
private fun PlayerActivity.PlayerGestures() {
    val context = androidx.compose.ui.platform.LocalContext.current
    var startPosition by remember { mutableLongStateOf(0L) }
    // -1 means no seek target has been chosen in this drag; onEnd seeks only when target is 0 or
    // more.
    var target by remember { mutableLongStateOf(-1L) }
    var startVolume by remember { mutableIntStateOf(0) }
    // A negative window screenBrightness means the window follows the system setting, so onStart
    // begins from 0.5 in that case.
    var startBrightness by remember { mutableStateOf(0.5f) }
    val audio = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    PlayerTouchSurface(
        onTap = { controls = !controls },
        onDoubleTap = { region ->
            when (region) {
                -1 -> seekBy(-PlayerActivity.SEEK_STEP_MS)
                // -1 and 1 seek by SEEK_STEP_MS backwards and forwards; any other region toggles
                // play.
                1 -> seekBy(PlayerActivity.SEEK_STEP_MS)
                else -> togglePlay()
            }
        },
        onStart = {
            gestureActive = true
            startPosition = positionMs
            target = -1L
            startVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
            startBrightness = window.attributes.screenBrightness.takeIf { it >= 0f } ?: 0.5f
        },
        onDrag = { mode, dx, dy ->
            when (mode) {
                // Mode 1 seeks and does nothing for live streams. Mode 2 is brightness, and any
                // other mode is volume.
                1 -> if (!request.isLive) {
                    // A full-width drag moves up to five minutes (or the whole item, if shorter).
                    val span = durationMs.takeIf { it > 0 }?.coerceAtMost(300_000L) ?: 300_000L
                    // Example: duration 1,200,000 ms gives span 300,000. Start 600,000 with dx 0.5
                    // gives target 750,000. The result is clamped to [0, duration], and a duration
                    // of 0 or less clamps it to 0.
                    target = (startPosition + (dx * span).toLong()).coerceIn(0L, durationMs.coerceAtLeast(0L))
                    // Only the notice changes while dragging; the seek itself happens once, in
                    // onEnd.
                    gestureNotice = PlayerActivity.clock(target) + " / " + PlayerActivity.clock(durationMs)
                }
                2 -> {
                    // Example: start 0.5 with dy 0.3 gives 0.8, shown as 亮度 80%. The lower bound
                    // of 0.01 keeps the value above zero.
                    val value = (startBrightness + dy).coerceIn(0.01f, 1f)
                    window.attributes = window.attributes.also { it.screenBrightness = value }
                    gestureNotice = "亮度 ${(value * 100).toInt()}%"
                }
                else -> {
                    // The maximum is at least 1, so the percentage below never divides by zero.
                    val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
                    // Example: max 15, start 6, dy 0.2 gives 6 + 3 = 9, shown as 音量 60%. Flags 0
                    // asks for no system volume UI.
                    val value = (startVolume + (dy * max).toInt()).coerceIn(0, max)
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0)
                    gestureNotice = "音量 ${value * 100 / max}%"
                }
            }
        },
        onEnd = { horizontal ->
            gestureActive = false
            if (horizontal && target >= 0) seekToAbsolute(target)
        },
    )
}

@Composable
private fun PlayerActivity.PlayerControls() {
    // Hold state shared with PlayerProgressKeyHandler. A non-zero holdDirection means a key is
    // being held to scrub, and during that time preview replaces the real position on screen.
    val scope = rememberCoroutineScope()
    val holdJob = remember { mutableStateOf<Job?>(null) }
    val preview = remember { mutableLongStateOf(0L) }
    val holdDirection = remember { mutableIntStateOf(0) }
    // A hold job still running when the controls leave composition, for example when they fade
    // out, is handed to HoldJobDisposable.
    DisposableEffect(Unit) { onDispose { HoldJobDisposable(holdJob).dispose() } }
    val scrubbing = holdDirection.intValue != 0
    val playFocus = remember { FocusRequester() }
    // rowFocus lets the effects here ask the row for focus; playFocus is where the row's restorer
    // sends focus when it has nothing remembered.
    val rowFocus = remember { FocusRequester() }
    var rowFocused by remember { mutableStateOf(false) }
    // With no panel open, focus is back on the control that opened the last one (or the play control).
    // Focus already in the row stays (字幕同步's overlay is a window of its own; live TV's row, first
    // to take focus, has restored it): asking the row again would move it to its first control.
    LaunchedEffect(panel) { if (panel.isEmpty() && !rowFocused) { withFrameNanos {}; runCatching { rowFocus.requestFocus() } } }
    // A new episode starts at the play control when focus was on 上一集 / 下一集, also where one that
    // ended by itself took them out of the row while the next one's context loads: focus then enters
    // the row first, where its restorer puts it (the control that opened the last panel), and moves on.
    var episodeFocused by remember { mutableStateOf("") }
    // Keyed on request, so this runs for each new item, but only if an episode control had focus.
    // One frame passes so the new row is in place, then the row and the play control are asked in
    // that order. runCatching absorbs the exception requestFocus throws when a requester is not
    // attached.
    LaunchedEffect(request) { if (episodeFocused.isNotEmpty()) { withFrameNanos {}; runCatching { rowFocus.requestFocus(); playFocus.requestFocus() } } }
    // Losing focus clears the mark only while mediaContext is non-null. If the control vanishes
    // while the next context loads, the mark survives for the effect above.
    fun episodeFocus(icon: String) = Modifier.onFocusChanged {
        if (it.isFocused) episodeFocused = icon else if (episodeFocused == icon && mediaContext != null) episodeFocused = ""
    }
    // While scrubbing, the clock and the bar show the preview position instead of the player's
    // position.
    val shown = if (scrubbing) preview.longValue else positionMs
    Column(
        Modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))))
            .padding(horizontal = 40.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SunnyText(request.title, Modifier.testTag("player:title"), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        if (status.isNotEmpty()) SunnyText(status, Modifier.testTag("player:status"), color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp)
        if (error.isNotEmpty()) {
            SunnyText(error, Modifier.testTag("player:error"), color = Color(0xFFFF8A80), fontSize = 15.sp)
        }
        if (!request.isLive) {
            var focused by remember { mutableStateOf(false) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                SunnyText(PlayerActivity.clock(shown), color = Color.White, fontSize = 13.sp)
                // A focused bar grows from 4 to 8 dp and gets an accent border. Its key events go
                // to PlayerProgressKeyHandler along with the seek functions and the hold state.
                Box(
                    Modifier
                        .weight(1f)
                        .height(if (focused) 8.dp else 4.dp)
                        .background(Color.White.copy(alpha = 0.25f), RoundedCornerShape(4.dp))
                        .then(if (focused) Modifier.border(1.dp, SunnyColors.accent, RoundedCornerShape(4.dp)) else Modifier)
                        .onFocusChanged { focused = it.isFocused }
                        .onKeyEvent { event ->
                            PlayerProgressKeyHandler(
                                event, scrubbing, positionMs, ::seekBy, PlayerActivity.SEEK_STEP_MS, ::seekToAbsolute,
                                holdJob, preview, holdDirection, scope, durationMs,
                            )
                        }
                        .focusable()
                        .testTag("player:progress"),
                ) {
                    // Example: 1,800,000 ms shown of 7,200,000 ms fills 0.25 of the bar. A
                    // duration of 0 or less shows an empty bar, and a position past the end stays
                    // at full.
                    val fraction = if (durationMs > 0) (shown.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
                    Box(Modifier.fillMaxWidth(fraction).height(if (focused) 8.dp else 4.dp).background(SunnyColors.accent, RoundedCornerShape(4.dp)))
                }
                SunnyText(PlayerActivity.clock(durationMs), color = Color.White, fontSize = 13.sp)
            }
        }
        // Off a TV the row scrolls, so a narrow screen reaches all of its controls; the room above
        // the buttons keeps their labels clear of the scroll's clip.
        val scroll = if (isTelevision()) Modifier else Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = 10.dp)
        // focusRestorer returns focus entering the row to the child that last had it, falling back
        // to play. hasFocus makes rowFocused true while any control in the row holds focus.
        Row(scroll.focusRequester(rowFocus).focusRestorer(playFocus).onFocusChanged { rowFocused = it.hasFocus }.focusGroup(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Live TV puts 频道列表 where the previous-episode and rewind controls go.
            if (request.isLive) {
                PlayerControl("频道列表", "list") { panel = "channels" }
            } else {
                // Focus moves to play after the jump, because this control disappears when the new
                // item has no previous episode.
                if (mediaContext?.previous != null) PlayerControl("上一集", "previous", episodeFocus("previous")) { playPrevious(); playFocus.requestFocus() }
                PlayerControl("快退", "rewind") { seekBy(-PlayerActivity.SEEK_STEP_MS) }
            }
            // The play control carries playFocus, so it is the row's fallback focus and the target
            // after an episode change.
            PlayerControl(if (playing) "暂停" else "播放", if (playing) "pause" else "play", Modifier.focusRequester(playFocus), selected = true, strong = true) { togglePlay() }
            if (!request.isLive) {
                PlayerControl("快进", "forward") { seekBy(PlayerActivity.SEEK_STEP_MS) }
                if (mediaContext?.next != null) PlayerControl("下一集", "next", episodeFocus("next")) { playNext(); playFocus.requestFocus() }
            }
            Spacer(Modifier.weight(1f))
            PlayerControl("音轨", "audio") { panel = "audio" }
            PlayerControl("字幕", "subtitle") { panel = "subtitle" }
            PlayerControl("字幕同步", "subtitle-timing") { panel = "subtitle-timing" }
            if (!request.isLive) {
                PlayerControl("章节", "chapters") { panel = "chapters" }
                if (people.isNotEmpty()) PlayerControl("演职员", "cast") { panel = "cast" }
                // The badge shows the current speed, for example 1.5x.
                PlayerControl("倍速", "speed", badge = "${speed}x") { panel = "speed" }
            }
            PlayerControl("画面", "frame", badge = frameLabel(frameMode)) { panel = "frame" }
            // The decoder panel opens through openDecoderPanel rather than by setting panel
            // directly.
            PlayerControl("解码", "settings") { openDecoderPanel() }
            PlayerControl("定时关闭", "sleep", active = sleepMinutes > 0) { panel = "sleep" }
            if (!isTelevision()) PlayerControl("锁定", "lock", active = orientationLocked) { toggleOrientationLock() }
            PlayerControl("播放信息", "info") { panel = "info" }
            // The retry control appears only while an error is set.
            if (error.isNotEmpty()) PlayerControl("重试", "restart") { retry() }
        }
    }
}

/** 显示播放诊断's line: the start-up phases in milliseconds, "—" where a phase is not known yet. */
private fun startupText(durations: StartupDurations): String {
    fun ms(value: Long?) = value?.let { "$it ms" } ?: "—"
    // Example: total 850 with the other phases unknown gives "启动 850 ms · 解析 — · 引擎 — · 首帧 —".
    return "启动 ${ms(durations.total)} · 解析 ${ms(durations.sourceResolution)} · 引擎 ${ms(durations.engineSetup)} · 首帧 ${ms(durations.firstFrame)}"
}

/**
 * Pairs of framing mode number and label; frameLabel shows any mode not listed here as 适应.
 */
private val frameModes = listOf(0 to "适应", 1 to "去黑边", 3 to "影院", 4 to "铺满")

private fun frameLabel(mode: Int) = frameModes.firstOrNull { it.first == mode }?.second ?: "适应"

@Composable
private fun PlayerActivity.PlayerPanel() {
    // Clearing panel removes the sheet, and the control row's panel effect then brings focus back
    // to the row.
    val close = { panel = "" }
    when (panel) {
        "audio" -> PlayerSheet("音轨", close) { TrackList(this@PlayerPanel, C.TRACK_TYPE_AUDIO) }
        "subtitle" -> PlayerSheet("字幕", close) {
            // 关闭字幕 is marked while the text track type is disabled, and pressing it flips that. It
            // takes focus only when no text track is selected; otherwise the selected track in the
            // list does.
            val off = player?.trackSelectionParameters?.disabledTrackTypes?.contains(C.TRACK_TYPE_TEXT) == true
            PlayerOption("关闭字幕", off, autoFocus = !tracks.isTypeSelected(C.TRACK_TYPE_TEXT), icon = "subtitle") { setSubtitlesOff(!off) }
            TrackList(this@PlayerPanel, C.TRACK_TYPE_TEXT)
        }
        "subtitle-timing" -> SubtitleTimingOverlay(subtitleOffsetMs, tracks.isTypeSelected(C.TRACK_TYPE_TEXT), ::shiftSubtitles, close)
        "chapters" -> PlayerSheet("章节", close) { ChapterPanelSheet(chapters, this@PlayerPanel) }
        "cast" -> PlayerSheet("演职员", close) { CastPanelSheet(people) }
        "speed" -> PlayerSheet("倍速", close) {
            // Choosing a speed applies it and closes the panel; the current speed is marked and
            // takes focus.
            listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f).forEach { value ->
                PlayerOption("${value}x", speed == value, autoFocus = speed == value, icon = "speed") { setPlaybackSpeed(value); panel = "" }
            }
        }
        "frame" -> PlayerSheet("画面", close) {
            frameModes.forEach { (mode, label) ->
                PlayerOption(label, frameMode == mode, autoFocus = frameMode == mode, icon = "frame") { chooseFrameMode(mode); panel = "" }
            }
        }
        "sleep" -> PlayerSheet("定时关闭", close) {
            // 0 means no timer. Choosing any option starts the timer with that value and closes
            // the sheet.
            listOf(0, 15, 30, 60, 90).forEach { minutes ->
                PlayerOption(if (minutes == 0) "不关闭" else "$minutes 分钟后关闭", sleepMinutes == minutes, autoFocus = sleepMinutes == minutes, icon = "sleep") {
                    startSleepTimer(minutes)
                    panel = ""
                }
            }
        }
        "info" -> PlayerSheet("播放信息", close) {
            // The start-up line is added only when diagnostics is on and startup is non-null.
            val startupLine = startup.takeIf { settings.diagnostics }?.let { "\n" + startupText(it) }.orEmpty()
            val infoFocus = remember { FocusRequester() }
            // The sheet's scrim and column cannot take focus, so after one frame the info text
            // asks for focus to keep keys inside the sheet.
            LaunchedEffect(Unit) { withFrameNanos {}; runCatching { infoFocus.requestFocus() } }
            SunnyText(realtime.text() + startupLine, Modifier.focusRequester(infoFocus).focusable().testTag("player:info"), color = Color.White, fontSize = 14.sp, lineHeight = 22.sp)
        }
        "decoder" -> {
            // The probe is read once into a local, so every field below comes from the same value.
            // A null probe means probing has not finished.
            val probe = softwareProbe
            DecoderChoiceOverlay(
                preferredMode = decoderSelection.mode,
                actualMode = platformVideoDecoders.actualMode(decoderName.ifBlank { null }),
                decoderName = decoderName,
                switching = decoderSwitching,
                notice = decoderNotice,
                softwareAvailable = probe?.available == true,
                formatKnown = player?.videoFormat != null,
                probeFinished = probe != null,
                queryFailed = probe?.queryFailed == true,
                supplementalLoadFailed = probe?.supplementalLoadFailed == true,
                onChoose = { mode: DecoderMode -> chooseDecoder(mode) },
                onClose = close,
            )
        }
        "settings" -> PlayerSheet("播放设置", close) {
            // The settings sheet links to other panels and focuses the first one, 音轨. 解码 goes
            // through openDecoderPanel like the control does.
            listOf("audio" to "音轨", "subtitle" to "字幕", "frame" to "画面", "decoder" to "解码", "sleep" to "定时关闭", "info" to "播放信息").forEachIndexed { index, (name, label) ->
                PlayerOption(label, autoFocus = index == 0, icon = if (name == "decoder") "settings" else name) { if (name == "decoder") openDecoderPanel() else panel = name }
            }
        }
        "channels" -> LiveTvChannelPanel(
            channels = channels,
            currentUrl = request.url,
            onChoose = { switchChannel(it) },
            onDismiss = close,
            onSettings = { panel = "settings" },
        )
    }
}

/** The tracks of one type, subtitles by language priority; an empty list says so. */
@Composable
private fun TrackList(activity: PlayerActivity, type: Int) {
    // Each track becomes a (group, index) pair, so a group with three tracks yields three items.
    // Subtitles are then ordered by language priority.
    val items = activity.tracks.groups.filter { it.type == type }
        .flatMap { group -> (0 until group.length).map { group to it } }
        .let { if (type == C.TRACK_TYPE_TEXT) it.sortedBySubtitleLanguage() else it }
    // Focus enters at the selected track; with none, at the first audio track (关闭字幕 stands above the subtitles).
    val chosen = items.indexOfFirst { (group, i) -> group.isTrackSelected(i) }.let { if (it < 0 && type == C.TRACK_TYPE_AUDIO) 0 else it }
    // With no tracks the message shows and the list below stays empty.
    if (items.isEmpty()) SunnyText(if (type == C.TRACK_TYPE_AUDIO) "没有可选的音轨" else "没有可选的字幕", color = Color.White.copy(alpha = 0.7f))
    LazyColumn(Modifier.heightIn(max = 500.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(items.size) { index ->
            val (group, i) = items[index]
            // Only the item at chosen takes focus first. A chosen of -1 (subtitles with none
            // selected) marks no item, so focus goes to 关闭字幕.
            TrackPanelTrackItem(group, i, group.getTrackFormat(i), activity, type, index == chosen)
        }
    }
}
