/*
 * Copies an exported file to a target Uri on the IO dispatcher and returns the exporter's Result,
 * so callers can handle failure.
 */
package dev.rallavia.ui.screens

import android.net.Uri

import dev.rallavia.RallaViaApplication

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveExportedCopy(
    app: RallaViaApplication,
    file: File,
    uri: Uri
): Result<Unit> = withContext(Dispatchers.IO) { app.rehearsalMixExporter.saveCopy(file, uri) }
