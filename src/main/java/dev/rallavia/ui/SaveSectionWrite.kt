/*
 * Persists one section through the repository, without validating it or refreshing any state.
 */
package dev.rallavia.ui

import dev.rallavia.model.SectionEntity

internal suspend fun RallaViaViewModel.saveSectionWrite(section: SectionEntity) {
    app.repository.saveSection(section)
}
