/*
 * Builds the settings page and the dialogs its rows open. SettingsScreen holds the state, passes
 * it down to SettingsScreenBody, and shows each dialog only while its state is set: adding,
 * editingSource, removing, resetConfirm, chooser and fontUpload. Rows never save through a dialog
 * themselves; they write a key into chooser, and SettingsChooser turns that key into a picker that
 * saves the new AppSettings and clears the key. Fonts arrive in two ways: the document picker, or
 * FontUploadDialog's local server. In both cases fontTarget must be set first, because the result
 * reads it to decide whether the interface or the subtitles use the font.
 */
package io.github.dalranor.sunnytv.feature.ui

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewModelScope
import io.github.dalranor.sunnytv.core.model.AppSettings
import io.github.dalranor.sunnytv.core.model.AppearanceColor
import io.github.dalranor.sunnytv.core.model.AppearanceColors
import io.github.dalranor.sunnytv.core.model.AppearanceMaterial
import io.github.dalranor.sunnytv.core.model.AppearancePolicy
import io.github.dalranor.sunnytv.core.model.DisplayModePolicy
import io.github.dalranor.sunnytv.core.model.EmbyProfile
import io.github.dalranor.sunnytv.core.model.MainButtonPosition
import io.github.dalranor.sunnytv.core.model.MotionPolicy
import io.github.dalranor.sunnytv.core.model.PageTransitionPolicy
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.core.model.SourceKind
import io.github.dalranor.sunnytv.core.model.SourcePasswordEdit
import io.github.dalranor.sunnytv.core.model.SubtitleAppearance
import io.github.dalranor.sunnytv.core.model.UiLanguage
import io.github.dalranor.sunnytv.core.network.FontUploadServer
import io.github.dalranor.sunnytv.core.network.fontUploadAddress
import io.github.dalranor.sunnytv.core.storage.FontStore
import io.github.dalranor.sunnytv.feature.AppModel
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Colours of the two-pane settings body. */
internal object LunaPalette {
    /**
     * Each colour is a composable getter, so every read takes the current SunnyColors value rather
     * than one fixed when the object was created.
     */
    val CyberText @Composable get() = SunnyColors.text
    /**
     * The border is the secondary colour at 18% opacity.
     */
    val Border @Composable get() = SunnyColors.secondary.copy(alpha = 0.18f)
}

/** Gaps of the settings body. */
internal object LunaSpacing {
    /**
     * The three fixed gaps, in dp, from smallest to largest.
     */
    val Small = 8.dp
    val Medium = 13.dp
    val Large = 22.dp
}

/**
 * The settings page (Route.Settings): the category rail, then the chosen category's sections,
 * with the dialogs its rows open. [uploadAddress] finds the address the font upload page is
 * served on.
 */
