/*
 * Samples frames passing through a Media3 effect chain into small RGB images without stalling the
 * GPU. Each input frame is drawn downscaled into an offscreen texture and read into one of two
 * pixel pack buffers, with a fence marking when the read is done. The frame itself is passed on
 * unchanged. Later calls check the fences without waiting and deliver finished buffers through
 * sampled. acquire decides whether a frame is sampled, and cancelled reports samples that were
 * skipped or discarded. A GL error or a slow submission marks the program broken, which stops
 * sampling but keeps frames flowing.
 */
package io.github.dalranor.sunnytv.feature.player

import android.content.Context
import android.opengl.GLES20
import android.opengl.GLES30
import android.os.SystemClock
import androidx.media3.common.GlObjectsProvider
import androidx.media3.common.GlTextureInfo
import androidx.media3.common.util.GlProgram
import androidx.media3.common.util.GlUtil
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram
import androidx.media3.effect.PassthroughShaderProgram
import java.nio.ByteBuffer

/**
 * WIDTH and HEIGHT fix the sample size, so each pack buffer holds WIDTH*HEIGHT*4 = 9216 RGBA
 * bytes.
 */
@UnstableApi
internal class GpuFrameTap(private val acquire: () -> Boolean, private val sampled: (IntArray, Int, Int, Long) -> Unit, private val failed: () -> Unit, private val cancelled: () -> Unit = {}) : GlEffect{companion object{const val WIDTH=64;const val HEIGHT=36}
 override fun toGlShaderProgram(context: android.content.Context,useHdr: Boolean): GlShaderProgram=TapProgram(useHdr)
 // The per-slot arrays are indexed alike for up to two reads in flight, and a fence value of 0
 // marks a free slot.
 private inner class TapProgram(useHdr: Boolean): PassthroughShaderProgram(){private val packs=IntArray(2);private val fences=LongArray(2){0};private val sourceWidths=IntArray(2);private val sourceHeights=IntArray(2);private val submissionCosts=LongArray(2);private val framebuffer=IntArray(1);private val viewport=IntArray(4);private var warmed=false;private var texture=0;private var fbo=0;private var shader:GlProgram?=null;private var broken=false
  init{try{check(GlUtil.getContextMajorVersion()>=3){"Asynchronous sampling requires GLES3"};GLES30.glGenBuffers(packs.size,packs,0);packs.forEach{GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER,it);GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER,WIDTH*HEIGHT*4,null,GLES30.GL_STREAM_READ)};GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER,0);texture=GlUtil.createTexture(WIDTH,HEIGHT,false);fbo=GlUtil.createFboForTexture(texture)
   // The fragment shader clamps negative values, compresses HDR input with c/(1+c) and then
   // gamma-encodes it, so an HDR value of 3.0 becomes 0.75 and then about 0.877.
   shader=GlProgram("attribute vec4 aPosition; varying vec2 vTex; void main(){ gl_Position=aPosition; vTex=aPosition.xy*0.5+0.5; }","precision highp float; uniform sampler2D uTexture; varying vec2 vTex; void main(){ vec3 c=max(texture2D(uTexture,vTex).rgb,vec3(0.0)); ${if(useHdr) "c=c/(vec3(1.0)+c); " else ""}gl_FragColor=vec4(pow(clamp(c,0.0,1.0),vec3(0.454545)),1.0); }");shader!!.setBufferAttribute("aPosition",GlUtil.getNormalizedCoordinateBounds(),4)
  }catch(_: Exception){broken=true;failed()}}
  // Polling first frees the slots whose reads have finished; if both are still pending, the frame
  // is passed through without a sample.
  override fun queueInputFrame(inputGlObjectsProvider: GlObjectsProvider,inputTexture: GlTextureInfo,presentationTimeUs: Long){poll();if(!broken&&acquire()){val slot=fences.indexOf(0L);if(slot<0){cancelled();super.queueInputFrame(inputGlObjectsProvider,inputTexture,presentationTimeUs);return}
   // The caller's framebuffer and viewport are saved here and restored in the finally block.
   val started=SystemClock.elapsedRealtime();GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING,framebuffer,0);GLES20.glGetIntegerv(GLES20.GL_VIEWPORT,viewport,0)
   // While a pack buffer is bound, glReadPixels writes into it at offset 0 instead of returning
   // data, so the call need not wait for the GPU. A submission that takes 40 ms or more fails
   // sampling, except on the first frame.
   try{GlUtil.focusFramebufferUsingCurrentContext(fbo,WIDTH,HEIGHT);shader!!.use();shader!!.setSamplerTexIdUniform("uTexture",inputTexture.texId,0);shader!!.bindAttributesAndUniforms();GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP,0,4);GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER,packs[slot]);GLES30.glReadPixels(0,0,WIDTH,HEIGHT,GLES20.GL_RGBA,GLES20.GL_UNSIGNED_BYTE,0);fences[slot]=GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE,0);check(fences[slot]!=0L);sourceWidths[slot]=inputTexture.width;sourceHeights[slot]=inputTexture.height;submissionCosts[slot]=SystemClock.elapsedRealtime()-started;GlUtil.checkGlError();if(warmed&&submissionCosts[slot]>=40){broken=true;failed()};warmed=true
   }catch(_:Exception){broken=true;failed()}finally{GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER,0);GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,framebuffer[0]);GLES20.glViewport(viewport[0],viewport[1],viewport[2],viewport[3])}}
   super.queueInputFrame(inputGlObjectsProvider,inputTexture,presentationTimeUs)}
  // A zero timeout makes glClientWaitSync only test the fence. Rows are flipped because GL row 0
  // is the bottom, so output row 0 reads source row 35. Alpha is dropped, which gives 0xRRGGBB
  // ints.
  private fun poll(){if(broken)return;try{fences.forEachIndexed{index,fence->if(fence==0L)return@forEachIndexed;when(GLES30.glClientWaitSync(fence,0,0)){GLES30.GL_ALREADY_SIGNALED,GLES30.GL_CONDITION_SATISFIED->{val started=SystemClock.elapsedRealtime();GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER,packs[index]);val buffer=GLES30.glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER,0,WIDTH*HEIGHT*4,GLES30.GL_MAP_READ_BIT)as? ByteBuffer ?: error("Completed pixel buffer unavailable");val pixels=IntArray(WIDTH*HEIGHT);for(y in 0 until HEIGHT)for(x in 0 until WIDTH){val p=((HEIGHT-1-y)*WIDTH+x)*4;pixels[y*WIDTH+x]=((buffer.get(p).toInt() and 255) shl 16)or((buffer.get(p+1).toInt() and 255) shl 8)or(buffer.get(p+2).toInt() and 255)};check(GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER));GLES30.glDeleteSync(fences[index]);fences[index]=0L;sampled(pixels,sourceWidths[index],sourceHeights[index],submissionCosts[index]+SystemClock.elapsedRealtime()-started)};GLES30.GL_TIMEOUT_EXPIRED->{}
     else->error("Check failed.")}}}catch(_:Exception){broken=true;failed()}finally{GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER,0)}}
  // Polling here lets samples arrive even when no new input frame follows.
  override fun releaseOutputFrame(outputTexture: GlTextureInfo){poll();super.releaseOutputFrame(outputTexture)}
  override fun flush(){clearPending();super.flush()}
  // Pending reads are dropped without being read, and cancelled fires once no matter how many were
  // discarded.
  private fun clearPending(){var discarded=false;fences.forEachIndexed{index,fence->if(fence==0L)return@forEachIndexed;GLES30.glDeleteSync(fence);fences[index]=0L;discarded=true};if(discarded)cancelled()}
  override fun release(){clearPending();GLES30.glDeleteBuffers(packs.size,packs,0);super.release();try{shader?.delete()}finally{try{if(fbo!=0)GlUtil.deleteFbo(fbo)}finally{if(texture!=0)GlUtil.deleteTexture(texture)}}}}
}
