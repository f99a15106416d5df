package dev.rallavia.arrangement

/**
 * One step of the section plan: a section and how many times in a row it plays. [UNTIL_CONTINUE]
 * repeats it until another section is queued.
 */
data class ArrangementPlanEntry(
    val sectionId: String,
    val repeats: Int = 1,
) {
    companion object {
        const val UNTIL_CONTINUE = 0
    }
}