@Composable
fun SettingsScreen(uploadAddress: (Context) -> InetAddress? = ::fontUploadAddress) {
    val model = LocalAppModel.current
    val context = LocalContext.current
    val coroutine = rememberCoroutineScope()
    // rememberSaveable keeps the chosen category and sections across activity recreation. The
    // plain remember states below reset at that point.
    val category = rememberSaveable { mutableStateOf(settingsCategories.first().first) }
    // This reads the sources only at first composition. A screen opened with no sources starts on
    // adding one, and adding a source later does not move the section.
    val sourceSection = rememberSaveable { mutableStateOf(if (model.sources.isEmpty()) "添加新源" else "已添加源") }
    val appearanceSection = rememberSaveable { mutableStateOf("颜色和质感") }
    val lightSection = rememberSaveable { mutableStateOf("连接与设备") }
    val settingsList = rememberLazyListState()
    val hardwareAccelerated = LocalView.current.isHardwareAccelerated
    // This is recomputed on each recomposition. It keeps only the materials whose blockedReason is
    // null for the current settings, lean state, SDK level and hardware acceleration.
    val availableMaterials = AppearancePolicy.catalog.filter {
        AppearancePolicy.blockedReason(it.id, model.settings.highPerformanceThemes, model.app.lean(model.settings), Build.VERSION.SDK_INT, hardwareAccelerated) == null
    }
    // There is one FocusRequester per available material. The list is rebuilt only when the number
    // of available materials changes, not when their order changes.
    val materialFocus = remember(availableMaterials.size) { List(availableMaterials.size) { FocusRequester() } }
    val adding = remember { mutableStateOf<SourceKind?>(null) }
    val addingProfile = remember { mutableStateOf<EmbyProfile?>(null) }
    val editingSource = remember { mutableStateOf<SourceConfig?>(null) }
    val removing = remember { mutableStateOf<SourceConfig?>(null) }
    val resetConfirm = remember { mutableStateOf(false) }
    val chooser = remember { mutableStateOf<String?>(null) }
    val importingFont = remember { mutableStateOf(false) }
    val fontTarget = remember { mutableStateOf("system") }
    val fontUpload = remember { mutableStateOf(false) }
    // OpenDocument gives a null uri when the picker is cancelled, and then nothing happens. The
    // import runs in the composition's coroutine scope, which is cancelled if the screen leaves
    // composition.
    val fontPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) coroutine.launch { importFont(model, importingFont, context, uri, fontTarget) }
    }
    // The light strip connects while settings are on screen, so its panels can preview.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // This is keyed on lifecycle and model, so a new owner or model removes the old observer and
    // adds a new one.
    DisposableEffect(lifecycle, model) {
        // The controller is read once per effect. The observer and the dispose result both use
        // this same instance.
        val lights = model.app.ambilight
        // ON_START and ON_STOP pair enterSettings with leaveSettings as the screen becomes visible
        // and hidden.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) lights.enterSettings()
            if (event == Lifecycle.Event.ON_STOP) lights.leaveSettings()
        }
        // An observer added to an already started lifecycle is brought up to the current state, so
        // ON_START reaches it right away and enterSettings runs on first entry too.
        lifecycle.addObserver(observer)
        // The DisposableEffect block must return a DisposableEffectResult; this object is that
        // result, built with the lifecycle, observer and lights it needs.
        SettingsDisposer(lifecycle, observer, lights)
    }
    val bridge = LocalNavigationBridge.current
    // The cleanup object is tied to the navigation bridge and is replaced when the bridge changes.
    DisposableEffect(bridge) { SettingsEntryCleanup(bridge) }
    // The layout gets the current category and a setter, and the body gets every state holder
    // created above. Dialog states are passed by reference, so a row inside the body opens a
    // dialog that is composed further down in this function.
    SettingsLayout(category.value, { category.value = it }) {
        SettingsScreenBody(
            categoryState = category,
            sourceSectionState = sourceSection,
            appearanceSectionState = appearanceSection,
            lightSectionState = lightSection,
            settingsList = settingsList,
            model = model,
            tvSourcesExpanded = remember { mutableStateOf(false) },
            themeColors = AppearanceColors.all,
            currentColor = AppearancePolicy.color(model.settings.appearanceColor, custom = model.settings.customThemeColor),
            hardwareAccelerated = hardwareAccelerated,
            availableMaterials = availableMaterials,
            materialFocus = materialFocus,
            handset = LocalHandset.current,
            coroutine = coroutine,
            motion = LocalMotion.current,
            appearanceRestoreMessage = remember { mutableStateOf("") },
            context = context,
            addingProfile = addingProfile,
            adding = adding,
            editingSource = editingSource,
            removing = removing,
            resetConfirm = resetConfirm,
            customColorOpen = remember { mutableStateOf(false) },
            chooser = chooser,
            fontChoiceFocus = remember { FocusRequester() },
            importingFont = importingFont,
            fontTarget = fontTarget,
            fontUpload = fontUpload,
            heroFocus = remember { FocusRequester() },
            librariesExpanded = remember { mutableStateOf(false) },
            directUrl = remember { mutableStateOf("") },
        )
    }
    // Each kind of source has its own form; a TV playlist and a CloudDrive2 folder are added as
    // the live TV and cloud pages add them.
    when (val kind = adding.value) {
        // Emby and fnOS share one form. Without a chosen profile it uses STANDARD.
        SourceKind.EMBY, SourceKind.FNOS ->
            SourceFormDialog(model, null, kind, addingProfile.value ?: EmbyProfile.STANDARD) { adding.value = null }
        SourceKind.IPTV -> TvSourceDialog(onClose = { adding.value = null })
        // CloudDrive2 clears the adding state both when its dialog is closed and after a
        // connection succeeds.
        SourceKind.CLOUDDRIVE -> AddCloudDriveDialog(onClose = { adding.value = null }, onConnected = { adding.value = null })
        null -> Unit
    }
    // A TV source is edited in the TV dialog. Any other source is edited in the server form, using
    // the source's own kind and profile.
    editingSource.value?.let { source ->
        if (source.kind == SourceKind.IPTV) TvSourceDialog(onClose = { editingSource.value = null }, source = source)
        else SourceFormDialog(model, source, source.kind, source.embyProfile) { editingSource.value = null }
    }
    removing.value?.let { source ->
        ConfirmDialog("移除「${source.name}」？", "此来源的登录信息和缓存会一并删除。", "移除", "source:remove-confirm", { removing.value = null }) {
            // The state is cleared before the source is removed, so the dialog leaves on the same
            // confirm press.
            removing.value = null
            model.removeSource(source.id)
        }
    }
    // Reset follows the same order as removing one source: the flag is cleared first, then every
    // source is reset.
    if (resetConfirm.value) {
        ConfirmDialog("重置全部来源？", "所有来源、登录信息和缓存都会删除。", "重置", "sources:reset-confirm", { resetConfirm.value = false }) {
            resetConfirm.value = false
            model.resetSources()
        }
    }
    // SettingsChooser composes nothing while chooser is null. The callback is its only way to open
    // the document picker, and it passes these MIME types as the accepted filter.
    SettingsChooser(model, chooser, fontTarget) {
        fontPicker.launch(arrayOf("font/*", "application/octet-stream", "application/x-font-ttf", "application/x-font-otf", "application/vnd.ms-opentype"))
    }
    // MonetChooser is given the same chooser state as SettingsChooser.
    MonetChooser(model, chooser)
    if (fontUpload.value) {
        // The remember sits inside the if. Closing the dialog drops the stored address, and
        // reopening it looks the address up again.
        FontUploadDialog(model, fontTarget, remember(uploadAddress) { uploadAddress(context) }) { fontUpload.value = false }
    }
}

