/*
 * Binds a PageProvider as a zero-argument function reference; invoking it calls that provider's
 * decline, and its reflection metadata names decline()V.
 */
package telbevan.app

import telbevan.app.platform.PageProvider
import kotlin.jvm.internal.FunctionReferenceImpl

private class PageSheetSecondDecline(receiver: PageProvider) :
    FunctionReferenceImpl(0, receiver, PageProvider::class.java, "decline", "decline()V", 0), // arity
    Function0<Any?> {
    override fun invoke() {
        (receiver as PageProvider).decline()
    }
}
