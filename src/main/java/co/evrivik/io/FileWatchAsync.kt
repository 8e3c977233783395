/*
 * Polls one path asynchronously and returns each result as a new immutable snapshot instead of
 * changing this one. watch chooses content comparison or modification-date comparison. Either way
 * the file lookup and the read or date lookup are joined through Future.all, and the next
 * snapshot's changed flag is set by comparing against the stored bytes, date and error. Callers
 * must keep the returned snapshot and call watch on that, because the baseline lives only in these
 * fields.
 */
package co.evrivik.io

import co.evrivik.async.Future
import co.evrivik.async.all
import co.evrivik.async.flatMapTry
import co.evrivik.functional.Try
import java.util.Arrays

class FileWatchAsync private constructor(
        val path: Path,
        val changed: Boolean,
        private val fileResult: Try<File>?,
        val fileSystem: FileSystem,
        private val lastArray: ByteArray?,
        private val lastDate: Long?,
        private val lastError: Exception?,
        private val errorSensitivity: FileWatchErrorSensitivity,
        private val watchContents: Boolean
) {
	/**
	 * This constructor and the next start with no bytes or date, so a first successful poll never
	 * reports a change. lastError starts as the placeholder, though, so a first failing poll at
	 * MEDIUM or HIGH counts as a change whenever its message differs from it.
	 */
	constructor(file: File, errorSensitivity: FileWatchErrorSensitivity = FileWatchErrorSensitivity.MEDIUM, watchContents: Boolean = false)
			: this(file.path, false, Try.success(file), file.fileSystem, null, null, noException, errorSensitivity, watchContents)
	
	constructor(path: Path, fileSystem: FileSystem, file: File, errorSensitivity: FileWatchErrorSensitivity = FileWatchErrorSensitivity.MEDIUM, watchContents: Boolean = false)
			: this(path, false, Try.success(file), fileSystem, null, null, noException, errorSensitivity, watchContents)
	
	/**
	 * Seeds empty bytes or Long.MIN_VALUE as the baseline, so the first successful poll reports a
	 * change, except for an empty file when watching contents.
	 */
	constructor(path: Path, fileSystem: FileSystem, errorSensitivity: FileWatchErrorSensitivity = FileWatchErrorSensitivity.MEDIUM, watchContents: Boolean = false)
			: this(path, false, null, fileSystem, if (watchContents) emptyArray else null,
			if (!watchContents) zeroDate else null, null, errorSensitivity, watchContents)
	
	/**
	 * Every baseline is null, so the first poll never reports a change, whether it succeeds or
	 * fails.
	 */
	constructor(fileSystem: FileSystem, path: Path, errorSensitivity: FileWatchErrorSensitivity = FileWatchErrorSensitivity.MEDIUM, watchContents: Boolean = false)
			: this(path, false, null, fileSystem, null, null, null, errorSensitivity, watchContents)
	
	// A watch that has not been polled yet has no file result and reports a time-out
	fun getFile() = fileResult ?: timeOut
	
	private fun watchContents(fileSystem: FileSystem): Future<FileWatchAsync> {
		val fileFuture = fileSystem.fileAt(path)
		val dataFuture = fileFuture.flatMapTry { it.readAllBytes() }
		return Future.all(fileFuture, dataFuture).map { (fileTry, dataTry) ->
			when (dataTry) {
				is Try.Value -> {
					// A null baseline never counts as changed; otherwise any byte difference,
					// length included, does.
					val changed = lastArray != null && !Arrays.equals(lastArray, dataTry.value)
					// HIGH clears the error back to the placeholder on success, while LOW and
					// MEDIUM keep an earlier error, so a later failure with that same message is
					// not a change.
					val error = if (errorSensitivity > FileWatchErrorSensitivity.MEDIUM || lastError == null)
						noException else lastError
					FileWatchAsync(path, changed, fileTry, fileSystem, dataTry.value, null, error, errorSensitivity, watchContents)
				}
				is Try.Error -> {
					// Errors are compared only by message: LOW never reports a failure as a
					// change, and higher levels report one when its message differs from the
					// stored error.
					val changed = errorSensitivity > FileWatchErrorSensitivity.LOW && lastError != null && dataTry.error.message != lastError.message
					// HIGH drops the stored bytes, so recovering with unchanged non-empty contents
					// still counts as a change; LOW and MEDIUM keep them and report only real
					// edits.
					val data = if (errorSensitivity > FileWatchErrorSensitivity.MEDIUM || lastArray == null)
						emptyArray
					else lastArray
					FileWatchAsync(path, changed, fileTry, fileSystem, data, null, dataTry.error, errorSensitivity, watchContents)
				}
			}
		}
	}
	
	private fun watchDate(fileSystem: FileSystem): Future<FileWatchAsync> {
		val fileFuture = fileSystem.fileAt(path)
		val dateFuture = fileSystem.lastModified(path)
		return Future.all(fileFuture, dateFuture).map { (fileTry, dateTry) ->
			when (dateTry) {
				is Try.Value -> {
					// Only a strictly later date counts, e.g. a lastDate of 1000 followed by 900
					// or 1000 gives no change.
					val changed = lastDate != null && lastDate < dateTry.value
					val error = if (errorSensitivity > FileWatchErrorSensitivity.MEDIUM || lastError == null) noException else lastError
					FileWatchAsync(path, changed, fileTry, fileSystem, null, dateTry.value, error, errorSensitivity, watchContents)
				}
				is Try.Error -> {
					val changed = errorSensitivity > FileWatchErrorSensitivity.LOW && lastError != null && dateTry.error.message != lastError.message
					// HIGH resets to Long.MIN_VALUE, so the next successful poll reports a change;
					// lower levels keep the old date.
					val date = if (errorSensitivity > FileWatchErrorSensitivity.MEDIUM || lastDate == null)
						zeroDate
					else lastDate
					FileWatchAsync(path, changed, fileTry, fileSystem, null, date, dateTry.error, errorSensitivity, watchContents)
				}
			}
		}
	}
	
	/**
	 * Defaults to the stored file system and leaves this snapshot untouched.
	 */
	fun watch(fileSystem: FileSystem = this.fileSystem) =
			if (watchContents)
				watchContents(fileSystem)
			else
				watchDate(fileSystem)
	
	companion object {
		private val timeOut = Try.error<File>("Request timed out")
		// Stored after a successful poll so that a later real error can be told apart by its
		// message.
		private val noException = Exception("NoException")
		private val emptyArray = ByteArray(0)
		// The lowest Long, so any real modification date compares as newer.
		private val zeroDate = Long.MIN_VALUE
	}
}
