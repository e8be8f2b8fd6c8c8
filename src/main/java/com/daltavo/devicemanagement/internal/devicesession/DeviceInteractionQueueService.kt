/*
 * Runs device interactions one at a time for a session. enqueue wraps the caller's block, sends it
 * into an unbounded channel, then suspends on a deferred. A single coroutine launched in the
 * session scope takes each wrapper from the channel and runs it to completion before taking the
 * next. The wrapper settles the deferred with the block's result, with a Failure, or with a
 * cancellation.
 */
package com.daltavo.devicemanagement.internal.devicesession

import com.daltavo.corekmputils.logger.LoggerService
import com.daltavo.corekmputils.logger.debug
import com.daltavo.corekmputils.logger.error
import com.daltavo.devicemanagement.api.DeviceOperationFailureReason
import com.daltavo.devicemanagement.api.DeviceOperationResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

private const val TAG = "DeviceInteractionQueueService"

internal class DeviceInteractionQueueService(
    sessionScope: CoroutineScope,
    private val loggerService: LoggerService,
) {
    /**
     * Unlimited capacity means send never waits for room, so enqueuing never blocks behind a
     * running interaction.
     */
    private val channel = Channel<suspend () -> Unit>(capacity = Channel.UNLIMITED)

    init {
        // Runs queued interactions one at a time, in the order they were enqueued.
        sessionScope.launch {
            loggerService.debug(tag = TAG, message = "Queue processor started")
            // Iteration ends only when the channel is closed or the session scope is cancelled.
            for (block in channel) {
                loggerService.debug(tag = TAG, message = "Dequeuing interaction — starting execution")
                // The block runs inside this coroutine, so the next queued block cannot start
                // until this one returns.
                block()
                loggerService.debug(
                    tag = TAG,
                    message = "Interaction execution complete — queue is ${if (channel.isEmpty) "empty" else "not empty"}",
                )
            }
            loggerService.debug(tag = TAG, message = "Queue processor stopped (channel closed)")
        }
    }

    suspend fun <T> enqueue(block: suspend () -> DeviceOperationResult<T>): DeviceOperationResult<T> {
        loggerService.debug(tag = TAG, message = "Enqueuing new interaction")
        // Carries the result from the processor coroutine back to the caller of enqueue.
        val task = CompletableDeferred<DeviceOperationResult<T>>()
        channel.send {
            try {
                loggerService.debug(tag = TAG, message = "Executing interaction block")
                val result = block()
                loggerService.debug(tag = TAG, message = "Interaction block returned: $result")
                task.complete(result)
            } catch (e: CancellationException) {
                loggerService.error(tag = TAG, message = "Interaction cancelled: ${e.message}")
                // Cancelling the deferred makes await throw rather than suspend forever. The
                // processor goes on with the next block; a cancelled session ends it at the next
                // receive.
                task.cancel(e)
            } catch (e: Exception) {
                loggerService.error(tag = TAG, message = "Interaction failed with exception: ${e.message}")
                // Turns ordinary exceptions into a Failure carrying the message, so the caller
                // receives a result instead of an exception.
                task.complete(DeviceOperationResult.Failure(DeviceOperationFailureReason.Unknown(e.message)))
            }
        }
        loggerService.debug(
            tag = TAG,
            message = "Interaction sent to queue — awaiting result (deferred active=${task.isActive})",
        )
        // If the caller is cancelled here, await throws, but the block already sent still runs
        // when its turn comes.
        val result = task.await()
        loggerService.debug(tag = TAG, message = "Deferred resolved — returning result: $result")
        return result
    }
}
