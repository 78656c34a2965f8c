// Stand-in of the IDE host's logger: writes to standard error; debug only with -Dstandin.debug=true.
package com.intellij.openapi.diagnostic

import kotlinx.coroutines.CancellationException

open class Logger(private val category: String) {
  open val isDebugEnabled: Boolean get() = java.lang.Boolean.getBoolean("standin.debug")
  /**
   * Always false, so trace never writes; the host's default follows isDebugEnabled.
   */
  open val isTraceEnabled: Boolean get() = false


  private fun write(level: String, message: String?, t: Throwable?) {
    System.err.println("$level [$category] ${message ?: ""}")
    if (t != null && (level == "ERROR" || isDebugEnabled)) t.printStackTrace()
    else if (t != null) System.err.println("  $t")
    LogFile.append("${java.time.LocalDateTime.now()} $level [$category] ${message ?: ""}" + (t?.let { "\n  $it" } ?: ""))
  }

  /** The host's log file, idea.log in PathManager.getLogPath(); begun anew past 1 MB. */
  private object LogFile {
    private val file = java.io.File(com.intellij.openapi.application.PathManager.getLogPath(), "idea.log")

    init {
      file.parentFile.mkdirs()
      if (file.length() > 1 shl 20) file.delete()
    }

    @Synchronized fun append(line: String) {
      runCatching { file.appendText(line + "\n") }
    }
  }

  open fun trace(message: String?) { if (isTraceEnabled) write("TRACE", message, null) }
  open fun debug(message: String?) { if (isDebugEnabled) write("DEBUG", message, null) }
  open fun debug(message: String?, t: Throwable?) { if (isDebugEnabled) write("DEBUG", message, t) }
  open fun debug(t: Throwable?) { if (isDebugEnabled) write("DEBUG", t?.message, t) }
  open fun info(message: String?) = write("INFO", message, null)
  open fun info(message: String?, t: Throwable?) = write("INFO", message, t)
  open fun info(t: Throwable) = write("INFO", t.message, t)
  open fun warn(message: String?) = write("WARN", message, null)
  open fun warn(message: String?, t: Throwable?) = write("WARN", message, t)
  open fun warn(t: Throwable) = write("WARN", t.message, t)
  open fun error(message: String?) = write("ERROR", message, null)
  open fun error(message: String?, t: Throwable?) = write("ERROR", message, t)
  open fun error(t: Throwable) = write("ERROR", t.message, t)
  open fun error(message: String?, vararg details: String) = write("ERROR", message + details.joinToString(" "), null)

  companion object {
    @JvmStatic fun getInstance(category: String): Logger = Logger(category)
    @JvmStatic fun getInstance(cls: Class<*>): Logger = Logger("#" + cls.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

@Suppress("unused")
inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

fun logger(category: String): Logger = Logger.getInstance(category)

inline fun Logger.debug(e: Exception? = null, lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage(), e)
}

inline fun Logger.trace(lazyMessage: () -> String) {
  if (isTraceEnabled) trace(lazyMessage())
}

inline fun <T> Logger.runAndLogException(runnable: () -> T): T? =
  try { runnable() } catch (e: CancellationException) { throw e } catch (e: Throwable) { error(e); null }

/**
 * Rethrows only a CancellationException; the host also rethrows its control-flow exceptions.
 */
fun Logger.rethrowControlFlowException(e: Throwable) {
  if (e is CancellationException) throw e
}

fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { if (it is CancellationException) throw it; logger.error(it) }.getOrNull()
