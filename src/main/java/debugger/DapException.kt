/*
 * IOException subtype that DapConnection throws for its connection, timeout and refusal errors.
 */
package debugger

import java.io.IOException

class DapException(override val message: String) : IOException(message)
