package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaLogic

/**
 * The passed modifier sizes the 16:9 tile, not the 240dp column. The focus key is prefixed
 * "library:" so it stays unique per item.
 */
@Composable
fun LibraryCard(item:MediaEntry,modifier:Modifier=Modifier,onLongClick:(()->Unit)?=null,onClick:()->Unit){Column(Modifier.width(240.dp)){FocusTile("library:${item.key}",modifier.fillMaxWidth().aspectRatio(16f/9f),focusable=true,onLongClick=onLongClick,onClick=onClick,payload=item){ArtworkView(item,MediaLogic.libraryArtwork(item),Modifier.fillMaxSize(),width=420,false)};SunnyText(item.title,Modifier.padding(top=8.dp),SunnyColors.text,15.sp,maxLines=1,marquee=false)}}

/**
 * Backgrounds with luminance under 0.3 count as dark and get a white-on-translucent-black badge.
 * "%.1f" follows the default locale, so 8 shows as "★ 8.0" or "★ 8,0".
 */
@Composable
fun PosterRatingBadge(rating:Double,modifier:Modifier=Modifier){val dark=SunnyColors.background.luminance()<0.3f;SunnyText("★ ${"%.1f".format(rating)}",modifier.testTag("poster:rating").clip(sunnyShape(6.dp)).background((if(dark)Color.Black else Color.White).copy(alpha=if(dark)0.65f else 0.82f)).padding(horizontal=6.dp,vertical=3.dp),if(dark)Color.White else Color.Black,10.sp)}
