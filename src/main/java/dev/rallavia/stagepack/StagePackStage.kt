/*
 * Stages a progress snapshot can report; PREPARING is the snapshot's default.
 */
package dev.rallavia.stagepack

enum class StagePackStage {
    PREPARING,
    WRITING,
    READING,
    VALIDATING,
    INSTALLING,
    SAVING_LIBRARY,
    COMPLETE,
}
