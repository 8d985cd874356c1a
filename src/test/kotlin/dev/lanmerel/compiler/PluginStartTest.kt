/*
 * Tests the plug-in's start-up by running the Kotlin compiler through PluginCompilation, which
 * takes a map of source files and a map of option values and returns the exit code. Each case uses
 * a fresh run. It writes the registry and catalog files into that run's directories and then
 * checks three things: the exit code, the compiler messages and whether anything appears in the
 * output directory. The shared `module` and `options` give a fully configured compilation that
 * each case then changes. The last test leaves the compiler out and decodes catalog bytes directly
 * with AdapterCatalogCodec.
 */
package dev.lanmerel.compiler

import dev.lanmerel.adapters.catalog.AdapterCatalogCodec
import dev.lanmerel.adapters.catalog.AdapterCatalogMalformedException
import dev.lanmerel.adapters.catalog.AdapterCatalogVersionException
import dev.lanmerel.adapters.catalog.ComposableAdapter
import dev.lanmerel.adapters.catalog.ConstructorSignature
import dev.lanmerel.adapters.catalog.ParamDescriptor
import dev.lanmerel.compiler.PluginCompilation.Companion.CATALOG
import dev.lanmerel.compiler.PluginCompilation.Companion.IMPORTS
import dev.lanmerel.compiler.PluginCompilation.Companion.REGISTRY
import dev.lanmerel.compiler.PluginCompilation.Companion.catalogBytes
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.jetbrains.kotlin.cli.common.ExitCode
import org.jetbrains.kotlin.config.CompilerConfiguration

/** Jobs 1–3: the plug-in's start, its options, the registry and the adapter catalog. */
class PluginStartTest {
    /**
     * Column and Text are Compose calls, so this module compiles only if the catalog admits them;
     * the no-path case below shows that Column is rejected otherwise.
     */
    private val module = mapOf(
        "Home.kt" to IMPORTS + """
            @LanmerelEntryPoint
            @Composable
            fun Home() { Column { Text("Hello") } }
        """.trimIndent(),
    )

    /**
     * Option keys are the plug-in's option names. The registry and catalog are written through
     * run.file, whose result is used as the path value, and bundleId "home" is what names the
     * home.ktx file checked below.
     */
    private fun options(run: PluginCompilation) = mapOf(
        "capabilityRegistryPath" to run.file("registry.json", REGISTRY),
        "composeAdapterCatalogPath" to run.file("catalog.bin", CATALOG),
        "outputDir" to run.outputDir.path,
        "bundleId" to "home",
    )

    @Test
    fun `the plug-in is loaded by service registration and writes a bundle only when configured`() {
        val configured = PluginCompilation()
        assertEquals(ExitCode.OK, configured.compile(module, options(configured)))
        assertTrue(File(configured.outputDir, "home.ktx").isFile)

        // Each entry pairs a case description, used as the assertion message, with a change
        // applied to the full option map: a key removed, or the registry pointed at a path that
        // does not exist.
        val unconfigured = mapOf<String, (Map<String, String>) -> Map<String, String>>(
            "no registry path" to { it - "capabilityRegistryPath" },
            "no output directory" to { it - "outputDir" },
            "a registry path that does not exist" to { it + ("capabilityRegistryPath" to "/nonexistent/registry.json") },
        )
        // These cases still exit OK, unlike the undecodable registry in the test below, but no
        // output directory is created.
        for ((case, change) in unconfigured) {
            val run = PluginCompilation()
            assertEquals(ExitCode.OK, run.compile(module, change(options(run))), case)
            assertFalse(run.outputDir.exists(), "nothing is written with $case")
        }
    }

    @Test
    fun `each option lands in the configuration under its key`() {
        val processor = LanmerelCommandLineProcessor()
        val configuration = CompilerConfiguration()
        val values = mapOf(
            "capabilityRegistryPath" to "r.json", "outputDir" to "out", "bundleId" to "b",
            "signingKeyPath" to "k.bin", "debugMode" to "TRUE", "minAppVersion" to "12",
            "composeAdapterCatalogPath" to "c.bin",
        )
        // values.getValue throws for any declared option missing from the map, so the map has to
        // name every option the processor declares.
        for (option in processor.pluginOptions) {
            processor.processOption(option, values.getValue(option.optionName), configuration)
        }
        assertEquals("r.json", configuration.get(LanmerelCompilerPlugin.KEY_CAPABILITY_REGISTRY_PATH))
        assertEquals("out", configuration.get(LanmerelCompilerPlugin.KEY_OUTPUT_DIR))
        assertEquals("b", configuration.get(LanmerelCompilerPlugin.KEY_BUNDLE_ID))
        assertEquals("k.bin", configuration.get(LanmerelCompilerPlugin.KEY_SIGNING_KEY_PATH))
        // The string "TRUE" arrives as the Boolean true and "12" as the Int 12, so the processor
        // converts values to each key's type.
        assertEquals(true, configuration.get(LanmerelCompilerPlugin.KEY_DEBUG_MODE))
        assertEquals(12, configuration.get(LanmerelCompilerPlugin.KEY_MIN_APP_VERSION))
        assertEquals("c.bin", configuration.get(LanmerelCompilerPlugin.KEY_CATALOG_PATH))
    }

