/*
 * On dispose, closes and clears the frame cropper and resets pictureArea to a fresh PictureArea.
 */
package io.github.dalranor.sunnytv.feature.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal fun PlayerActivity.playerContentOnDispose(scope: DisposableEffectScope): DisposableEffectResult = scope.onDispose { frameCropper?.close(); frameCropper = null; pictureArea = PictureArea() }
