package dev.rallavia.backup

// Orders source files by their entry.
class SourceFileEntryComparator : Comparator<LibraryBackupManager.SourceFile> {
    /**
     * compareValues puts a null entry first; equal entries return 0, keeping input order under
     * stable sorts.
     */
    override fun compare(a: LibraryBackupManager.SourceFile, b: LibraryBackupManager.SourceFile): Int =
        compareValues(a.entry, b.entry)
}