/**
 * One settings section, shown by SettingsSectionContent. The section scrolls itself, so inside the
 * layouts that scroll too it is held to at most one screen's height.
 */
@Composable
internal fun Content(
    model: AppModel,
    categoryState: MutableState<String>,
    section: String,
    settingsList: LazyListState,
    wide: Boolean,
    tvSourcesExpanded: MutableState<Boolean>,
    themeColors: List<AppearanceColor>,
    currentColor: AppearanceColor,
    hardwareAccelerated: Boolean,
    availableMaterials: List<AppearanceMaterial>,
    materialFocus: List<FocusRequester>,
    handset: Boolean,
    coroutine: CoroutineScope,
    motion: MotionTokens,
    appearanceRestoreMessage: MutableState<String>,
    context: Context,
    addingProfile: MutableState<EmbyProfile?>,
    adding: MutableState<SourceKind?>,
    editingSource: MutableState<SourceConfig?>,
    removing: MutableState<SourceConfig?>,
    resetConfirm: MutableState<Boolean>,
    customColorOpen: MutableState<Boolean>,
    chooser: MutableState<String?>,
    fontChoiceFocus: FocusRequester,
    importingFont: MutableState<Boolean>,
    fontTarget: MutableState<String>,
    fontUpload: MutableState<Boolean>,
    heroFocus: FocusRequester,
    librariesExpanded: MutableState<Boolean>,
    directUrl: MutableState<String>,
) {
    // The section's list has a state of its own: one list state serves only one list, and the
    // narrow layout's outer list holds settingsList.
    val list = rememberLazyListState()
    // A section opens at its top.
    LaunchedEffect(section) { list.scrollToItem(0) }
    // The box's height is the screen height from the configuration. This gives the section's own
    // lazy list a finite height even inside a parent that also scrolls.
    BoxWithConstraints(Modifier.fillMaxWidth().height(LocalConfiguration.current.screenHeightDp.dp)) {
        // SettingsSectionContent returns a function on the box scope, and it is run at once with
        // this box as the receiver.
        SettingsSectionContent(
            section, list, categoryState, model, tvSourcesExpanded, themeColors, currentColor,
            hardwareAccelerated, availableMaterials, materialFocus, handset, coroutine, motion,
            appearanceRestoreMessage, context, addingProfile, adding, editingSource, removing, resetConfirm,
            customColorOpen, chooser, fontChoiceFocus, importingFont, fontTarget, fontUpload, heroFocus,
            librariesExpanded, directUrl,
        )(this)
    }
}

