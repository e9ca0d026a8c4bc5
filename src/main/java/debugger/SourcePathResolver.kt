package debugger

import com.sun.jdi.AbsentInformationException
import com.sun.jdi.Location
import com.sun.jdi.ReferenceType

/**
 * Given a debuggee [ReferenceType]'s source paths, [sourceFileOf] decides which file on
 * disk is backing.
 *
 * Missing debug information yields null, which callers treat as "no local source".
 */
class SourcePathResolver(
  private val index: SourceFileIndex,
) {
  fun sourceFileOf(refType: ReferenceType): String? =
    try {
      // Null selects the VM's default stratum. An empty list makes first() throw
      // NoSuchElementException, which is caught below as no source.
      val path = refType.sourcePaths(null).first()
      val name = refType.sourceNames(null).first()
      index.resolve(joinSourcePath(path, name))
    } catch (e: AbsentInformationException) {
      null
    } catch (e: NoSuchElementException) {
      null
    } catch (e: InternalError) {
      null
    }

  fun sourceFileOf(location: Location): String? =
    try {
      val path = location.sourcePath()
      val name = location.sourceName()
      index.resolve(joinSourcePath(path, name))
    } catch (e: AbsentInformationException) {
      null
    } catch (e: InternalError) {
      null
    }

  /** Bare file name, even when there is no absolute path. */
  fun sourceNameOf(refType: ReferenceType): String? =
    try {
      refType.sourceName()
    } catch (e: AbsentInformationException) {
      null
    } catch (e: InternalError) {
      null
    }

  companion object {
    /**
     * Joins a class's package path onto its source-file name. A class whose path
     * already names the file is used as is; otherwise the directories come from
     * `path` and the file from `name`.
     */
    fun joinSourcePath(
      path: String,
      name: String,
    ): String {
      val normalized = path.replace('\\', '/')
      // For example, ("com/x/Foo.kt", "Foo.kt") stays as it is, ("com\x\Bar.kt", "Foo.kt") gives
      // "com/x/Foo.kt", and ("Bar.kt", "Foo.kt") gives "Foo.kt".
      return when {
        normalized == name || normalized.endsWith("/$name") -> {
          normalized
        }

        else -> {
          val directory = normalized.substringBeforeLast('/', "")
          if (directory.isEmpty()) name else "$directory/$name"
        }
      }
    }
  }
}
