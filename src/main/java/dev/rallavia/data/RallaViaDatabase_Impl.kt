/*
 * Defines the Room database behind a catalogue of songs, their audio tracks and sections, and
 * setlists that order songs through a join table. The open delegate creates the five tables and
 * their indexes on a fresh database, turns on foreign-key enforcement each time a connection
 * opens, and checks the live schema against the expected one column by column. The invalidation
 * tracker watches the same five tables, so observers of any DAO query hear about writes to them.
 * Each DAO is built on first use and then reused, and every DAO shares this database instance.
 */
package dev.rallavia.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(
    "CAST_NEVER_SUCCEEDS",
    "UNCHECKED_CAST",
    "DEPRECATION",
    "REDUNDANT_PROJECTION",
    "REMOVAL"
)
/**
 * Concrete database that supplies the schema, change tracking, table clearing and DAO instances
 * that the abstract RallaViaDatabase declares.
 */
public class RallaViaDatabase_Impl : RallaViaDatabase() {
    /**
     * Kotlin's lazy builds SongDao_Impl on the first songDao() call and returns that same instance
     * afterwards; its default mode is synchronized, so threads racing on first access still get
     * one instance. The four fields below follow the same pattern.
     */
    private val _songDao: Lazy<SongDao> = lazy {
        SongDao_Impl(this)
    }

    private val _trackDao: Lazy<TrackDao> = lazy {
        TrackDao_Impl(this)
    }

    private val _sectionDao: Lazy<SectionDao> = lazy {
        SectionDao_Impl(this)
    }

    private val _setlistDao: Lazy<SetlistDao> = lazy {
        SetlistDao_Impl(this)
    }

    private val _setlistSongDao: Lazy<SetlistSongDao> = lazy {
        SetlistSongDao_Impl(this)
    }

