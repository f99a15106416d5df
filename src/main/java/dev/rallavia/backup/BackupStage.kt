/*
 * Lists the stages that BackupProgress can report; each ordinal follows declaration order.
 */
package dev.rallavia.backup

enum class BackupStage {
    PREPARING,
    HASHING,
    WRITING,
    COPYING_ARCHIVE,
    VALIDATING,
    RESTORING_FILES,
    RESTORING_LIBRARY,
    COMPLETE,
}
