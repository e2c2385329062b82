package io.github.muntashirakon.adb

import java.io.Closeable
import java.io.FilterOutputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * Stand-in for libadb-android's AdbStream: one `shell:` service of the stand-in device
 * ([AbsAdbConnectionManager]), backed by an `sh` process on this machine.
 */
class AdbStream internal constructor(private val process: Process) : Closeable {

    fun openInputStream(): InputStream = process.inputStream

    /**
     * A terminal's line discipline turns Ctrl-C (0x03) into SIGINT for the running command; with
     * no terminal here, the byte is taken out and the shell's children get SIGINT instead, so
     * `sleep 30` stops and the shell keeps reading.
     */
    fun openOutputStream(): OutputStream = object : FilterOutputStream(process.outputStream) {
        override fun write(b: Int) {
            if (b == 0x03) interrupt() else out.write(b)
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            for (i in off until off + len) write(b[i].toInt() and 0xFF)
        }
    }

    private fun interrupt() {
        val pids = process.descendants().map { it.pid().toString() }.toList()
        if (pids.isNotEmpty()) ProcessBuilder(listOf("kill", "-INT") + pids).start().waitFor()
    }

    override fun close() {
        process.descendants().forEach { it.destroy() }
        process.destroy()
    }
}
