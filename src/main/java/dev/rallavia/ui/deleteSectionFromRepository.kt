/*
 * Deletes the given section through the app repository and returns nothing.
 */
package dev.rallavia.ui

import dev.rallavia.model.SectionEntity

suspend fun RallaViaViewModel.deleteSectionFromRepository(section: SectionEntity) {
        app.repository.deleteSection(section)
    }
