/*
 * Full-screen editor for one picked video that lets the user pick a time range on a thumbnail
 * strip, place text and emoji stickers over the picture, and export the result into the media
 * record. Setup starts in init with prepare(), which reads the duration, display size, rotation
 * and codec on the io thread. It then posts onDuration to the main thread to set the range,
 * restore earlier stickers and create the player, while the io thread goes on to extract
 * thumbnails. The loop runnable and the TrimBar share startMs, endMs, durationMs, dragging and
 * playhead. confirm() either clears the edit or exports on the io thread, then fills in media and
 * calls close() and onDone(true). The released flag stops the loop, thumbnail delivery and
 * playback restarts after release() or close().
 */
package uts.sdk.modules.quanovoPicker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.media.MediaMetadataRetriever
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.VideoView
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

// 视频编辑页：裁剪 + 贴纸。
//
// 版式：顶栏(取消/文字+贴纸/完成) + 视频区 + 区间信息 + 裁剪条 + 贴纸操作层。
// 导出：无贴纸且源为 AVC 时经 VideoTrimmer 裁剪，否则经 VideoOverlayEncoder 重新编码并叠加贴纸；
// 贴纸仅存矢量（叠加图由导出端再生），重新编辑时回显。
// 选取全片且无贴纸 = 恢复原视频（清 editedPath，矢量也清空）。

class VideoTrimView(private val host: PickerOverlay, private val media: PMedia, private val onDone: (Boolean) -> Unit): FrameLayout(host.context) {
	
	private val ctx: Context = host.context
	private val videoBox = FrameLayout(ctx)
	private val bar = TrimBar()
	private val info = makeText(ctx, "", 14f, Color.WHITE, false)
	private val doneBtn = makeText(ctx, "完成", 14f, Color.WHITE, false)
	
	private var video: VideoView? = null
	private var dirty = false
	private var durationMs = 0L
	private var startMs = 0L
	private var endMs = 0L
	/**
	 * Snapshot of the range taken at the end of onDuration, so askCancel can tell whether the user
	 * moved a handle.
	 */
	private var initStart = 0L
	private var initEnd = 0L
	/**
	 * A value of 0 or less means no limit, because both over() and onDuration check limitMs > 0
	 * first.
	 */
	private val limitMs = host.opts.maxVideoSeconds * 1000L
	/**
	 * The array size sets how many thumbnails are extracted and drawn. Slots are filled only on
	 * the main thread and recycled in close()'s fade-out end action.
	 */
	private val frames = arrayOfNulls<Bitmap>(10)
	private var prepared = false
	private var closed = false
	private var released = false
	private var exporting = false
	/**
	 * True while a trim handle is held. The loop then skips its range check, and the playhead is
	 * not drawn.
	 */
	private var dragging = false
	
	/**
	 * Kept as one instance so close() can remove the exact reference that open() pushed onto
	 * host.backStack.
	 */
	private val backFn: () -> Unit = { askCancel() }
	
	private var dispW = 0
	private var dispH = 0
	private var videoRotation = 0
	private val stickers = ArrayList<Sticker>()
	/**
	 * The stage reports trash hit tests and trash visibility back to this view, opens the text
	 * panel for a tapped text sticker, and marks the edit dirty on changes.
	 */
	private val stage = StickerStage(
		host, stickers,
		{ rx, ry -> overTrash(rx, ry) },
		{ act, hit -> showTrash(act, hit) },
		{ s -> openText(s) },
		{ dirty = true }
	)
	private val trash = LinearLayout(ctx)
	private val trashText = makeText(ctx, "拖到此处删除", 12f, Color.WHITE, false)
	
	// 源视频是否为 AVC 编码（io 线程写入）
	@Volatile private var srcAvc = true
	
	init {
		setBackgroundColor(Color.BLACK)
		isClickable = true // 吞掉穿透点击
		
		// 视频区
		addView(videoBox, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
			// These margins match the sticker stage's margins, so sticker coordinates line up with
			// the video area.
			topMargin = host.statusH + dpi(ctx, 52f); bottomMargin = host.navH + dpi(ctx, 150f)
		})
		
