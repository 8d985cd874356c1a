/*
 * Tests the plug-in's checks on a module's Lanmerel functions. One source with many violations is
 * compiled against the shared registry and catalog, and the test expects exactly one error naming
 * each violation. The helper check ties the exit code to whether any errors were reported. That
 * link is the only way a run with errors produces COMPILATION_ERROR in these tests.
 */
package dev.lanmerel.compiler

import dev.lanmerel.compiler.PluginCompilation.Companion.CATALOG
import dev.lanmerel.compiler.PluginCompilation.Companion.IMPORTS
import dev.lanmerel.compiler.PluginCompilation.Companion.REGISTRY
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.jetbrains.kotlin.cli.common.ExitCode

/** Job 4: the checks of a module's Lanmerel functions against the registry and the catalog. */
class ValidationTest {
    /**
     * IMPORTS is prepended to the source, and both the registry and the catalog are configured, so
     * the only remaining errors come from the checks. The expected exit is OK exactly when no
     * error was reported.
     */
    private fun check(source: String): PluginCompilation {
        val run = PluginCompilation()
        val exit = run.compile(
            mapOf("Home.kt" to IMPORTS + source),
            mapOf(
                "capabilityRegistryPath" to run.file("r.json", REGISTRY),
                "composeAdapterCatalogPath" to run.file("c.bin", CATALOG),
                "outputDir" to run.outputDir.path,
            ),
        )
        assertEquals(if (run.errors().isEmpty()) ExitCode.OK else ExitCode.COMPILATION_ERROR, exit)
        return run
    }

    @Test
    fun `each violation is one error, also through a module helper, and no bundle is written`() {
        // Home, Waits and Stamp each hold calls that are violations. Home reaches one of them only
        // through viaHelper → log → println.
        val run = check(
            """
            import kotlinx.coroutines.launch
            import kotlin.io.path.getLastModifiedTime
            @LanmerelCapabilityStub(id = 99, name = "not_registered")
            fun unknownCapability(): String = ""
            class Client { fun httpGet(url: String) = url }
            fun log(message: String) { println(message) }
            fun viaHelper() { log("deep") }

            @LanmerelEntryPoint
            @Composable
            fun Home() {
                unknownCapability()
                Box { }
                java.io.File("notes.txt")
                kotlin.reflect.typeOf<String>()
                Color.Red.copy(alpha = 0.5f)
                kotlinx.coroutines.runBlocking { }
                kotlinx.coroutines.GlobalScope.launch { }
                Client().httpGet("https://example.org")
                androidx.compose.ui.text.TextStyle()
                viaHelper()
            }
            @LanmerelComposable
            @Composable
            fun Waits() { LaunchedEffect(Unit) { kotlinx.coroutines.delay(10) } }
            @LanmerelComposable
            @Composable
            fun Stamp(path: java.nio.file.Path) { Text(path.getLastModifiedTime().toString() + String::length.get("x")) }
            """.trimIndent(),
        )
        val errors = run.errors()
        val expected = listOf(
            "'not_registered' (id=0x0063)",
            "Cannot call '@Composable androidx.compose.foundation.layout.Box'",
            "java.io.File.<init>",
            "kotlin.reflect.typeOf",
            "'androidx.compose.ui.graphics.Color.copy'",
            "kotlinx.coroutines.runBlocking",
            "kotlinx.coroutines.GlobalScope.launch",
            "'app.Client.httpGet' is not a registered capability",
            "androidx.compose.ui.text.TextStyle",
            "kotlin.io.println",
            "kotlinx.coroutines.delay",
            "'kotlin.io.path.getLastModifiedTime'",
            "'kotlin.reflect.KProperty1.get'",
        )
        // Each fragment must match exactly one error, so a violation reported twice fails as
        // surely as one left out. On failure the message lists all errors.
        for (fragment in expected) {
            assertEquals(1, errors.count { fragment in it }, "one error naming $fragment in:\n${errors.joinToString("\n---\n")}")
        }
        // The error for the indirect println names the call chain from the entry point.
        assertTrue(errors.single { "kotlin.io.println" in it }.contains("Reached via: Home → viaHelper → log"))
        // The error for the unregistered app.Client.httpGet also names app.Net.httpGet from the
        // registry.
        assertTrue(errors.single { "app.Client.httpGet" in it }.contains("app.Net.httpGet"), "the registry's capability is suggested")
        assertFalse(run.outputDir.exists())
    }
}
