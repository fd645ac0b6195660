/*
 * Holds at most one next-episode preload, keyed by a random UUID ticket, and every method
 * synchronizes on the object. handoff closes a value that does not match, and also closes any
 * value held before it. forget drops the held value without closing it.
 */
package io.github.dalranor.sunnytv.feature.player

import androidx.media3.common.util.UnstableApi
import io.github.dalranor.sunnytv.core.model.PlaybackRequest
import java.util.UUID

@UnstableApi
internal object NextEpisodeMediaPreloads{const val EXTRA_TICKET="sunnytv.next-media-ticket";private var pending:Pair<String,NextEpisodeMediaPreload>?=null
 @Synchronized
 fun handoff(value: NextEpisodeMediaPreload,request: PlaybackRequest,policy: NextEpisodeMediaPreload.Policy):String?{if(!value.matches(request,policy)){value.close();return null};pending?.second?.close();return UUID.randomUUID().toString().also{pending=it to value}}
 @Synchronized
 fun forget(value: NextEpisodeMediaPreload){if(pending?.second===value){pending=null}}
 @Synchronized
 fun discard(ticket: String?){if(ticket!=null&&pending?.first==ticket){pending?.second.also{pending=null}?.close()}}
 /**
  * A wrong ticket leaves the held value in place, while the right ticket always empties the slot
  * and closes a value that fails its checks.
  */
 @Synchronized
 fun claim(ticket: String?,request: PlaybackRequest,policy: NextEpisodeMediaPreload.Policy):NextEpisodeMediaPreload?{val held=pending?:return null;if(held.first!=ticket)return null;pending=null
  return held.second.takeIf{it.matches(request,policy)&&it.claimOwnership()}.also{if(it==null)held.second.close()}}}
