/*
 * Keeps debugger recordings per workspace root in a SQLite table, using write transactions for
 * saving and deleting and read transactions for listing and lookup. Saving replaces any row with
 * the same id, stores summary columns next to the full recording as JSON, then prunes that root to
 * its newest rows by start time. Listing reads only the summary columns, newest first, while find
 * decodes the stored JSON back into a whole recording. The store owns the database, and close
 * releases it.
 */
package debugger

import com.altatix.client.Json
import com.altatix.client.response.DebugHistoryEntryResponse
import com.altatix.client.response.DebugRecordingResponse
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.notInSubQuery
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll

/**
 * Persists captured recordings to a SQLite database under a given directory. Every row is scoped
 * to a workspace `root`, and each root keeps only its latest [historyLimit] recordings.
 */
class DebugHistoryStore private constructor(
	private val database: SqliteDatabase,
	private val historyLimit: Int,
) : AutoCloseable, RecordingStore {
	override fun save(root: String, response: DebugRecordingResponse) {
		database.write { persist(root, response) }
	}

	override fun listHistory(root: String, limit: Int): List<DebugHistoryEntryResponse> {
		// A zero or negative limit returns an empty list without opening a read transaction.
		if (limit <= 0) return emptyList()
		return database.read { queryHistory(root, limit) }
	}

	override fun find(root: String, id: String): DebugRecordingResponse? = database.read { findRecording(root, id) }

	override fun delete(root: String) {
		database.write { deleteRoot(root) }
	}

	override fun close() {
		database.close()
	}

	private fun JdbcTransaction.persist(root: String, response: DebugRecordingResponse) {
		// Only the last stop sets outcome and threw; with no stops, outcome is null and threw is
		// false.
		val lastStop = response.stops.lastOrNull()
		// Short summary of how the last stop ended.
		val outcome = when (lastStop?.kind) {
			"return" -> lastStop.returnValue?.let { "returns $it" } ?: "returns"
			"exception" -> "throws ${lastStop.exception ?: "an exception"}"
			else -> null
		}
		// Deleting first turns a repeated save of the same id into a replacement instead of a
		// second row; this delete does not filter by root.
		Recordings.deleteWhere { Recordings.id eq response.id }
		Recordings.insert {
			it[id] = response.id
			it[Recordings.root] = root
			it[startedAt] = response.startedAt
			it[runId] = response.runId
			it[file] = response.file
			it[line] = response.line
			it[function] = response.function
			it[thread] = response.thread
			it[state] = response.state
			it[stops] = response.stops.size
			it[Recordings.outcome] = outcome
			it[threw] = lastStop?.kind == "exception"
			// The whole response is kept as JSON for find, so listing can use the summary columns
			// without decoding it.
			it[value] = Json.write(response)
		}
		// Keep only the newest rows of this root.
		val keep = Recordings.select(Recordings.id)
			.where { Recordings.root eq root }
			.orderBy(Recordings.startedAt, SortOrder.DESC)
			.limit(historyLimit)
		// Keeps the ids of the newest historyLimit rows of this root and removes every other row
		// of it, so with a limit of 200 the 201st save drops the oldest; rows of other roots are
		// untouched.
		Recordings.deleteWhere { (Recordings.root eq root) and Recordings.id.notInSubQuery(keep) }
	}

	private fun JdbcTransaction.queryHistory(root: String, limit: Int): List<DebugHistoryEntryResponse> =
		Recordings
			.select(
				Recordings.id,
				Recordings.runId,
				Recordings.file,
				Recordings.line,
				Recordings.function,
				Recordings.thread,
				Recordings.state,
				Recordings.stops,
				Recordings.outcome,
				Recordings.threw,
				Recordings.startedAt,
			)
			.where { Recordings.root eq root }
			.orderBy(Recordings.startedAt, SortOrder.DESC)
			.limit(limit)
			.map { row ->
				DebugHistoryEntryResponse(
					id = row[Recordings.id],
					runId = row[Recordings.runId],
					file = row[Recordings.file],
					line = row[Recordings.line],
					function = row[Recordings.function],
					thread = row[Recordings.thread],
					state = row[Recordings.state],
					stops = row[Recordings.stops],
					outcome = row[Recordings.outcome],
					threw = row[Recordings.threw],
					`when` = row[Recordings.startedAt],
				)
			}

	/**
	 * Matching on both root and id means a recording is found only under the root it was saved
	 * with; null when no row matches.
	 */
	private fun JdbcTransaction.findRecording(root: String, id: String): DebugRecordingResponse? =
		Recordings.selectAll()
			.where { (Recordings.root eq root) and (Recordings.id eq id) }
			.firstOrNull()
			?.let { row -> Json.mapper.readValue(row[Recordings.value], DebugRecordingResponse::class.java) }

	/**
	 * Removes every recording of this root at once, whatever its age.
	 */
	private fun JdbcTransaction.deleteRoot(root: String) {
		Recordings.deleteWhere { Recordings.root eq root }
	}

	companion object {
		/**
		 * Opens `debugger.db` under [path]. History is pruned to the latest [historyLimit] rows per workspace.
		 */
		fun open(path: Path, historyLimit: Int = 200): DebugHistoryStore =
			DebugHistoryStore(
				database = SqliteDatabase.open(
					path.resolve("debugger.db"),
					SqliteDatabase.Schema(
						version = 1,
						tables = listOf(Recordings),
						label = "debugger",
					),
				),
				historyLimit = historyLimit,
			)
	}
}
