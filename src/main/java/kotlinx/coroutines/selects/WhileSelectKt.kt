package kotlinx.coroutines.selects

import kotlinx.coroutines.c2
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * This suspending function is invoked periodically in a loop with the specified [builder].
 *
 * The execution of the loop is cancelled when the [builder] completes with `false` or throws an exception.
 */
@c2
suspend inline fun whileSelect(crossinline builder: SelectBuilder<Boolean>.() -> Unit): Unit {
    do {
        val result = suspendCoroutineUninterceptedOrReturn<Boolean> { cont ->
            val scope = SelectBuilderImpl(cont)
            try {
                builder.invoke(scope)
            } catch (e: Throwable) {
                scope.handleBuilderException(e)
            }
            scope.getResult()
        }
    } while (result)
}
