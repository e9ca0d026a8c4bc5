package debugger

/**
 * A request the debugger cannot serve, with the HTTP status the host answers it with
 * (400 bad input, 404 unknown, 409 no folder, 410 the stop is over, 503 a tool is missing).
 * Unchecked, so Java callers throw it too.
 */
class LaunchException(val statusCode: Int, override val message: String) : RuntimeException(message)
