/*
 * Binds a PageProvider as a zero-argument function reference; invoking it calls that provider's
 * approve, and its reflection metadata names approve()V.
 */
package telbevan.app

import telbevan.app.platform.PageProvider
import kotlin.jvm.internal.FunctionReferenceImpl

private class PageSheetThirdApprove(receiver: PageProvider) :
    FunctionReferenceImpl(0, receiver, PageProvider::class.java, "approve", "approve()V", 0), // arity
    Function0<Any?> {
    override fun invoke() {
        (receiver as PageProvider).approve()
    }
}