    @Test
    fun `a registry that cannot be decoded or has another version fails the compilation with the loader's message`() {
        // Maps registry text to a fragment of the expected message. The second entry relies on
        // REGISTRY containing exactly `"version": 1`; if that text were absent, the replace would
        // leave the registry valid and the case would fail.
        val cases = mapOf(
            "{ not json" to "Unexpected JSON token",
            REGISTRY.replace("\"version\": 1", "\"version\": 2") to "Unsupported capability registry version 2",
        )
        for ((text, message) in cases) {
            val run = PluginCompilation()
            val exit = run.compile(module, mapOf("capabilityRegistryPath" to run.file("r.json", text), "outputDir" to run.outputDir.path))
            // Any exit code other than OK passes, and `messages` holds pairs whose second element
            // is the message text.
            assertTrue(exit != ExitCode.OK, "exit $exit for $message")
            assertTrue(run.messages.any { message in it.second }, "expected '$message' in ${run.messages}")
            assertFalse(run.outputDir.exists())
        }
    }

    @Test
    fun `an unreadable catalog warns and falls back to the empty catalog, no path falls back silently`() {
        // A module without Compose calls compiles with any catalog; the compiler shows plain
        // warnings only when there are no errors.
        val plain = mapOf("Home.kt" to IMPORTS + "@LanmerelEntryPoint @Composable fun Home() { }")
        // Maps each expected warning fragment to the catalog bytes. Null writes no file, so the
        // path points at absent.bin in the work directory. The third entry gives the catalog
        // version 9.
        val badCatalogs = mapOf(
            "does not exist; using empty catalog" to null,
            "is malformed (" to "LMAC".toByteArray(),
            "has incompatible version (" to catalogBytes(emptyList(), version = 9),
        )
        for ((warning, bytes) in badCatalogs) {
            val run = PluginCompilation()
            val path = if (bytes == null) File(run.workDir, "absent.bin").path else run.file("c.bin", bytes)
            val options = mapOf("capabilityRegistryPath" to run.file("r.json", REGISTRY), "outputDir" to run.outputDir.path)
            assertEquals(ExitCode.OK, run.compile(plain, options + ("composeAdapterCatalogPath" to path)))
            // A warning must contain both the case's fragment and "using empty catalog", so both
            // the cause and the fallback are reported.
            assertTrue(run.warnings().any { warning in it && "using empty catalog" in it }, "expected '$warning' in ${run.warnings()}")
        }
        // With no catalog option there must be no warning about it. The same run then compiles
        // `module`, and only the error list is checked.
        val noPath = PluginCompilation()
        noPath.compile(plain, mapOf("capabilityRegistryPath" to noPath.file("r.json", REGISTRY), "outputDir" to noPath.outputDir.path))
        assertTrue(noPath.warnings().none { "composeAdapterCatalogPath" in it })
        // With the empty catalog, Compose calls are not admitted.
        noPath.compile(module, mapOf("capabilityRegistryPath" to noPath.file("r.json", REGISTRY), "outputDir" to noPath.outputDir.path))
        assertTrue(noPath.errors().any { "Cannot call '@Composable androidx.compose.foundation.layout.Column'" in it })
    }

    @Test
    fun `the codec reads what the layout says and rejects truncated, trailing and foreign bytes`() {
        // One composable adapter with id 7 and two constructors of the same class whose parameter
        // types differ (Dp and Int) with ids 1 and 2, so lookup by signature has to tell them
        // apart.
        val text = ComposableAdapter(7, "androidx.compose.material3.Text", listOf(ParamDescriptor("text", "kotlin.String", 0)))
        val shapes = listOf(
            ConstructorSignature(1, "androidx.compose.foundation.shape.RoundedCornerShape", listOf("androidx.compose.ui.unit.Dp")),
            ConstructorSignature(2, "androidx.compose.foundation.shape.RoundedCornerShape", listOf("kotlin.Int")),
        )
        val bytes = catalogBytes(listOf(text), shapes)
        val catalog = AdapterCatalogCodec.decode(bytes)
        assertEquals(text, catalog.findComposable("androidx.compose.material3.Text"))
        // findConstructors returns both overloads in the order they were encoded. The signature
        // lookup for listOf("kotlin.Int") selects shapes[1], the entry with id 2.
        assertEquals(shapes, catalog.findConstructors("androidx.compose.foundation.shape.RoundedCornerShape"))
        assertEquals(shapes[1], catalog.findConstructorForSignature("androidx.compose.foundation.shape.RoundedCornerShape", listOf("kotlin.Int")))
        assertFalse(catalog.hasComposable("androidx.compose.material3.Button"))

        // Dropping the last three bytes, appending one zero byte and replacing the first four
        // bytes each give AdapterCatalogMalformedException. A wrong version is a separate
        // exception type.
        assertFailsWith<AdapterCatalogMalformedException> { AdapterCatalogCodec.decode(bytes.copyOf(bytes.size - 3)) }
        assertFailsWith<AdapterCatalogMalformedException> { AdapterCatalogCodec.decode(bytes + 0) }
        assertFailsWith<AdapterCatalogMalformedException> { AdapterCatalogCodec.decode("KTX\u0000".toByteArray() + bytes.copyOfRange(4, bytes.size)) }
        assertFailsWith<AdapterCatalogVersionException> { AdapterCatalogCodec.decode(catalogBytes(listOf(text), version = 2)) }
    }
}