/** The form that adds a media server ([source] null) or edits one. */
@Composable
internal fun SourceFormDialog(model: AppModel, source: SourceConfig?, kind: SourceKind, profile: EmbyProfile, onClose: () -> Unit) {
    // The Ugreen layout applies only to an Emby source with the UGREEN profile.
    val green = kind == SourceKind.EMBY && profile == EmbyProfile.UGREEN
    // The fields are keyed on the source id. Editing a different source refills them, and adding a
    // source uses the null key with empty fields.
    val name = remember(source?.id) { mutableStateOf(source?.name.orEmpty()) }
    val base = remember(source?.id) { mutableStateOf(source?.baseUrl.orEmpty()) }
    val user = remember(source?.id) { mutableStateOf(source?.username.orEmpty()) }
    // An existing source starts with its password marked as saved. A new one has no saved
    // password.
    val password = remember(source?.id) { mutableStateOf(SourcePasswordEdit(saved = source != null)) }
    SurfaceDialog(onClose, panelWidth = 620.dp, panelTag = "source:form") {
        // firstConnection is true only when adding and no media server exists yet. The setup guide
        // shows only when adding a Ugreen server.
        AddSourceDialogContent(
            model, source, kind, green,
            jellyfin = kind == SourceKind.EMBY && profile == EmbyProfile.JELLYFIN,
            firstConnection = source == null && model.sources.none { it.isMediaServer },
            profile = profile,
            nameState = name, baseState = base, userState = user, passwordEditState = password,
            inputMotion = LocalTvFocusMotion.current,
            showSetup = green && source == null,
            nameFocus = remember { FocusRequester() },
            baseFocus = remember { FocusRequester() },
            userFocus = remember { FocusRequester() },
            passwordFocus = remember { FocusRequester() },
            saveFocus = remember { FocusRequester() },
            guideFocus = remember { FocusRequester() },
            onConnected = onClose,
        )
    }
}

/** Asks before something that cannot be undone. */
@Composable
internal fun ConfirmDialog(title: String, message: String, confirm: String, id: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // The panel tag is the id, and the two buttons get the id with ":yes" and ":no" added.
    SurfaceDialog(onDismiss, panelWidth = 480.dp, panelTag = id) {
        SunnyText(title, color = SunnyColors.text, fontSize = 21.sp)
        SunnyText(message, color = SunnyColors.secondary, fontSize = 14.sp, lineHeight = 22.sp)
        Row {
            Action(confirm, "$id:yes", danger = true, dialog = true, onClick = onConfirm)
            // Cancel is the button marked initialFocus, and it calls the same onDismiss that
            // closing the dialog does.
            Action("取消", "$id:no", dialog = true, initialFocus = true, onClick = onDismiss)
        }
    }
}

/**
 * Each pair holds the stored value first and the label shown in the picker second.
 */
private val heroModes = listOf("random" to "随机推荐", "resume" to "继续观看", "latest" to "最新入库")
/**
 * These are intervals in seconds. They are shown as keys like "5" and parsed back with toInt.
 */
private val heroIntervals = listOf(5, 8, 12, 20, 30)
/**
 * These speed multipliers include 0. The keys are built with Float.toString, so 1f becomes "1.0"
 * and parses back with toFloat. The current value is marked only if MotionPolicy.speed returns a
 * float whose string matches one of these keys.
 */
private val animationSpeeds = listOf(0f, 0.5f, 0.75f, 1f, 1.5f, 2f)

