// Stand-in for the device's camera, its JPEG buffers: an ImageReader whose surface takes the JPEG
// stills that DeviceCaptureSession writes into it, queues them and hands them out as Images with one
// plane holding the JPEG, as the platform's reader does with a camera's blob buffers. Robolectric's
// own reader takes only frames drawn with a canvas; under native graphics a JPEG reader refuses
// those (their format isn't the reader's), and it hands a frame it took out again on every acquire,
// so acquireLatestImage wouldn't return.
// Only what a JPEG reader's user calls: the surface, acquire, close.
package standin.camera

import android.media.Image
import android.media.ImageReader
import android.view.Surface
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.IdentityHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(ImageReader::class)
class JpegImageReader {
  @RealObject private lateinit var reader: ImageReader
  private val queued = ArrayDeque<ByteArray>()
  private val acquired = IdentityHashMap<Image, Unit>()
  private var input: Input? = null

  /** The reader's surface: the camera queues its JPEGs here. */
  inner class Input : Surface() {
    val width get() = reader.width
    val height get() = reader.height

    fun queue(jpeg: ByteArray) {
      queued += jpeg
      // What the platform does when a buffer arrives: tells the reader's listener on its handler.
      ReflectionHelpers.callStaticMethod<Unit>(ImageReader::class.java, "postEventFromNative",
        ReflectionHelpers.ClassParameter.from(Any::class.java, WeakReference(reader)))
    }
  }

  @Implementation
  protected fun nativeGetSurface(): Surface = input ?: Input().also { input = it }

  /** 0: an image, 1: none queued, 2: maxImages are out. */
  @Implementation
  protected fun nativeImageSetup(image: Image): Int {
    if (acquired.size >= reader.maxImages) return 2
    val jpeg = queued.removeFirstOrNull() ?: return 1
    acquired[image] = Unit
    val plane = image.javaClass.declaredClasses.first { it.simpleName == "SurfacePlane" }
    val planes = java.lang.reflect.Array.newInstance(plane, 1)
    val make = plane.getDeclaredConstructor(image.javaClass, Int::class.java, Int::class.java, ByteBuffer::class.java)
    java.lang.reflect.Array.set(planes, 0, make.apply { isAccessible = true }.newInstance(image, 0, 0, ByteBuffer.wrap(jpeg)))
    ReflectionHelpers.setField(image, "mPlanes", planes)
    return 0
  }

  @Implementation
  protected fun nativeReleaseImage(image: Image) { acquired.remove(image) }
}
