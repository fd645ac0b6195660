package io.github.dalranor.sunnytv.feature.ui

import android.content.Context
import android.database.ContentObserver
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import io.github.dalranor.sunnytv.core.color.MonetColors
import com.materialkolor.dynamiccolor.ColorSpec
import io.github.dalranor.sunnytv.core.model.MonetPolicy
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The Android system wallpaper-derived accent colour, read at runtime and provided to the UI.
 */
val LocalSystemMonet: ProvidableCompositionLocal<SystemMonet> = staticCompositionLocalOf { SystemMonet() }

/** Secure setting key holding the theme-customization overlay JSON. */
private const val OVERLAY_SETTING = "theme_customization_overlay_packages"

/**
 * Read the system accent from the current theme-customization overlay JSON
 * (`system_palette` + `theme_style`), cooked by MonetColors. If that is unavailable,
 * fall back to the system accent1 tone resources.
 *
 * available=false means "no Monet source"; the caller falls back to the static theme colours.
 */
fun readSystemMonet(
    context: Context,
    dark: Boolean,
    sdk: Int = Build.VERSION.SDK_INT
): SystemMonet {
    if (sdk < Build.VERSION_CODES.S) return SystemMonet() // monet is API 31+
    // The sdk parameter can be overridden, so this also checks the real device, whose accent1
    // colour resources exist only from API 31.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        return SystemMonet()
    }
    // API 33+: read the overlay JSON.
    val json = if (sdk >= Build.VERSION_CODES.TIRAMISU) {
        // A failed or blank read leaves json null, which selects the single-tone resource fallback
        // below.
        runCatching { Settings.Secure.getString(context.contentResolver, OVERLAY_SETTING) }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
    } else null
    if (json != null) {
        // Any parse or colour error is swallowed here and falls through to the resource fallback;
        // success returns from the function directly.
        runCatching {
            val obj = JSONObject(json)
            val source = obj.optString("android.theme.customization.system_palette", "")
                .let {
                    if (it.isBlank()) context.getColor(android.R.color.system_accent1_500)
                    else Color.parseColor(if (it.startsWith("#")) it else "#$it")
                }
                .toLong()
            val template = MonetPolicy.style(
                obj.optString("android.theme.customization.theme_style", "TONAL_SPOT")
                    .lowercase(Locale.ROOT)
            )
            // Devices on Android 16 and newer use the 2025 colour spec; older ones use the 2021
            // spec.
            val spec = if (sdk >= 36)
                ColorSpec.SpecVersion.SPEC_2025
            else
                ColorSpec.SpecVersion.SPEC_2021
            val accent = MonetColors.scheme(source, dark, template, spec).primary
            // Masks the sign-extended Int to unsigned ARGB, so 0xFF000000 becomes 4278190080
            // rather than a negative Long.
            return SystemMonet(accent.toLong() and 0xFFFFFFFFL, available = true)
        }
    }
    // No usable overlay JSON: use a single accent1 resource tone.
    return runCatching {
        val accentRes = if (dark) android.R.color.system_accent1_200
                        else android.R.color.system_accent1_600
        val accent = context.getColor(accentRes).toLong() and 0xFFFFFFFFL
        SystemMonet(accent, available = true)
    }.getOrDefault(SystemMonet())
}

/**
 * Observe the system wallpaper/theme accent reactively. Re-reads it when the overlay
 * setting changes, the activity resumes or the configuration changes.
 */
@Composable
fun rememberSystemMonet(enabled: Boolean, dark: Boolean): SystemMonet {
    if (!enabled) return SystemMonet()
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val activity = LocalActivity.current
    // Without a lifecycle owner, resume does not trigger a re-read.
    val lifecycleOwner = activity as? LifecycleOwner
    // This counter is only a produceState key; bumping it forces a fresh read.
    val refresh = remember { mutableIntStateOf(0) }

    DisposableEffect(context, lifecycleOwner) {
        var observerRegistered = false
        val lifecycleObserver = object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                refresh.intValue++
            }
        }
        lifecycleOwner?.lifecycle?.addObserver(lifecycleObserver)

        val contentObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                refresh.intValue++
            }
        }

        // Registration may throw, and the flag ensures unregister runs only after a successful
        // register.
        runCatching {
            context.contentResolver.registerContentObserver(
                Settings.Secure.getUriFor(OVERLAY_SETTING), false, contentObserver
            )
            observerRegistered = true
        }

        onDispose {
            lifecycleOwner?.lifecycle?.removeObserver(lifecycleObserver)
            if (observerRegistered) {
                context.contentResolver.unregisterContentObserver(contentObserver)
            }
        }
    }

    // Until the first read finishes, the value is unavailable, so the static theme colours show
    // first.
    val monet = produceState(
        initialValue = SystemMonet(),
        context,
        configuration,
        dark,
        refresh.intValue
    ) {
        // Reading settings and building the scheme happen off the main thread.
        value = withContext(Dispatchers.Default) {
            readSystemMonet(context, dark)
        }
    }
    return monet.value
}
