// Stand-in for the device's cameras, which aren't here: a back and a front camera registered with
// Robolectric's camera manager (install), the camera's capture of a still into a JPEG reader
// (DeviceCaptureSession) and the display compositor's SurfaceTexture for each TextureView
// (DeviceCompositor). JpegImageReader and DeviceRecorder are the rest of it. The shadows are listed
// in @Config(shadows = …) where the device is wanted (the host example, the camera test).
// There is no lens: a still is a plain grey frame, and the preview shows nothing.
package standin.camera

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.HardwareBuffer
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.TextureView
import android.view.View
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import org.robolectric.annotation.Filter
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowTextureView
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers

object DeviceCamera {
  /** Registers the back camera "0" and the front camera "1". */
  fun install(context: Context) {
    val manager = Shadow.extract<ShadowCameraManager>(context.getSystemService(CameraManager::class.java))
    manager.addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, 90, true, 1,
      Rect(0, 0, 4032, 3024), listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480)), Size(1600, 1200)))
    manager.addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, 270, false, 0,
      Rect(0, 0, 2592, 1944), listOf(Size(1280, 720), Size(640, 480)), Size(1280, 960)))
  }

  private fun characteristics(facing: Int, orientation: Int, flash: Boolean, afRegions: Int, sensor: Rect,
                              streams: List<Size>, jpeg: Size): CameraCharacteristics {
    val streamMap = StreamConfigurationMapBuilder.newBuilder()
    // Preview and recorder streams take the private format; a JPEG stream is a HAL blob.
    streams.forEach { streamMap.addOutputSize(ImageFormat.PRIVATE, it) }
    streamMap.addOutputSize(HardwareBuffer.BLOB, jpeg)
    val c = ShadowCameraCharacteristics.newCameraCharacteristics()
    val s = Shadow.extract<ShadowCameraCharacteristics>(c)
    s.set(CameraCharacteristics.LENS_FACING, facing)
    s.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation)
    s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
    s.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, afRegions)
    s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, sensor)
    s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streamMap.build())
    return c
  }

  /** A plain grey frame as the camera's JPEG, its EXIF orientation from the request's JPEG_ORIENTATION. */
  fun jpeg(width: Int, height: Int, rotation: Int): ByteArray {
    val frame = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    frame.createGraphics().run { color = Color(128, 128, 128); fillRect(0, 0, width, height); dispose() }
    val encoded = ByteArrayOutputStream().also { ImageIO.write(frame, "jpg", it) }.toByteArray()
    val orientation = when (rotation) { 90 -> 6; 180 -> 3; 270 -> 8; else -> 1 }
    // APP1 "Exif": a big-endian TIFF header and one IFD entry, Orientation (0x0112, SHORT).
    val exif = ByteBuffer.allocate(36).put(0xFF.toByte()).put(0xE1.toByte()).putShort(34)
      .put("Exif\u0000\u0000MM".toByteArray()).putShort(42).putInt(8)
      .putShort(1).putShort(0x0112).putShort(3).putInt(1).putShort(orientation.toShort()).putShort(0).putInt(0)
    // After the start-of-image marker.
    return encoded.copyOfRange(0, 2) + exif.array() + encoded.copyOfRange(2, encoded.size)
  }
}

/** The camera writes each capture's still into the JPEG readers among its targets. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class DeviceCaptureSession : ShadowCameraCaptureSessionImpl() {
  @Implementation
  override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
    val rotation = request.get(CaptureRequest.JPEG_ORIENTATION) ?: 0
    for (target in request.targets) {
      val input = target as? JpegImageReader.Input ?: continue
      Handler(Looper.getMainLooper()).post { input.queue(DeviceCamera.jpeg(input.width, input.height, rotation)) }
    }
    return super.capture(request, callback, handler)
  }
}

/**
 * The compositor gives an attached, laid-out TextureView its SurfaceTexture and tells the view's
 * listener, as a device does at the view's first hardware draw.
 */
@Implements(TextureView::class)
class DeviceCompositor : ShadowTextureView() {
  @RealObject private lateinit var view: TextureView

  @Filter(order = Filter.Order.AFTER)
  protected fun onAttachedToWindow() { view.post { surfaceTexture() } }

  @Filter(order = Filter.Order.AFTER)
  protected fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { view.post { surfaceTexture() } }

  /**
   * The view's frames go to the screen past the view hierarchy, so a software draw (a screenshot)
   * gets no layer of the view, which here would cover what is under it.
   */
  @Implementation
  override fun getLayerType(): Int = View.LAYER_TYPE_NONE

  private fun surfaceTexture() {
    if (view.isAvailable || !view.isAttachedToWindow || view.width <= 0 || view.height <= 0) return
    val texture = SurfaceTexture(false)
    texture.setDefaultBufferSize(view.width, view.height)
    ReflectionHelpers.setField(view, "mSurface", texture)
    view.surfaceTextureListener?.onSurfaceTextureAvailable(texture, view.width, view.height)
  }
}