/** The picker a settings row asked for through [chooser]; choosing saves and closes it. */
@Composable
internal fun SettingsChooser(model: AppModel, chooser: MutableState<String?>, fontTarget: MutableState<String>, onImportFont: () -> Unit) {
    // With no key the function returns before composing anything, so no picker is shown.
    val key = chooser.value ?: return
    val settings = model.settings
    // close only clears the key. save persists the new settings first and then clears the key, so
    // any choice also closes the picker.
    val close = { chooser.value = null }
    val save = { next: AppSettings -> model.saveSettings(next); chooser.value = null }
    val context = LocalContext.current
    // A key that is not listed here composes nothing, and it stays in chooser until something else
    // clears it.
    when (key) {
        "language" -> ChoiceDialog("界面语言", listOf(UiLanguage.CHINESE, UiLanguage.ENGLISH).map { it to UiLanguage.label(it) }, UiLanguage.normalize(settings.uiLanguage), close) {
            save(settings.copy(uiLanguage = it))
        }
        "corner" -> ChoiceDialog("圆角", AppearancePolicy.corners, AppearancePolicy.corner(settings.appearanceCorner), close) { save(settings.copy(appearanceCorner = it)) }
        "main-buttons" -> ChoiceDialog("主按钮位置", MainButtonPosition.choices, MainButtonPosition.normalize(settings.mainButtonPosition), close) {
            save(settings.copy(mainButtonPosition = it))
        }
        "font", "subtitle-font" -> {
            // Both font keys share this branch. Only the field that gets saved, fontChoice or
            // subtitleFontChoice, depends on the key.
            val subtitle = key == "subtitle-font"
            // The font list is read once while this branch stays composed. Reopening the picker
            // lists the files again, because closing it leaves composition.
            val fonts = remember { FontStore.list(context) }
            val current = if (subtitle) settings.subtitleFontChoice else settings.fontChoice
            // Stored fonts appear as "file:" plus their id. The current mark is "file:" plus
            // customFontFile when the choice is "custom", and otherwise "system".
            ChoiceDialog(
                if (subtitle) "字幕字体" else "界面字体",
                listOf("system" to "系统默认") + fonts.map { "file:${it.id}" to it.label } + ("import" to "用户自定义上传"),
                if (current == "custom") "file:${settings.customFontFile}" else "system",
                close,
            ) { value ->
                val font = fonts.firstOrNull { "file:${it.id}" == value }
                when {
                    value == "import" -> {
                        // fontTarget is set before the picker opens, because the import reads it
                        // when the result comes back. "subtitle" targets subtitles, and "system"
                        // targets the interface.
                        fontTarget.value = if (subtitle) "subtitle" else "system"
                        close()
                        onImportFont()
                    }
                    // A picked stored font replaces customFontFile and customFontName. These are
                    // shared by both targets, and the chosen target's choice is then set to
                    // "custom".
                    font != null -> settings.copy(customFontFile = font.id, customFontName = font.label)
                        .let { save(if (subtitle) it.copy(subtitleFontChoice = "custom") else it.copy(fontChoice = "custom")) }
                    else -> save(if (subtitle) settings.copy(subtitleFontChoice = "system") else settings.copy(fontChoice = "system"))
                }
            }
        }
        "subtitle-scale" -> ChoiceDialog("字幕大小", SubtitleAppearance.scaleNames.mapIndexed { level, name -> "$level" to name }, "${settings.subtitleScaleLevel}", close) {
            save(settings.copy(subtitleScaleLevel = it.toInt()))
        }
        "subtitle-edge" -> ChoiceDialog("描边", SubtitleAppearance.edges, settings.subtitleEdge, close) { save(settings.copy(subtitleEdge = it)) }
        "subtitle-position" -> ChoiceDialog("位置", SubtitleAppearance.positions, settings.subtitlePosition, close) { save(settings.copy(subtitlePosition = it)) }
        "subtitle-bg" -> ChoiceDialog("背景", SubtitleAppearance.backgrounds, settings.subtitleBackground, close) { save(settings.copy(subtitleBackground = it)) }
        "subtitle-preference" -> ChoiceDialog("默认字幕", subtitlePreferenceChoices, settings.subtitlePreference, close) { save(settings.copy(subtitlePreference = it)) }
        "hero" -> ChoiceDialog("首页轮播", heroModes, settings.heroMode, close) {
            // The carousel reloads after the mode has been saved and the picker closed.
            save(settings.copy(heroMode = it))
            model.loadHero(manual = true)
        }
        "interval" -> ChoiceDialog("自动切换", heroIntervals.map { "$it" to "$it 秒" }, "${settings.heroIntervalSeconds}", close) {
            save(settings.copy(heroIntervalSeconds = it.toInt()))
        }
        "motion" -> ChoiceDialog("动画速度", animationSpeeds.map { "$it" to MotionPolicy.label(it) }, "${MotionPolicy.speed(settings)}", close) {
            save(settings.copy(animationSpeed = it.toFloat()))
        }
        "page-transition" -> ChoiceDialog("页面转场", PageTransitionPolicy.styles, PageTransitionPolicy.normalize(settings.pageTransitionStyle), close) {
            save(settings.copy(pageTransitionStyle = it))
        }
        "performance" -> ChoiceDialog("性能模式", performanceModes, settings.performanceMode, close) { save(settings.copy(performanceMode = it)) }
        "display-mode" -> ChoiceDialog("界面分辨率", displayModes, DisplayModePolicy.normalize(settings.displayModePreference), close) {
            save(settings.copy(displayModePreference = it))
        }
    }
}

