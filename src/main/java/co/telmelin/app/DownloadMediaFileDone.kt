/*
 * Answers a finished download with the saved file's absolute path.
 */
package co.telmelin.app

import io.flutter.plugin.common.MethodChannel

import java.io.File

suspend fun downloadMediaFileDone(result: MethodChannel.Result, dest: File) {
    result.success(dest.absolutePath)
}
