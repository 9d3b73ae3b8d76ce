package kotlinx.coroutines.test

import java.util.concurrent.CancellationException

/**
 * Handles uncaught exceptions in a [TestCoroutineContext], rethrowing them in a final `assert` statement. Typically not
 * used directly.
 *
 * @param testContext an instance of a [TestCoroutineContext], defaulting to a fresh one, which is created and consumed
 * within the scope of this function.
 * @param testBody the actual test body
 */
@Deprecated(level = DeprecationLevel.ERROR,
    message = "This API has been deprecated to integrate with Structured Concurrency.",
    replaceWith = ReplaceWith("testContext.runBlockingTest(testBody)", imports = ["kotlin.coroutines.test"])
)
fun withTestContext(
    testContext: TestCoroutineContext = TestCoroutineContext(),
    testBody: TestCoroutineContext.() -> Unit
) {
    testContext.testBody()
    if (testContext.exceptions.any { it !is CancellationException }) {
        throw AssertionError("Coroutine encountered unhandled exceptions:\n${testContext.exceptions}")
    }
}