/**
 * Serves the font upload page on [address] while open. A font uploaded there is stored and used
 * for [fontTarget], as one picked on the device would be.
 */
@Composable
internal fun FontUploadDialog(model: AppModel, fontTarget: MutableState<String>, address: InetAddress?, onClose: () -> Unit) {
    // The server's callbacks hold the application context instead of the activity context.
    val context = LocalContext.current.applicationContext
    // The server is built once per address. A null address or a constructor that throws both leave
    // server null, which shows the no-network message.
    val server = remember(address) {
        address?.let {
            runCatching {
                // receive stores the font on the server's own calling thread and then applies it
                // on the main thread. onExpired closes the dialog on the main thread as well. Both
                // use viewModelScope, so they still run after this dialog has left composition.
                FontUploadServer(
                    it, FontStore.MAX_BYTES,
                    english = UiLanguage.normalize(model.settings.uiLanguage) == UiLanguage.ENGLISH,
                    dark = model.settings.darkTheme,
                    color = model.settings.appearanceColor,
                    corner = model.settings.appearanceCorner,
                    receive = { input, name ->
                        val (id, label) = FontStore.import(context, input, name)
                        model.viewModelScope.launch(Dispatchers.Main) { applyImportedFont(model, fontTarget, id, label) }
                    },
                    onExpired = { model.viewModelScope.launch(Dispatchers.Main) { onClose() } },
                )
            }.getOrNull()
        }
    }
    // The server is closed when the dialog leaves composition or when a new server replaces it.
    DisposableEffect(server) { onDispose { server?.close() } }
    SurfaceDialog(onClose, panelWidth = 560.dp, panelTag = "font:upload") {
        SunnyText("局域网上传字体", color = SunnyColors.text, fontSize = 21.sp)
        if (server == null) {
            SunnyText("没有找到局域网地址，请先把设备连接到局域网。", color = SunnyColors.secondary, fontSize = 14.sp)
        } else {
            SunnyText("在同一局域网的手机或电脑浏览器中打开：", color = SunnyColors.secondary, fontSize = 14.sp)
            // The URL is shown exactly as the server gives it, without localization, and tests
            // read it by tag.
            SunnyText(server.url, Modifier.testTag("font:upload-url"), color = SunnyColors.accent, fontSize = 16.sp, localize = false)
            SunnyText("上传完成后字体会加入字体列表；页面 10 分钟后关闭。", color = SunnyColors.secondary, fontSize = 12.sp)
        }
        // The close action is shown whether or not a server is running.
        Action("关闭", "font:upload-close", dialog = true, onClick = onClose)
    }
}
