package uts.sdk.modules.quanovoPicker

import java.util.concurrent.LinkedBlockingDeque

/**
 * Deque that puts newly offered tasks at the head, so the most recent
 * request is taken first.
 */
class LifoQueue : LinkedBlockingDeque<Runnable>() {
    /**
     * ThreadPoolExecutor enqueues through offer, so the newest task is taken first.
     */
    override fun offer(e: Runnable): Boolean = offerFirst(e)
}
