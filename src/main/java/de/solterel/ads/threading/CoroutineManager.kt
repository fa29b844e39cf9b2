/*
 * Runs SDK background work on the IO dispatcher under one supervisor job, so a failing child does
 * not cancel its siblings, and cleanup cancels all of them at once.
 */
package de.solterel.ads.threading

import de.solterel.ads.utils.logger
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Manages coroutine scope and lifecycle for the SDK.
 * Wraps coroutine launches with error handling to prevent unhandled exceptions
 * from crashing host apps.
 */
public class CoroutineManager : CoroutineScope {
    private val supervisorJob = SupervisorJob()

    public override val coroutineContext: CoroutineContext
        get() = supervisorJob + Dispatchers.IO

    /**
     * Launches a coroutine with automatic error handling.
     * Catches all exceptions (except CancellationException) to prevent
     * crashes in host apps.
     */
    public fun launchIOSafe(block: suspend CoroutineScope.() -> Unit): Job {
        // Exceptions are caught inside the coroutine rather than left to the scope, so none reach
        // the host's uncaught exception handler; cancellation is swallowed too, which ends the
        // coroutine quietly.
        return launch(Dispatchers.IO) {
            try {
                block()
            } catch (error: CancellationException) {
                // Cancellations are ignored
            } catch (error: Exception) {
                // Log all other exceptions but don't crash
                logger.w("Unhandled solterel-ads exception", error)
            }
        }
    }

    /**
     * Cleans up coroutine resources.
     */
    public fun cleanup() {
        // Once cancelled, the job stays cancelled, so later launchIOSafe calls start no work.
        supervisorJob.cancel()
    }
}
