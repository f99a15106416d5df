/*
 * Loads the setlist bundle for an id straight from the app repository.
 */
package dev.rallavia.ui

import dev.rallavia.model.SetlistBundle

suspend fun RallaViaViewModel.fetchSetlistBundle(id: String): SetlistBundle = app.repository.getSetlistBundle(id)
