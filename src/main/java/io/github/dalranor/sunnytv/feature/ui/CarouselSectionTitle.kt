/*
 * Lazy-list item showing the carousel content section heading through SectionTitle.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val CarouselSectionTitle: @Composable LazyItemScope.() -> Unit = { SectionTitle("轮播内容") }
