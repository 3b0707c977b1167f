// Stand-in for the Anko library's doAsync, which no registry serves any more: runs the block on a
// background thread with the receiver as its argument, as the login fragments call it; like
// Anko, an exception in the block is dropped.
package org.jetbrains.anko

import kotlin.concurrent.thread

fun <T> T.doAsync(task: T.() -> Unit) {
    thread {
        try {
            task()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
