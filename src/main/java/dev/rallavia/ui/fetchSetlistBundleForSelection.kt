/*
 * Returns the repository's setlist bundle for the given selected id, unchanged.
 */
package dev.rallavia.ui

import dev.rallavia.model.SetlistBundle

suspend fun RallaViaViewModel.fetchSetlistBundleForSelection(selectedId: String): SetlistBundle {
        return app.repository.getSetlistBundle(selectedId)
    }
