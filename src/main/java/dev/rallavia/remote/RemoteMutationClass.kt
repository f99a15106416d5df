/*
 * Names three kinds of remote mutation: safety, discrete and continuous.
 */
package dev.rallavia.remote

enum class RemoteMutationClass {
    SAFETY,
    DISCRETE,
    CONTINUOUS
}
