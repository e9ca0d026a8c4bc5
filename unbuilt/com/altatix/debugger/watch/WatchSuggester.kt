package com.altatix.debugger.watch

import com.altatix.client.Json
import com.altatix.client.response.DebugVariableResponse
import com.altatix.client.response.DebugVariablesResponse
import com.altatix.client.response.DebugWatchSuggestionResponse
import com.altatix.client.response.DebugWatchSuggestionsResponse
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import debugger.AiException
import debugger.ChatClient
import debugger.LaunchException
import debugger.SymbolResolver
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlin.math.max
import kotlin.math.min

/**
 * Asks the chosen model for watch expressions that fit the code the debug session is paused in.
 *
 * A watch evaluates an expression, in the paused frame, at every pause. A good one is about the
 * next decision: the size of a collection before it is iterated, an index against its bound, the
 * field that changes across the loop, the condition a branch tests.
 *
 * The code near the stop goes out, either the function around it or a whole file of at most four
 * hundred lines, so the watches can be grounded in what is there. The value of no variable is
 * sent, only names and types. Nothing is evaluated here.
 */
internal class WatchSuggester(
  private val variablesFetcher: suspend (query: String?) -> DebugVariablesResponse,
  private val rootProvider: () -> Path?,
  private val locator: SymbolResolver,
  private val models: ChatClient,
) {
  /**
   * The watches worth keeping an eye on from the stopped frame. [query] is handed to the
   * variables fetcher as it is.
   *
   * @throws AiException when no model is chosen.
   * @throws LaunchException when the model answers in something that is not the asked shape.
   */
  suspend fun suggestWatches(
    query: String?,
    file: String?,
    line: Int,
  ): DebugWatchSuggestionsResponse {
    // Checked first, so no variables are fetched when no model is chosen.
    if (!models.status().available) {
      throw AiException("AI_OFF", "AI is off. Choose a model provider in Settings.")
    }
    val variables = variablesFetcher(query)
    // runInterruptible runs the blocking file read on the IO pool, and cancelling the caller
    // interrupts that read.
    val code = runInterruptible(Dispatchers.IO) { readCodeLines(file, line) }
    val prompt = buildPrompt(file, line, code, variables.variables, variables.total)
    val request =
      ChatRequest.builder()
        .messages(SystemMessage.from(SYSTEM_PROMPT), UserMessage.from(prompt))
        .build()
    // Streamed pieces are ignored; only the finished message is parsed.
    val response = models.chat("debug-watches", request) { _: String -> }
    return DebugWatchSuggestionsResponse(parseWatches(response.aiMessage().text().orEmpty()))
  }

  /**
   * The source of the function the paused frame sits in, numbered by line, so the line numbers
   * in the prompt are the line numbers the answer talks about. The whole file when no function is
   * known around the stop and the file is small enough to send; nothing when there is nothing
   * safe to send.
   */
  private fun readCodeLines(file: String?, line: Int): String? {
    val root = rootProvider()?.normalize() ?: return null
    if (file.isNullOrBlank() || line < 1) return null
    // A malformed path string makes resolve throw; that counts as no code. An absolute file
    // replaces the root and is then refused by the folder check.
    val path = runCatching { root.resolve(file).normalize() }.getOrNull() ?: return null
    // Only files inside the folder are sent.
    if (!path.startsWith(root) || !Files.isRegularFile(path)) return null
    val lines = runCatching { Files.readAllLines(path) }.getOrNull() ?: return null
    // The function range is clamped to the file, so an index older than the file cannot read past
    // its end. For example, 390..420 on a 400-line file becomes 390..400. A range that starts past
    // the end is empty and gives an empty string, not null.
    val range =
      locator.rangeAt(file, line)?.let { found -> max(1, found.first)..min(lines.size, found.last) }
        ?: when {
          lines.size <= MAX_WHOLE_FILE_LINES -> 1..lines.size
          // A large file with no known function around the stop: say nothing rather than guess.
          else -> return null
        }
    // n is 1-based, hence lines[n - 1].
    return range.joinToString("\n") { n ->
      "$n  ${lines[n - 1]}${if (n == line) "    ⟵ paused here" else ""}"
    }
  }

  private fun buildPrompt(
    file: String?,
    line: Int,
    code: String?,
    variables: List<DebugVariableResponse>,
    total: Int,
  ): String = buildString {
    appendLine("Paused at ${file ?: "a frame with no source file in the folder"}${if (line > 0) ":$line" else ""}.")
    appendLine()
    if (code != null) {
      appendLine("The code it is paused in (line numbers on the left):")
      appendLine(code)
    } else appendLine("(The code is not shown: the file is outside the folder, unknown, or too large without an indexed function around the stop.)")
    appendLine()
    // Entries typed "scope" are named on a separate line rather than as name: type.
    val listed = variables.filterNot { it.type == "scope" }
    val scopesOnly = variables.filter { it.type == "scope" }.map { it.name }
    appendLine("Variables in the frame (name: type; values are not shared):")
    if (listed.isEmpty()) appendLine("(none listed)")
    listed.forEach { appendLine("- ${it.name}: ${it.type}") }
    if (scopesOnly.isNotEmpty()) appendLine("Also in scope, not listed: ${scopesOnly.joinToString()}.")
    // total may exceed the fetched list. With total 40 and 25 entries, scopes included, this says
    // 15 more.
    if (total > variables.size) appendLine("(${total - variables.size} more variables were not listed.)")
  }

  private fun parseWatches(text: String): List<DebugWatchSuggestionResponse> {
    // The slice runs from the first '{' to the last '}', so text or fences around the JSON are
    // dropped. Both braces must be found, with '{' before '}'.
    val start = text.indexOf('{')
    val end = text.lastIndexOf('}')
    val answer =
      if (start in 0..<end) {
        runCatching { Json.mapper.readValue(text.substring(start, end + 1), Answer::class.java) }
          .getOrNull()
      } else null
    // Only an unreadable answer fails. Blank expressions are dropped after trimming, and
    // distinctBy keeps the first watch for each expression.
    val watches =
      answer?.watches
        ?: throw LaunchException(502, "The model's suggestions could not be read. Try again.")
    // A watch with no expression is not a watch.
    return watches
      .map { DebugWatchSuggestionResponse(expression = it.expression.trim(), why = it.why.trim()) }
      .filter { it.expression.isNotEmpty() }
      .distinctBy { it.expression }
  }

  data class Answer(val watches: List<DebugWatchSuggestionResponse> = emptyList())

  private companion object {
    private const val SYSTEM_PROMPT =
      """You suggest watch expressions for a debugger paused in a program. A watch is an expression in the paused frame's
own language, evaluated again at every pause, that shows the state worth following at this point: a value the
next lines decide on, a size, an index against its bound, a field that changes, a condition the code tests.
Use only names visible in the frame (the variables listed, and fields or elements of them). Never suggest an
expression with side effects: no assignment, no increment, no call that changes state or does I/O. Prefer three
to six short expressions, the most useful first. Do not repeat a plain variable already listed unless you index
or read into it.
Answer only with JSON: {"watches": [{"expression": "...", "why": "one short sentence"}]}"""

    /** The largest file sent whole when no function is known around the stop. */
    private const val MAX_WHOLE_FILE_LINES = 400
  }
}
