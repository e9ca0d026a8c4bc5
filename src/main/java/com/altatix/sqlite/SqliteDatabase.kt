package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.sqlite.SQLiteConfig

/**
 * One SQLite file opened through Exposed. Every [read] and [write] runs as its own transaction
 * (SQLite's are serializable), on a connection opened for it.
 */
class SqliteDatabase private constructor(
    private val database: Database,
    val label: String,
) : AutoCloseable {
    /** The tables a database holds; [version] is stamped as the file's `user_version`. */
    data class Schema(
        val version: Int,
        val tables: List<Table>,
        val label: String,
    )

    fun <T> read(block: JdbcTransaction.() -> T): T = transaction(database) { block() }

    fun <T> write(block: JdbcTransaction.() -> T): T = transaction(database) { block() }

    override fun close() {
        TransactionManager.closeAndUnregister(database)
    }

    override fun toString(): String = "SqliteDatabase($label)"

    companion object {
        /** Opens (creating when missing) the file at [path] and creates the [schema]'s missing tables. */
        fun open(path: Path, schema: Schema): SqliteDatabase {
            path.toAbsolutePath().parent?.let { Files.createDirectories(it) }
            val url = "jdbc:sqlite:${path.toAbsolutePath()}"
            SQLiteConfig().apply { setUserVersion(schema.version) }.createConnection(url).close()
            val database = Database.connect(url, driver = "org.sqlite.JDBC")
            transaction(database) { SchemaUtils.create(*schema.tables.toTypedArray()) }
            return SqliteDatabase(database, schema.label)
        }
    }
}
