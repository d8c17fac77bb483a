/*
 * Static factories and one lookup: an uncompleted CompletableFuture, a fresh AudioRecord builder,
 * and a per-class ClassValue entry.
 */
package kotlin.streams.jdk8

import android.media.AudioRecord
import java.util.concurrent.CompletableFuture

object ExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun newCompletableFuture(): CompletableFuture<*> {
        return CompletableFuture<Any?>()
    }

    @JvmStatic
    fun newAudioRecordBuilder(): AudioRecord.Builder {
        return AudioRecord.Builder()
    }

    /**
     * ClassValue computes the value for a class on its first lookup, then returns that cached
     * value.
     */
    @JvmStatic
    fun getFromCtorCache(o: ClassValue<*>, c: Class<*>): Any? {
        return o[c]
    }
}