		// -------- 顶栏：取消(左 文字) / 文字+贴纸按钮(中) / 完成(右) --------
		// 中央文字+贴纸按钮（纯图标）；左侧取消(文字) / 右侧完成(文字)。删除=拖贴纸入垃圾桶。
		val topBar = FrameLayout(ctx).apply { setPadding(0, host.statusH, 0, 0) }
		val cancelBtn = makeText(ctx, "取消", 16f, Color.WHITE, false)
		cancelBtn.setPadding(dpi(ctx, 16f), 0, dpi(ctx, 16f), 0)
		cancelBtn.setOnClickListener { host.guard { askCancel() } }
		topBar.addView(cancelBtn, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START))
		val actions = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
		val textIcon = PIcon(ctx, PIcon.TEXT).apply { iconSize = dpx(ctx, 24f); actions.addView(this, LinearLayout.LayoutParams(dpi(ctx, 52f), LinearLayout.LayoutParams.MATCH_PARENT)) }
		val stickerIcon = PIcon(ctx, PIcon.EMOJI).apply { iconSize = dpx(ctx, 24f); actions.addView(this, LinearLayout.LayoutParams(dpi(ctx, 52f), LinearLayout.LayoutParams.MATCH_PARENT)) }
		// Both buttons do nothing until onDuration has run, because that is where the stage gets
		// its content size.
		textIcon.setOnClickListener { host.guard { if (durationMs > 0L) openText(null) } }
		stickerIcon.setOnClickListener { host.guard { if (durationMs > 0L) { StickerEmojiPanel(host) { s -> stage.add(Sticker(s, Color.BLACK, false, true)) }.open(this) } } }
		topBar.addView(actions, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
		doneBtn.setPadding(dpi(ctx, 14f), 0, dpi(ctx, 14f), 0)
		doneBtn.setOnClickListener { host.guard { confirm() } }
		topBar.addView(doneBtn, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dpi(ctx, 32f), Gravity.END or Gravity.CENTER_VERTICAL).apply { rightMargin = dpi(ctx, 12f) })
		addView(topBar, LayoutParams(LayoutParams.MATCH_PARENT, host.statusH + dpi(ctx, 52f), Gravity.TOP))
		
		// 区间信息
		addView(info, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
			bottomMargin = host.navH + dpi(ctx, 112f)
		})
		
		// 裁剪条（给手柄留出两侧拖拽余量）
		addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, dpi(ctx, 60f), Gravity.BOTTOM).apply {
			bottomMargin = host.navH + dpi(ctx, 40f)
			leftMargin = dpi(ctx, 16f); rightMargin = dpi(ctx, 16f)
		})
		
		// 贴纸操作层
		addView(stage, indexOfChild(videoBox) + 1, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
			topMargin = host.statusH + dpi(ctx, 52f); bottomMargin = host.navH + dpi(ctx, 150f)
		})
		// 垃圾桶（拖动贴纸时呼出，置 FrameLayout 前景层）
		trash.orientation = LinearLayout.VERTICAL
		trash.gravity = Gravity.CENTER
		trash.background = roundBg(Color.argb(200, 0x28, 0x28, 0x28), dpx(ctx, 10f))
		PIcon(ctx, PIcon.TRASH).apply { iconSize = dpx(ctx, 24f); trash.addView(this, LinearLayout.LayoutParams(dpi(ctx, 28f), dpi(ctx, 28f))) }
		trash.addView(trashText, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
		trash.visibility = GONE
		addView(trash, LayoutParams(dpi(ctx, 168f), dpi(ctx, 72f), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = host.navH + dpi(ctx, 160f) })
		
		// durationMs is still 0 here, so the done button starts disabled.
		refreshInfo()
		prepare()
	}
	
	// -------- 垃圾桶（拖动消删）--------
	private fun showTrash(active: Boolean, hot: Boolean) {
		if (active) {
			// The fade-in runs only on the change from hidden to visible, so repeated calls during
			// a drag only update the colour and text.
			if (trash.visibility != VISIBLE) { trash.visibility = VISIBLE; trash.alpha = 0f; trash.animate().alpha(1f).setDuration(120).start() }
			trash.background = roundBg(if (hot) PK.RED else Color.argb(200, 0x28, 0x28, 0x28), dpx(ctx, 10f))
			trashText.text = if (hot) "松手即可删除" else "拖到此处删除"
		} else {
			trash.visibility = GONE
		}
	}
	/**
	 * Compares against screen coordinates, so the caller must pass raw screen positions. It always
	 * returns false while the trash is hidden.
	 */
	private fun overTrash(rx: Float, ry: Float): Boolean {
		if (trash.visibility != VISIBLE) return false
		val loc = IntArray(2); trash.getLocationOnScreen(loc)
		return rx >= loc[0] && rx <= loc[0] + trash.width && ry >= loc[1] && ry <= loc[1] + trash.height
	}
	
	// -------- 文字贴纸 --------
	// 新建（existing 为 null）或编辑已有文字贴纸。
	private fun openText(existing: Sticker?) {
		StickerTextPanel(host, existing,
			{ text, color, bg ->
				if (existing != null) { existing.text = text; existing.color = color; existing.bgMode = bg; dirty = true }
				else stage.add(Sticker(text, color, bg, false))
				stage.invalidate()
			},
			{
				// When a new sticker is discarded (existing is null), nothing is removed and only
				// a redraw happens.
				if (existing != null) { stickers.remove(existing); dirty = true }
				stage.invalidate()
			}
		).open(this)
	}
	
	private fun askCancel() {
		if (exporting) return
		// Closes without asking only when no sticker change was made and the range is unchanged,
		// or when the duration was never loaded.
		if (!dirty && (durationMs <= 0 || (startMs == initStart && endMs == initEnd))) close()
		else host.confirm("放弃本次编辑？", "放弃", "取消") { close() }
	}
	
	fun open() {
		host.backStack.add(backFn)
		alpha = 0f; animate().alpha(1f).setDuration(180).start()
	}
	
	fun pause() { try { video?.pause() } catch (ignored: Throwable) {} }
	
	// 同步释放：停止 loop 与播放器，避免悬挂回调。幂等
	fun release() {
		// Makes the method idempotent, so close() calling it after an earlier direct call does
		// nothing twice.
		if (released) return
		released = true
		host.main.removeCallbacks(loop)
		val v = video; video = null
		try { v?.stopPlayback() } catch (ignored: Throwable) {}
		// 帧位图由 close() 退场 endAction 回收
	}
	
	fun close() {
		if (closed) return
		closed = true
		host.backStack.remove(backFn)
		release()
		host.onTrimmerClosed()
		// Thumbnails are recycled only after the fade-out, because the TrimBar can still draw
		// during the animation. draw0 also skips recycled bitmaps.
		animate().alpha(0f).setDuration(160).withEndAction {
			try { (parent as? ViewGroup)?.removeView(this) } catch (ignored: Throwable) {}
			val n = frames.size
			for (i in 0 until n) { try { frames[i]?.recycle() } catch (ignored: Throwable) {}; frames[i] = null }
		}.start()
	}
	
	// -------- 装载 --------
	
	private fun prepare() {
		// 时长等元信息在 io 线程读取；就绪后回主线程初始化播放器，io 线程继续抽帧。
		try {
			// The surrounding catch only covers submitting the task. Work inside the task runs on
			// the io thread and handles its own failures per step.
			host.io.execute {
				val mmr = MediaMetadataRetriever()
				var d: Long; val ow: Int; val oh: Int
				try {
					mmr.setDataSource(ctx, media.uri)
					// The metadata duration is in milliseconds. A missing or non-numeric value
					// becomes 0, and the next check then falls back to media.duration.
					d = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
				} catch (ignored: Throwable) { d = 0L }
				finally { try { mmr.release() } catch (ignored: Throwable) {} }
				if (d <= 0L) d = media.duration
				// 显示尺寸/旋转与源编码信息
				val sz = VideoOverlayEncoder.displayInfo(ctx, media.uri)
				srcAvc = VideoOverlayEncoder.isAvc(ctx, media.uri)
				ow = sz[0]; oh = sz[1]
				val fd = d
				// dispW, dispH and videoRotation are set before onDuration, which reads them.
				host.main.post { host.guard {
					dispW = ow; dispH = oh; videoRotation = sz[2]
					onDuration(fd)
				} }
				// Thumbnails are extracted after the player setup is posted, so playback does not
				// wait for them.
				if (fd > 0L) loadFrames(fd)
			}
		} catch (e: Throwable) {
			host.toast("视频无法编辑"); close()
		}
	}
	
	private fun onDuration(d: Long) {
		if (released) return
		if (d <= 0) { host.toast("视频无法编辑"); close(); return }
		durationMs = d
		// 已有裁剪区间则回显（重新编辑）；否则默认取 min(时长, 限长上限) 的前段。
		if (media.trimEnd > media.trimStart && media.trimEnd <= d && media.editedPath != null) {
			startMs = media.trimStart; endMs = media.trimEnd
		} else {
			startMs = 0L; endMs = if (limitMs > 0) min(d, limitMs) else d
		}
		initStart = startMs; initEnd = endMs
		// 显示尺寸：prepare 已赋；取失败时兜底用 media.width/height。
		if (dispW <= 0 || dispH <= 0) { dispW = max(1, media.width); dispH = max(1, media.height) }
		stage.contentW = dispW; stage.contentH = dispH
		// 视频回显矢量贴纸（仅重新编辑时；deep copy 防与主列表同引用）。
		media.videoStickers?.let { vs -> if (media.editedPath != null) for (s in vs) stickers.add(s.copy()) }
		stage.invalidate()
		refreshInfo(); bar.invalidate()
		// 主线程初始化 VideoView
		val v = VideoView(ctx).also { video = it }
		videoBox.addView(v, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
		v.setVideoURI(media.uri)
		v.setOnPreparedListener { mp -> host.guard {
			prepared = true
			try { mp.isLooping = false } catch (ignored: Throwable) {}
			v.seekTo(startMs.toInt())
			v.start()
			// Removes any pending loop run before posting, so only one 50 ms chain runs.
			host.main.removeCallbacks(loop); host.main.post(loop)
		} }
		// Restarts from startMs when the clip reaches its natural end, which happens when endMs
		// equals the duration.
		v.setOnCompletionListener { host.guard { if (!released) { v.seekTo(startMs.toInt()); v.start() } } }
		// Returning true tells the player the error has been handled.
		v.setOnErrorListener { _, _, _ -> host.guard { host.toast("视频无法播放") }; true }
	}
	
	// 播放器 ~50ms 节拍：播放中越出区间则回 start（未拖动时）+ 推进裁剪条 playhead。release 后自停；VideoView 异常静默跳过一次。
	private val loop = object : Runnable {
		override fun run() {
			if (released) return
			val v = video
			if (v != null && prepared && !dragging) {
				try {
					val pos = v.currentPosition.toLong()
					// Allows 400 ms below startMs, so a seek that lands slightly early is not
					// sought again. With startMs = 5000, a position of 4700 is kept and 4500 jumps
					// back.
					if (v.isPlaying && (pos >= endMs || pos < startMs - 400)) v.seekTo(startMs.toInt())
					bar.playhead = pos; bar.invalidate()
				} catch (ignored: Throwable) {}
			}
			// Reposts itself every 50 ms. The released check at the top is the only thing that
			// ends the chain.
			host.main.postDelayed(this, 50)
		}
	}
	
	// 抽 10 帧缩略图（io 线程）；按 64dp 取帧。
	private fun loadFrames(d: Long) {
		val mmr = MediaMetadataRetriever()
		try {
			mmr.setDataSource(ctx, media.uri)
			val n = frames.size
			val s = dpi(ctx, 64f)
			for (i in 0 until n) {
				if (released) break
				// t is in microseconds. With d = 10000 ms and n = 10, i = 0 gives 500000 µs (0.5
				// s) and i = 9 gives 9500000 µs (9.5 s).
				val t = d * 1000L * (i * 2L + 1) / (n * 2L)   // (2i+1)/2n：取各段中点
				var raw: Bitmap? = null
				try {
					raw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
						// getScaledFrameAtTime exists from API 27 onward. Older devices take the
						// full-size frame, which is then passed to scaleDown.
						mmr.getScaledFrameAtTime(t, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, s, s)
					else mmr.getFrameAtTime(t, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
					// 缩小帧位图
					if (raw != null) raw = Img.scaleDown(raw, s * 2)
				} catch (ignored: Throwable) {}
				val bm = raw
				// If the view was released while the frame was being extracted, the bitmap is
				// recycled instead of stored.
				host.main.post { if (!released) { frames[i] = bm; bar.invalidate() } else try { bm?.recycle() } catch (ignored: Throwable) {} }
			}
		} catch (ignored: Throwable) {}
		finally { try { mmr.release() } catch (ignored: Throwable) {} }
	}
	
	// -------- 裁剪条 --------
	
	private fun over(): Boolean = limitMs > 0 && (endMs - startMs) > limitMs + 300   // 300ms 容差
	
	private fun refreshInfo() {
		val len = max(0L, endMs - startMs)
		info.text = if (over()) "已选取 ${fmtDuration(len)}，最长 ${host.limitLabel()}" else "已选取 ${fmtDuration(len)}"
		info.setTextColor(if (over()) PK.RED else Color.WHITE)
		// Done is enabled only after the duration is known and the range is within the limit.
		val ok = durationMs > 0 && !over()
		doneBtn.isEnabled = ok
		doneBtn.background = roundBg(if (ok) PK.GREEN else PK.DISABLED, dpx(ctx, 4f))
		doneBtn.setTextColor(if (ok) Color.WHITE else PK.TEXT2)
	}
	
	private fun confirm() {
		if (durationMs <= 0 || over() || exporting) return
		// Counts as the whole clip within 100 ms at each end. For a 30000 ms clip, a range of
		// 80..29950 is whole.
		val whole = startMs <= 100 && endMs >= durationMs - 100
		// 全片且无贴纸：清除编辑结果，恢复原视频；有贴纸不得短路（叠加图仍要导出）。
		if (whole && stickers.isEmpty()) {
			val old = media.editedPath; val wasEdited = old != null
			if (old != null) try { java.io.File(old).delete() } catch (ignored: Throwable) {}
			media.editedPath = null; media.trimStart = 0L; media.trimEnd = 0L; media.videoStickers = null
			// editVersion is bumped only when there was an earlier edit to undo.
			if (wasEdited) media.editVersion++
			close(); onDone(true); return
		}
		pause()
		// A whole-clip range is snapped to exactly 0..durationMs for export.
		val s = if (whole) 0L else startMs
		val e = if (whole) durationMs else endMs
		// 有贴纸或源非 AVC 时需重新编码
		val needOverlay = !stickers.isEmpty() || !srcAvc
		// 矢量贴纸快照（deep copy）：导出全程只认快照，编辑页改矢量不影响在途导出。
		val stSnap = ArrayList<Sticker>(); for (s2 in stickers) stSnap.add(s2.copy())
		// Only the overlay path gets a cancel action on the HUD, so a plain trim cannot be
		// cancelled.
		val cancelled = AtomicBoolean(false)
		exporting = true
		if (needOverlay) host.showHud("正在导出 0%") { cancelled.set(true) }
		else host.showHud("正在导出 0%")
		// Read on the main thread and captured, so the io task does not read view fields.
		val ow = dispW.toFloat(); val oh = dispH.toFloat(); val rot = videoRotation
		try {
			host.io.execute {
				// 全程 try 兜底：异常视为失败，避免 HUD 永不收起。
				var out: java.io.File? = null
				var ok = false; var stop = false
				try {
					out = java.io.File(host.outDir(), "TRIM_" + System.currentTimeMillis() + ".mp4")
					try {
						// Range bounds are passed in microseconds. Progress p runs from 0 to 1 and
						// is shown rounded, so p = 0.427 shows 43%.
						ok = if (!needOverlay) VideoTrimmer.trim(ctx, media.uri, out, s * 1000L, e * 1000L) { p -> host.main.post { host.updateHud("正在导出 " + Math.round(p * 100f) + "%") } }
						else VideoOverlayEncoder.export(ctx, media.uri, out, s * 1000L, e * 1000L, rot, { w, h -> VideoOverlayEncoder.renderOverlay(stSnap, ow, oh, rot, w, h) }, { p -> host.main.post { host.updateHud("正在导出 " + Math.round(p * 100f) + "%") } }) { cancelled.get() }
					} catch (c: VideoOverlayEncoder.Cancelled) { stop = true
					} catch (ignored: Throwable) {}
				} catch (ignored: Throwable) {}
				val userCancelled = cancelled.get() || stop
				// 成功则在 io 线程读取输出元信息（宽/高/时长）
				val meta = if (ok && out != null) VideoTrimmer.meta(out.absolutePath) else longArrayOf(0L, 0L, 0L)
				val file = out
				host.main.post { host.guard {
					host.hideHud(); exporting = false
					// Success needs a non-empty output file and no cancellation by the user.
					if (!userCancelled && ok && file != null && file.exists() && file.length() > 0) {
						// 保存矢量贴纸快照，无贴纸则清空
						media.videoStickers = if (stSnap.isEmpty()) null else stSnap
						val prev = media.editedPath
						// The earlier edited file is deleted unless it has the same path as the
						// new output.
						if (prev != null && prev != file.absolutePath) try { java.io.File(prev).delete() } catch (ignored: Throwable) {}
						media.editedPath = file.absolutePath
						media.editedWidth = meta[0].toInt(); media.editedHeight = meta[1].toInt()
						// Falls back to the range length when the output's duration could not be
						// read.
						media.editedDuration = if (meta[2] > 0) meta[2] else (e - s)
						media.editedSize = file.length()
						media.trimStart = s; media.trimEnd = e
						media.editVersion++
						close(); onDone(true); return@guard
					}
					// 失败或取消：删除中间文件
					if (file != null) try { file.delete() } catch (ignored: Throwable) {}
					host.toast(if (userCancelled) "已取消导出" else "视频导出失败")
					// Restarts playback after a failure or cancel, because confirm paused it.
					if (!released) try { video?.start() } catch (ignored: Throwable) {}
				} }
			}
		} catch (t: Throwable) {
			// Reached only when submitting the export task fails, so the HUD and flag are reset
			// here.
			exporting = false
			host.hideHud()
			host.toast("视频导出失败")
		}
	}
	
	// -------- 裁剪条视图 --------
	
	inner class TrimBar: View(ctx) {
		private val p = Paint(Paint.ANTI_ALIAS_FLAG)
		private val src = Rect(); private val dst = RectF()
		private val handleW = dpx(ctx, 16f)
		/**
		 * The track is inset by one handle width on each side, because handles are drawn outside
		 * the selected range.
		 */
		private val trackL get() = handleW
		private val trackR get() = width - handleW
		var playhead = 0L
		private var which = 0  // 0 无 / 1 起手柄 / 2 止手柄
		
		/**
		 * Maps linearly onto the track. With width 300, handleW 40 and durationMs 10000, the track
		 * is 40..260 and 5000 ms maps to 150.
		 */
		private fun xOf(ms: Long): Float =
			if (durationMs <= 0) trackL
			else trackL + (trackR - trackL) * (ms.toFloat() / durationMs)
		
		/**
		 * The result is not clamped. touch() clamps it against the range rules.
		 */
		private fun msOf(x: Float): Long {
			val w = trackR - trackL
			if (w <= 0f || durationMs <= 0) return 0L
			return (((x - trackL) / w) * durationMs).toLong()
		}
		
		/**
		 * Drawing errors are swallowed, so a bad bitmap only leaves part of the strip blank.
		 */
		override fun onDraw(c: Canvas) { try { draw0(c) } catch (ignored: Throwable) {} }
		
		private fun draw0(c: Canvas) {
			val l = trackL; val r = trackR
			val top = dpx(ctx, 4f); val bot = height - dpx(ctx, 4f)
			// 底：缩略帧 / 占位
			p.reset(); p.isAntiAlias = true; p.isFilterBitmap = true
			p.color = PK.PLACEHOLDER
			c.drawRect(l, top, r, bot, p)
			val n = frames.size; val sw = (r - l) / n
			for (i in 0 until n) {
				val bm = frames[i] ?: continue
				if (bm.isRecycled) continue
				val left = l + i * sw
				dst.set(left, top, left + sw + 0.5f, bot)
				// 等比居中裁切（保宽高比）
				val dstA = dst.width() / max(1f, dst.height())
				// Center-crops to the slot's aspect ratio. For a 30x100 slot (ratio 0.3) and a
				// 128x72 frame, sbh 426 exceeds 72, so the crop becomes 21x72 taken from the
				// middle.
				var sbw = bm.width; var sbh = (sbw / dstA).toInt()
				if (sbh > bm.height) { sbh = bm.height; sbw = (sbh * dstA).toInt() }
				src.set((bm.width - sbw) / 2, (bm.height - sbh) / 2, (bm.width - sbw) / 2 + sbw, (bm.height - sbh) / 2 + sbh)
				c.drawBitmap(bm, src, dst, p)
			}
			if (durationMs <= 0) return
			val xs = xOf(startMs); val xe = xOf(endMs)
			// 区间外压暗
			p.color = Color.argb(170, 0, 0, 0)
			c.drawRect(l, top, xs, bot, p)
			c.drawRect(xe, top, r, bot, p)
			// 上下边框（超限红色）
			val ring = if (over()) PK.RED else Color.WHITE
			p.color = ring
			val th = dpx(ctx, 2.5f)
			c.drawRect(xs, top, xe, top + th, p)
			c.drawRect(xs, bot - th, xe, bot, p)
			// 起止手柄（圆角竖条 + 握把线）
			val rad = dpx(ctx, 3f)
			// The start handle sits left of xs and the end handle right of xe, so neither covers
			// the selected frames.
			dst.set(xs - handleW, top, xs, bot); c.drawRoundRect(dst, rad, rad, p)
			dst.set(xe, top, xe + handleW, bot); c.drawRoundRect(dst, rad, rad, p)
			p.color = Color.argb(200, 30, 30, 30); p.strokeWidth = dpx(ctx, 2f); p.strokeCap = Paint.Cap.ROUND
			val gh = dpx(ctx, 7f); val cy = (top + bot) / 2f
			c.drawLine(xs - handleW / 2f, cy - gh, xs - handleW / 2f, cy + gh, p)
			c.drawLine(xe + handleW / 2f, cy - gh, xe + handleW / 2f, cy + gh, p)
			// 播放头（仅未拖动且位于区间内）
			if (!dragging && startMs <= playhead && playhead <= endMs) {
				p.color = Color.WHITE; p.strokeWidth = dpx(ctx, 2f)
				val hx = xOf(playhead)
				c.drawLine(hx, top - dpx(ctx, 3f), hx, bot + dpx(ctx, 3f), p)
			}
		}
		
		/**
		 * Always returns true, so the bar receives the rest of a gesture even when no handle was
		 * hit.
		 */
		override fun onTouchEvent(e: MotionEvent): Boolean { try { touch(e) } catch (ignored: Throwable) {}; return true }
		
		private fun touch(e: MotionEvent) {
			if (durationMs <= 0) return
			// The range must stay at least 1 s long, or the whole clip when it is shorter than
			// that.
			val min = min(1000L, durationMs)
			when (e.actionMasked) {
				MotionEvent.ACTION_DOWN -> {
					// Hit targets are the handle centres with 28 dp tolerance. When both are in
					// reach, the closer one wins and ties go to the start handle.
					val xs = xOf(startMs) - handleW / 2f
					val xe = xOf(endMs) + handleW / 2f
					val tol = dpx(ctx, 28f)
					val ds = abs(e.x - xs); val de = abs(e.x - xe)
					which = when {
						ds <= tol && ds <= de -> 1
						de <= tol -> 2
						else -> 0
					}
					if (which != 0) {
						parent?.requestDisallowInterceptTouchEvent(true)
						// Stores the distance from finger to handle, so the handle does not jump
						// to the touch point.
						grabOffset = xOf(if (which == 1) startMs else endMs) - e.x
						dragging = true
						try { video?.pause() } catch (ignored: Throwable) {}
					}
				}
				MotionEvent.ACTION_MOVE -> {
					if (which == 0) return
					val ms = msOf(e.x + grabOffset)
					if (which == 1) {
						// Keeps the start between 0 and endMs minus the minimum length.
						startMs = max(0L, min(endMs - min, ms))
						try { video?.seekTo(startMs.toInt()) } catch (ignored: Throwable) {}
					} else {
						endMs = min(durationMs, max(startMs + min, ms))
						try { video?.seekTo(endMs.toInt()) } catch (ignored: Throwable) {}
					}
					refreshInfo(); invalidate()
				}
				MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
					if (which != 0) {
						which = 0; dragging = false
						// On release, playback restarts from startMs even if the end handle was
						// dragged.
						try { video?.seekTo(startMs.toInt()); video?.start() } catch (ignored: Throwable) {}
						invalidate()
					}
				}
			}
		}
		
		private var grabOffset = 0f
	}
}
