/*
 * Binds a PageProvider as a zero-argument function reference; invoking it calls that provider's
 * dismiss, and its reflection metadata names dismiss()V.
 */
package telbevan.app

import telbevan.app.platform.PageProvider
import kotlin.jvm.internal.FunctionReferenceImpl

private class PageSheetDismiss(receiver: PageProvider) :
    FunctionReferenceImpl(0, receiver, PageProvider::class.java, "dismiss", "dismiss()V", 0), // arity
    Function0<Any?> {
    override fun invoke() {
        (receiver as PageProvider).dismiss()
    }
}
