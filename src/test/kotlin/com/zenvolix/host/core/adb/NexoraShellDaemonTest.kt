package com.zenvolix.host.core.adb

import android.os.Process
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLocalServerSocket::class, ShadowLocalSocket::class])
class NexoraShellDaemonTest {

    @Test
    fun daemonAnswersRequestsWithItsTokenOnly() {
        val name = "nexora_test"
        val token = "token-1"
        thread(isDaemon = true) { NexoraShellDaemon.main(arrayOf(name, Process.myUid().toString(), token)) }
        waitFor { NexoraShellDaemon.ping(name, token) != null }

        assertEquals("uid=${Process.myUid()}(daemon)", NexoraShellDaemon.ping(name, token))
        assertEquals(true to "hi", NexoraShellDaemon.exec(name, token, "echo hi"))
        assertEquals(false to "oops", NexoraShellDaemon.exec(name, token, "echo oops; exit 3"))
        // More output than a pipe holds comes back whole, with the command's success.
        val lines = NexoraShellDaemon.exec(name, token, "seq 1 100000")!!
        assertEquals(true to 100000, lines.first to lines.second.lines().size)
        assertEquals(false to "ERR:Unknown command bogus", NexoraShellDaemon.runAudio(name, token, "bogus"))
        assertEquals(false to "Unauthorized", NexoraShellDaemon.exec(name, "token-2", "echo hi"))
        assertEquals(true, NexoraShellDaemon.stop(name, token))
    }
}
