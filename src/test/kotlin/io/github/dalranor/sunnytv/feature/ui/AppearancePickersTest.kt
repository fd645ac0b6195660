/*
 * Lays out the appearance settings items in one LazyColumn, using the order and conditions of the
 * settings sections. The test changes each setting through its tagged control and checks both the
 * screen and AppModel.settings. show() rebuilds the list from model.settings on every composition,
 * so the Monet items exist only while Monet is on, and a material that AppearancePolicy blocks
 * gets no card. node() scrolls the list to a tag before acting on it, because items outside the
 * viewport have no semantics node. The test ends by waiting until the stored settings equal the
 * model's.
 */
package io.github.dalranor.sunnytv.feature.ui

import android.os.Build
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import io.github.dalranor.sunnytv.SunnyApp
import io.github.dalranor.sunnytv.core.model.AppearanceColors
import io.github.dalranor.sunnytv.core.model.AppearancePolicy
import io.github.dalranor.sunnytv.feature.AppModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The appearance items as the "颜色和质感", "UI", "首页" and "图标主题" sections lay them out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television")
class AppearancePickersTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<SunnyApp>()

    private fun show(model: AppModel) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            CompositionLocalProvider(LocalAppModel provides model, LocalTouchFirst provides true) {
                SunnyTheme(model.settings) {
                    val settings = model.settings
                    val chooser = remember { mutableStateOf<String?>(null) }
                    val customColor = remember { mutableStateOf(false) }
                    val hardware = LocalView.current.isHardwareAccelerated
                    // blockedReason returns null when the material may be used. Otherwise it
                    // returns a reason, decided from the high-cost setting, lean mode, the SDK
                    // level and whether the view draws with hardware.
                    fun blocked(id: String) = AppearancePolicy.blockedReason(id, settings.highPerformanceThemes, model.app.lean(settings), Build.VERSION.SDK_INT, hardware)
                    // Only unblocked materials get cards, so flipping the high-cost toggle changes
                    // which cards exist.
                    val materials = AppearancePolicy.catalog.filter { blocked(it.id) == null }
                    // One FocusRequester per card. The list is rebuilt only when the number of
                    // usable materials changes.
                    val focus = remember(materials.size) { List(materials.size) { FocusRequester() } }
                    LazyColumn(Modifier.testTag("list")) {
                        item { AppearanceModeItem(model) }
                        item { ThemeColorPickerItem(AppearanceColors.all, AppearancePolicy.color(settings.appearanceColor, custom = settings.customThemeColor), model, customColor) }
                        item { MonetEnabledToggleItem(model)(this) }
                        // The source and style items exist only while Monet is enabled, so the
                        // test turns Monet on before clicking them.
                        if (settings.monetEnabled) {
                            item { MonetSourceChoiceItem(model, chooser)(this) }
                            item { MonetStyleChoiceItem(model, chooser)(this) }
                        }
                        item { SettingsHighPerfToggleItem(model)(this) }
                        // The hint item appears only while the chosen material itself is blocked,
                        // as with neon once high-cost themes are turned off.
                        blocked(settings.appearanceMaterial)?.let { reason -> item { SettingsBlockedHintItem(model, reason)(this) } }
                        item { AppearanceInfoItem(model, blocked(settings.appearanceMaterial), hardware) }
                        // Puts two materials per row. Each row gets its index and the shared focus
                        // list.
                        materials.chunked(2).forEachIndexed { index, row -> item { MaterialPickerRow(row, index, model, focus) } }
                        item { with(GlassOpacityItem) { invoke() } }
                        item { SettingsBackgroundMaskItem(BackgroundMaskParameter.OVERALL)(this) }
                        item { with(IconThemeItem(model, false)) { item() } }
                    }
                    // Shares the chooser state with the source and style items. Setting it from
                    // those items opens their dialog, which sits outside the list.
                    MonetChooser(model, chooser)
                }
            }
        }
        rule.waitForIdle()
    }

    private fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue(System.currentTimeMillis() < deadline)
            // idle() runs only tasks already due; it does not move the clock, unlike the other
            // tests' waits.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Scrolling the list to the tag brings that item into composition. The node is then looked up
     * by tag on its own.
     */
    private fun node(tag: String) = rule.onNodeWithTag("list").performScrollToNode(hasTestTag(tag)).let { rule.onNodeWithTag(tag) }

    private fun click(tag: String) {
        // Dialog and colour-editor nodes are not list items, so scrolling the list to them would
        // fail. They are found directly.
        val target = if (tag.startsWith("dialog:") || tag.startsWith("color:")) rule.onNodeWithTag(tag) else node(tag)
        target.performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    /** Chooses a material by its card, which is tagged with the material's id. */
    private fun pick(material: String) = click("material:$material")

    /**
     * Fails when no list item contains the text, because the scroll finds nothing to scroll to.
     */
    private fun shows(text: String) = rule.onNodeWithTag("list").performScrollToNode(hasText(text, substring = true))

    private fun state(tag: String) = node(tag).fetchSemanticsNode().config[SemanticsProperties.StateDescription]

    @Test
    fun eachAppearanceChangeShowsAndIsSaved() {
        val model = AppModel(app)
        // Waits for the model's restore to finish before any setting is saved on top of it.
        await { model.restoreSources }
        model.saveSettings(model.settings.copy(performanceMode = "high"))
        show(model)

        // Accent tags are indices into AppearanceColors.all, so the index of the rose entry
        // selects rose.
        click("accent:${AppearanceColors.all.indexOfFirst { it.id == "rose" }}")
        shows("当前：玫瑰")
        // The index one past the last colour, AppearanceColors.all.size, is the custom tile, which
        // opens the hex editor.
        click("accent:${AppearanceColors.all.size}")
        rule.onNodeWithTag("color:hex").performTextReplacement("#12AB34")
        click("dialog:color:apply")
        // The hex #12AB34 is stored with full alpha as 0xFF12AB34, and the colour id becomes
        // custom.
        assertEquals("custom" to 0xFF12AB34, model.settings.appearanceColor to model.settings.customThemeColor)
        shows("当前：自定义")

        click("toggle:深色模式")
        assertEquals(false to "关闭", model.settings.darkTheme to state("toggle:深色模式"))

        // Turning Monet on adds the source and style items that the next four clicks need.
        click("toggle:Monet 动态取色")
        click("setting:取色来源")
        click("dialog:取色来源:palette")
        click("setting:色彩倾向")
        click("dialog:色彩倾向:vibrant")
        shows("当前主题色"); shows("鲜明 · Vibrant")
        assertEquals(Triple(true, "palette", "vibrant"), Triple(model.settings.monetEnabled, model.settings.monetSource, model.settings.monetStyle))

        pick("paper")
        shows("纸页档案")
        // Allowing high-cost themes gives the materials that need them their cards before frosted
        // and neon are picked.
        click("toggle:允许高开销主题")
        pick("frosted")
        // SetProgress at 0.6 sets the glass opacity to 0.6, which the item shows as 60%.
        node("glass:opacity-slider").performSemanticsAction(SemanticsActions.SetProgress) { it(0.6f) }
        shows("60%")
        pick("neon")
        // Turning the toggle off while neon is chosen blocks neon. The hint then names it and the
        // default material is used.
        click("toggle:允许高开销主题")
        shows("霓虹暗夜：需开启高开销主题，当前使用清晰默认。")

        node("background:slider:overall").performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
        rule.waitForIdle()
        shows("30%")
        click("icon-theme:outline")
        assertEquals("outline", model.settings.iconTheme)

        // The store saves asynchronously, so the check below waits until the stored copy equals
        // these settings exactly.
        val expected = model.settings
        assertEquals(listOf(0.6f, 0.3f), listOf(expected.glassOpacity, expected.backgroundMaskOpacity))
        await { app.store.settings() == expected }
    }
}
