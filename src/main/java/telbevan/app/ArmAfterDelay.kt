package telbevan.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Sets [armed] to true after 600 ms.
 */
private suspend fun armAfterDelay(armed: MutableState<Boolean>) {
    // If cancelled during this delay, armed stays unchanged.
    delay(600)
    armed.value = true
}
