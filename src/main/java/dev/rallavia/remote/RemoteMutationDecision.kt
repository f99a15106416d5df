/*
 * Outcome of gating a remote mutation: accept it, refuse it for rate, or replay an earlier result.
 */
package dev.rallavia.remote

sealed interface RemoteMutationDecision {
    data object Accept : RemoteMutationDecision
    data object RateLimited : RemoteMutationDecision
    data class Replay(val result: RemoteCommandResult) : RemoteMutationDecision
}
