package debugger

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/**
 * Table of stored debug recordings, keyed by [ID].
 */
object RecordingsTable : Table("recordings") {
    /**
     * Ids longer than 40 characters don't fit this column, and the same limit applies to RUN_ID.
     */
    val ID = varchar("id", 40)

    val ROOT = text("root")

    val AT = long("at")

    val RUN_ID = varchar("run_id", 40)

    val FILE = text("file")
    val LINE = integer("line")
    val FUNCTION = text("function")
    val THREAD = text("thread")
    val STATE = varchar("state", 20)
    val STOPS = integer("stops")

    /**
     * Only OUTCOME may be null. Every other column needs a value on insert.
     */
    val OUTCOME = text("outcome").nullable()
    val THREW = bool("threw")

    val VALUE = text("value")

    /**
     * The key is ID alone, so one row per id.
     */
    override val primaryKey = PrimaryKey(ID)
}
