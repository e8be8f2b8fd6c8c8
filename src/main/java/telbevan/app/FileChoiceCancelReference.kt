/*
 * Wraps a receiver as a zero-argument bound reference to PlatformView.cancelFileChoice; invoke
 * casts it, so a receiver that is not a PlatformView throws.
 */
package telbevan.app

import telbevan.app.platform.PlatformView
import kotlin.jvm.internal.FunctionReferenceImpl

private class FileChoiceCancelReference(receiver: Any) :
    FunctionReferenceImpl(0, receiver, PlatformView::class.java, "cancelFileChoice", "cancelFileChoice()V", 0), // arity
    Function0<Any?> {
    override fun invoke() {
        (receiver as PlatformView).cancelFileChoice()
    }
}
