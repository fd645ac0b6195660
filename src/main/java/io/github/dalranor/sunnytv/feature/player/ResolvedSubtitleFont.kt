package io.github.dalranor.sunnytv.feature.player

import android.graphics.Typeface

/** 按当前设置解析字幕字体。 */
internal suspend fun PlayerActivity.resolvedSubtitleFont(): Typeface? = subtitleTypeface(this, settings)