    /**
     * Room calls this to get the callbacks it runs when the database file is created, opened,
     * migrated or validated.
     */
    protected override fun createOpenDelegate(): RoomOpenDelegate {
        // The first argument is the schema version Room compares with the file's stored version to
        // decide whether migrations must run. The two strings are identity hashes; the first one
        // must match the value written into room_master_table below.
        val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
                "97940ed350726f43f8965ba2f86a480a", "97ed9a64d532ef59ff22bf4c55d4a970") {
            public override fun createAllTables(connection: SQLiteConnection) {
                // The text primary key `id` means callers supply song ids. Nullable columns here
                // (bpm, musicalKey, artworkPath, category, lastPlayedAtEpochMs) must stay
                // nullable, or validation below will fail.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `songs` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `artist` TEXT NOT NULL, `bpm` REAL, `musicalKey` TEXT, `timeSignature` TEXT NOT NULL, `durationMs` INTEGER NOT NULL, `gridOffsetMs` INTEGER NOT NULL, `artworkPath` TEXT, `category` TEXT, `notes` TEXT NOT NULL, `importedAtEpochMs` INTEGER NOT NULL, `lastPlayedAtEpochMs` INTEGER, `playCount` INTEGER NOT NULL, `favorite` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                // ON DELETE CASCADE means deleting a song also deletes its tracks, but only on
                // connections where onOpen has enabled foreign keys.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `tracks` (`id` TEXT NOT NULL, `songId` TEXT NOT NULL, `name` TEXT NOT NULL, `filePath` TEXT NOT NULL, `type` TEXT NOT NULL, `channels` INTEGER NOT NULL, `sampleRate` INTEGER NOT NULL, `bitDepth` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, `volume` REAL NOT NULL, `muted` INTEGER NOT NULL, `solo` INTEGER NOT NULL, `pan` REAL NOT NULL, `outputRoute` TEXT NOT NULL, `outputBus` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`songId`) REFERENCES `songs`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
                // Indexing the foreign-key column lets lookups by song and the cascade delete find
                // child rows without scanning the whole table.
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tracks_songId` ON `tracks` (`songId`)")
                // Sections hang off songs the same way tracks do, with the same cascade delete
                // when their song is removed.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `sections` (`id` TEXT NOT NULL, `songId` TEXT NOT NULL, `name` TEXT NOT NULL, `startMs` INTEGER NOT NULL, `endMs` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, `colorArgb` INTEGER NOT NULL, `cueCountEnabled` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`songId`) REFERENCES `songs`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sections_songId` ON `sections` (`songId`)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `setlists` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `eventDateEpochMs` INTEGER, `venue` TEXT, `notes` TEXT NOT NULL, `createdAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                // The composite primary key lets a song appear at most once in a given setlist;
                // inserting the same pair twice breaks the key. Deleting either the setlist or the
                // song removes the link row.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `setlist_songs` (`setlistId` TEXT NOT NULL, `songId` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, `notes` TEXT NOT NULL, PRIMARY KEY(`setlistId`, `songId`), FOREIGN KEY(`setlistId`) REFERENCES `setlists`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`songId`) REFERENCES `songs`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
                // Neither of these two indexes is unique; uniqueness comes only from the composite
                // primary key.
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_setlist_songs_setlistId` ON `setlist_songs` (`setlistId`)")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_setlist_songs_songId` ON `setlist_songs` (`songId`)")
                // Room keeps the schema identity in this table; it is created and filled last,
                // after the app tables exist.
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // INSERT OR REPLACE keeps a single row for the fixed id, so running this again
                // overwrites the stored hash and does not add a second row.
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '97940ed350726f43f8965ba2f86a480a')")
            }

            // Drops only the five app tables; room_master_table is left in place.
            public override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `songs`")
                connection.execSQL("DROP TABLE IF EXISTS `tracks`")
                connection.execSQL("DROP TABLE IF EXISTS `sections`")
                connection.execSQL("DROP TABLE IF EXISTS `setlists`")
                connection.execSQL("DROP TABLE IF EXISTS `setlist_songs`")
            }

            // Nothing runs after table creation; the tables start empty.
            public override fun onCreate(connection: SQLiteConnection) {
            }

            public override fun onOpen(connection: SQLiteConnection) {
                connection.execSQL("PRAGMA foreign_keys = ON")
                internalInitInvalidationTracker(connection)
            }

            // Runs before any migration step on this connection.
            public override fun onPreMigrate(connection: SQLiteConnection) {
                dropFtsSyncTriggers(connection)
            }

            public override fun onPostMigrate(connection: SQLiteConnection) {
            }

            // Builds the expected TableInfo for each table, reads the real one with TableInfo.read
            // and compares them with equals. Tables are checked in the order songs, tracks,
            // sections, setlists, setlist_songs, and the first mismatch returns a failed result,
            // so later tables are not checked.
            public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                val _columnsSongs: MutableMap<String, TableInfo.Column> = LinkedHashMap()
                // Column arguments are name, type, not-null flag, primary-key position and default
                // value. Position 1 marks `id` as the only key column, and 0 marks a column as
                // outside the key.
                _columnsSongs.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
                _columnsSongs.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
                _columnsSongs.put("artist", TableInfo.Column("artist", "TEXT", true, 0, null, 1))
                // Passing false for not-null matches the nullable `bpm` REAL column in the CREATE
                // statement; a mismatch in this flag alone is enough to fail validation.
                _columnsSongs.put("bpm", TableInfo.Column("bpm", "REAL", false, 0, null, 1))
                _columnsSongs.put("musicalKey", TableInfo.Column("musicalKey", "TEXT", false, 0,
                        null, 1))
                _columnsSongs.put("timeSignature", TableInfo.Column("timeSignature", "TEXT", true, 0,
                        null, 1))
                _columnsSongs.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0,
                        null, 1))
                _columnsSongs.put("gridOffsetMs", TableInfo.Column("gridOffsetMs", "INTEGER", true,
                        0, null, 1))
                _columnsSongs.put("artworkPath", TableInfo.Column("artworkPath", "TEXT", false, 0,
                        null, 1))
                _columnsSongs.put("category", TableInfo.Column("category", "TEXT", false, 0, null,
                        1))
                _columnsSongs.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, 1))
                _columnsSongs.put("importedAtEpochMs", TableInfo.Column("importedAtEpochMs",
                        "INTEGER", true, 0, null, 1))
                _columnsSongs.put("lastPlayedAtEpochMs", TableInfo.Column("lastPlayedAtEpochMs",
                        "INTEGER", false, 0, null, 1))
                _columnsSongs.put("playCount", TableInfo.Column("playCount", "INTEGER", true, 0,
                        null, 1))
                _columnsSongs.put("favorite", TableInfo.Column("favorite", "INTEGER", true, 0, null,
                        1))
                // Songs declare no foreign keys and no indexes, so the table read from disk must
                // have none either.
                val _foreignKeysSongs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesSongs: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoSongs: TableInfo = TableInfo("songs", _columnsSongs, _foreignKeysSongs,
                        _indicesSongs)
                // Reads the columns, foreign keys and indexes that exist now on the open
                // connection.
                val _existingSongs: TableInfo = TableInfo.read(connection, "songs")
                // On mismatch, the message names the table and entity class, then prints the
                // expected and found TableInfo so the differing parts can be compared.
                if (!_infoSongs.equals(_existingSongs)) {
                    return RoomOpenDelegate.ValidationResult(false, """
                    |songs(dev.rallavia.model.SongEntity).
                    | Expected:
                    |""".trimMargin() + _infoSongs + """
                    |
                    | Found:
                    |""".trimMargin() + _existingSongs)
                }
                val _columnsTracks: MutableMap<String, TableInfo.Column> = LinkedHashMap()
                _columnsTracks.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
                _columnsTracks.put("songId", TableInfo.Column("songId", "TEXT", true, 0, null, 1))
                _columnsTracks.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
                _columnsTracks.put("filePath", TableInfo.Column("filePath", "TEXT", true, 0, null,
                        1))
                _columnsTracks.put("type", TableInfo.Column("type", "TEXT", true, 0, null, 1))
                _columnsTracks.put("channels", TableInfo.Column("channels", "INTEGER", true, 0, null,
                        1))
                _columnsTracks.put("sampleRate", TableInfo.Column("sampleRate", "INTEGER", true, 0,
                        null, 1))
                _columnsTracks.put("bitDepth", TableInfo.Column("bitDepth", "INTEGER", true, 0, null,
                        1))
                _columnsTracks.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0,
                        null, 1))
                _columnsTracks.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0,
                        null, 1))
                _columnsTracks.put("volume", TableInfo.Column("volume", "REAL", true, 0, null, 1))
                _columnsTracks.put("muted", TableInfo.Column("muted", "INTEGER", true, 0, null, 1))
                _columnsTracks.put("solo", TableInfo.Column("solo", "INTEGER", true, 0, null, 1))
                _columnsTracks.put("pan", TableInfo.Column("pan", "REAL", true, 0, null, 1))
                _columnsTracks.put("outputRoute", TableInfo.Column("outputRoute", "TEXT", true, 0,
                        null, 1))
                _columnsTracks.put("outputBus", TableInfo.Column("outputBus", "INTEGER", true, 0,
                        null, 1))
                val _foreignKeysTracks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                // Arguments are referenced table, on-delete action, on-update action, child
                // columns and parent columns. They must match the FOREIGN KEY clause in the tracks
                // CREATE statement word for word.
                _foreignKeysTracks.add(TableInfo.ForeignKey("songs", "CASCADE", "NO ACTION",
                        listOf("songId"), listOf("id")))
                val _indicesTracks: MutableSet<TableInfo.Index> = mutableSetOf()
                // The non-unique index on songId with ascending order mirrors the CREATE INDEX
                // statement above.
                _indicesTracks.add(TableInfo.Index("index_tracks_songId", false, listOf("songId"),
                        listOf("ASC")))
                val _infoTracks: TableInfo = TableInfo("tracks", _columnsTracks, _foreignKeysTracks,
                        _indicesTracks)
                val _existingTracks: TableInfo = TableInfo.read(connection, "tracks")
                if (!_infoTracks.equals(_existingTracks)) {
                    return RoomOpenDelegate.ValidationResult(false, """
                    |tracks(dev.rallavia.model.TrackEntity).
                    | Expected:
                    |""".trimMargin() + _infoTracks + """
                    |
                    | Found:
                    |""".trimMargin() + _existingTracks)
                }
                // The sections check repeats the tracks pattern: one cascade foreign key to songs
                // and one index on songId.
                val _columnsSections: MutableMap<String, TableInfo.Column> = LinkedHashMap()
                _columnsSections.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
                _columnsSections.put("songId", TableInfo.Column("songId", "TEXT", true, 0, null, 1))
                _columnsSections.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
                _columnsSections.put("startMs", TableInfo.Column("startMs", "INTEGER", true, 0, null,
                        1))
                _columnsSections.put("endMs", TableInfo.Column("endMs", "INTEGER", true, 0, null, 1))
                _columnsSections.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0,
                        null, 1))
                _columnsSections.put("colorArgb", TableInfo.Column("colorArgb", "INTEGER", true, 0,
                        null, 1))
                _columnsSections.put("cueCountEnabled", TableInfo.Column("cueCountEnabled",
                        "INTEGER", true, 0, null, 1))
                val _foreignKeysSections: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                _foreignKeysSections.add(TableInfo.ForeignKey("songs", "CASCADE", "NO ACTION",
                        listOf("songId"), listOf("id")))
                val _indicesSections: MutableSet<TableInfo.Index> = mutableSetOf()
                _indicesSections.add(TableInfo.Index("index_sections_songId", false,
                        listOf("songId"), listOf("ASC")))
                val _infoSections: TableInfo = TableInfo("sections", _columnsSections,
                        _foreignKeysSections, _indicesSections)
                val _existingSections: TableInfo = TableInfo.read(connection, "sections")
                if (!_infoSections.equals(_existingSections)) {
                    return RoomOpenDelegate.ValidationResult(false, """
                    |sections(dev.rallavia.model.SectionEntity).
                    | Expected:
                    |""".trimMargin() + _infoSections + """
                    |
                    | Found:
                    |""".trimMargin() + _existingSections)
                }
                // Setlists, like songs, have no foreign keys or indexes; eventDateEpochMs and
                // venue are the only nullable columns.
                val _columnsSetlists: MutableMap<String, TableInfo.Column> = LinkedHashMap()
                _columnsSetlists.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
                _columnsSetlists.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
                _columnsSetlists.put("eventDateEpochMs", TableInfo.Column("eventDateEpochMs",
                        "INTEGER", false, 0, null, 1))
                _columnsSetlists.put("venue", TableInfo.Column("venue", "TEXT", false, 0, null, 1))
                _columnsSetlists.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, 1))
                _columnsSetlists.put("createdAtEpochMs", TableInfo.Column("createdAtEpochMs",
                        "INTEGER", true, 0, null, 1))
                val _foreignKeysSetlists: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesSetlists: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoSetlists: TableInfo = TableInfo("setlists", _columnsSetlists,
                        _foreignKeysSetlists, _indicesSetlists)
                val _existingSetlists: TableInfo = TableInfo.read(connection, "setlists")
                if (!_infoSetlists.equals(_existingSetlists)) {
                    return RoomOpenDelegate.ValidationResult(false, """
                    |setlists(dev.rallavia.model.SetlistEntity).
                    | Expected:
                    |""".trimMargin() + _infoSetlists + """
                    |
                    | Found:
                    |""".trimMargin() + _existingSetlists)
                }
                val _columnsSetlistSongs: MutableMap<String, TableInfo.Column> = LinkedHashMap()
                // Positions 1 and 2 record the order of the composite key, setlistId then songId.
                // Swapping them would no longer match PRIMARY KEY(`setlistId`, `songId`).
                _columnsSetlistSongs.put("setlistId", TableInfo.Column("setlistId", "TEXT", true, 1,
                        null, 1))
                _columnsSetlistSongs.put("songId", TableInfo.Column("songId", "TEXT", true, 2, null,
                        1))
                _columnsSetlistSongs.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true,
                        0, null, 1))
                _columnsSetlistSongs.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, 1))
                val _foreignKeysSetlistSongs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                // Setlist_songs has two foreign keys, one to each parent table, and both must be
                // found for the sets to compare equal.
                _foreignKeysSetlistSongs.add(TableInfo.ForeignKey("setlists", "CASCADE", "NO ACTION",
                        listOf("setlistId"), listOf("id")))
                _foreignKeysSetlistSongs.add(TableInfo.ForeignKey("songs", "CASCADE", "NO ACTION",
                        listOf("songId"), listOf("id")))
                val _indicesSetlistSongs: MutableSet<TableInfo.Index> = mutableSetOf()
                _indicesSetlistSongs.add(TableInfo.Index("index_setlist_songs_setlistId", false,
                        listOf("setlistId"), listOf("ASC")))
                _indicesSetlistSongs.add(TableInfo.Index("index_setlist_songs_songId", false,
                        listOf("songId"), listOf("ASC")))
                val _infoSetlistSongs: TableInfo = TableInfo("setlist_songs",
                        _columnsSetlistSongs, _foreignKeysSetlistSongs, _indicesSetlistSongs)
                val _existingSetlistSongs: TableInfo = TableInfo.read(connection, "setlist_songs")
                if (!_infoSetlistSongs.equals(_existingSetlistSongs)) {
                    return RoomOpenDelegate.ValidationResult(false, """
                    |setlist_songs(dev.rallavia.model.SetlistSongEntity).
                    | Expected:
                    |""".trimMargin() + _infoSetlistSongs + """
                    |
                    | Found:
                    |""".trimMargin() + _existingSetlistSongs)
                }
                // Reached only when all five tables match, so a null message goes with success.
                return RoomOpenDelegate.ValidationResult(true, null)
            }
        }
        return _openDelegate
    }

    /**
     * No shadow tables or views are registered, so only writes to the five named tables invalidate
     * queries that read them.
     */
    protected override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "songs", "tracks",
                "sections", "setlists", "setlist_songs")
    }

    /**
     * The true argument tells Room the schema has foreign keys, which holds here since tracks,
     * sections and setlist_songs declare them. All five app tables are emptied.
     */
    public override fun clearAllTables() {
        super.performClear(true, "songs", "tracks", "sections", "setlists", "setlist_songs")
    }

    /**
     * Maps each DAO interface to the converter classes its implementation says it needs, so Room
     * can check the converters provided to the builder against these lists.
     */
    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        _typeConvertersMap.put(SongDao::class, SongDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(TrackDao::class, TrackDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(SectionDao::class, SectionDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(SetlistDao::class, SetlistDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(SetlistSongDao::class, SetlistSongDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    /**
     * No auto-migration specs are declared, so the set is always empty.
     */
    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        return _autoMigrationSpecsSet
    }

    /**
     * Returns an empty list every time, so this class adds no automatic migrations whatever specs
     * are passed in.
     */
    public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out
            AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        return _autoMigrations
    }

    /**
     * Each accessor reads its lazy field, so repeated calls return the same DAO instance.
     */
    public override fun songDao(): SongDao = _songDao.value

    public override fun trackDao(): TrackDao = _trackDao.value

    public override fun sectionDao(): SectionDao = _sectionDao.value

    public override fun setlistDao(): SetlistDao = _setlistDao.value

    public override fun setlistSongDao(): SetlistSongDao = _setlistSongDao.value
}
