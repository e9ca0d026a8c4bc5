package debugger

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table

/**
 * Table of stored debug recordings, keyed by [id].
 */
object Recordings : Table("recordings") {
    /**
     * Ids longer than 40 characters don't fit this column, and the same limit applies to runId.
     */
    val id = varchar("id", 40)

    val root = text("root")

    val startedAt = long("at")

    val runId = varchar("run_id", 40)

    val file = text("file")
    val line = integer("line")
    val function = text("function")
    val thread = text("thread")
    val state = varchar("state", 20)
    val stops = integer("stops")

    /**
     * Only outcome may be null. Every other column needs a value on insert.
     */
    val outcome = text("outcome").nullable()
    val threw = bool("threw")

    val value = text("value")

    /**
     * The key is id alone, so one row per id.
     */
    override val primaryKey = PrimaryKey(id)
}
