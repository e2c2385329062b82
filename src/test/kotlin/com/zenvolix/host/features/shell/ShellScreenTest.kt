package com.zenvolix.host.features.shell

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zenvolix.host.core.adb.AdbConnectionState
import com.zenvolix.host.core.adb.announce
import com.zenvolix.host.core.adb.newAppProcess
import com.zenvolix.host.features.shell.ui.ShellScreen
import com.zenvolix.host.ui.theme.ZenvolixTheme
import io.github.muntashirakon.adb.AbsAdbConnectionManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
// Native graphics give the lazy transcript real text sizes to lay out.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShellScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            newAppProcess()
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    @Test
    fun pairSheetConnectsAndTheTerminalShowsOutput() {
        val vm = ShellViewModel(compose.activity.application)
        compose.setContent { ZenvolixTheme { ShellScreen(vm, showPairSheet = vm.status.value.state != AdbConnectionState.CONNECTED, onDismissPairSheet = {}) } }
        announce(compose.activity, "_adb-tls-connect._tcp", 37131)

        compose.onNode(hasText("Pairing code") and hasSetTextAction()).performTextInput(AbsAdbConnectionManager.DEFAULT_PAIRING_CODE)
        compose.onNode(hasText("Host") and hasSetTextAction()).performTextInput("127.0.0.1")
        compose.onNode(hasText("Pairing port") and hasSetTextAction()).performTextInput("37130")
        compose.onNodeWithText("Pair & Connect").performClick()
        compose.waitUntil(15_000) { vm.status.value.state == AdbConnectionState.CONNECTED }
        assertEquals(37131, vm.status.value.activePort)

        compose.onNode(hasText("Shell command") and hasSetTextAction()).performTextInput("echo hello from adb")
        compose.onNodeWithContentDescription("Execute command").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("hello from adb")).fetchSemanticsNodes().isNotEmpty() }
    }
}
