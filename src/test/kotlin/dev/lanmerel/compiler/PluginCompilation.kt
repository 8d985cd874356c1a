/*
 * Runs the Kotlin JVM compiler inside the test JVM with this plug-in and the Compose compiler
 * plug-in loaded, passing the plug-in's options on the command line and recording every message it
 * reports. compile writes sources into the work directory and hands that directory to compileDir.
 * bundle adds the test registry, a catalog and a fixed bundle id, and after a successful compile
 * it reads the bundle that the IR extension kept. The companion builds adapter catalogs in their
 * binary layout and holds the shared fixtures: the default catalog, the registry and the import
 * header that every test source starts with.
 */
package dev.lanmerel.compiler

import dev.lanmerel.adapters.catalog.ComposableAdapter
import dev.lanmerel.adapters.catalog.ConstructorSignature
import dev.lanmerel.bytecode.KBCFunction
import dev.lanmerel.bytecode.LanmerelBundle
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.file.Files
import org.jetbrains.kotlin.cli.common.ExitCode
import org.jetbrains.kotlin.cli.common.arguments.K2JVMCompilerArguments
import org.jetbrains.kotlin.cli.common.arguments.parseCommandLineArguments
import org.jetbrains.kotlin.cli.common.messages.CompilerMessageSeverity
import org.jetbrains.kotlin.cli.common.messages.CompilerMessageSourceLocation
import org.jetbrains.kotlin.cli.common.messages.MessageCollector
import org.jetbrains.kotlin.cli.jvm.K2JVMCompiler
import org.jetbrains.kotlin.config.Services

/**
 * Compiles Kotlin sources in-process the way the Kotlin compiler loads this plug-in: by
 * `-Xplugin` (its classes directory, found through its service files), followed by the Compose
 * compiler plug-in, with options passed as `-P plugin:dev.lanmerel.compiler:<key>=<value>`.
 */
class PluginCompilation(val workDir: File = Files.createTempDirectory("lanmerel").toFile()) {
    /**
     * The plug-in is told to write bundles here through the outputDir option.
     */
    val outputDir = File(workDir, "out")
    /**
     * Every reported message, in order, with its severity. errors() and warnings() filter this
     * list, and it grows across compiles of one instance unless the compiler calls clear().
     */
    val messages = mutableListOf<Pair<CompilerMessageSeverity, String>>()

    fun compile(sources: Map<String, String>, options: Map<String, String>): ExitCode {
        // All files go into one src directory, so a second compile on the same instance also sees
        // the earlier files.
        val srcDir = File(workDir, "src").apply { mkdirs() }
        sources.forEach { (name, text) -> File(srcDir, name).writeText(text) }
        return compileDir(srcDir, options)
    }

    fun compileDir(srcDir: File, options: Map<String, String>): ExitCode {
        // The test's own classpath, minus the embeddable compiler jar, becomes the classpath the
        // sources compile against. Because of -no-stdlib and -no-reflect, the stdlib and
        // reflection must come from it.
        val classpath = System.getProperty("java.class.path").split(File.pathSeparator)
            .filter { "kotlin-compiler-embeddable" !in it }
        // Class files go to the work directory's classes folder. The plug-in is loaded from its
        // classes directory, then the Compose plug-in from the jar named by the
        // lanmerel.composePluginJar system property, and each option becomes a -P argument.
        val args = listOf(
            srcDir.absolutePath,
            "-d", File(workDir, "classes").absolutePath,
            "-classpath", classpath.joinToString(File.pathSeparator),
            "-no-stdlib", "-no-reflect", "-jvm-target", "17",
            "-Xplugin=${PLUGIN_CLASSES.absolutePath}",
            "-Xplugin=${System.getProperty("lanmerel.composePluginJar")}",
        ) + options.flatMap { (key, value) -> listOf("-P", "plugin:dev.lanmerel.compiler:$key=$value") }
        // Keeps messages instead of printing them. hasErrors uses the same isError test as
        // errors().
        val collector = object : MessageCollector {
            override fun clear() = messages.clear()
            override fun hasErrors() = messages.any { it.first.isError }
            override fun report(severity: CompilerMessageSeverity, message: String, location: CompilerMessageSourceLocation?) {
                messages += severity to message
            }
        }
        // The argument list is parsed as K2JVMCompilerArguments and run with no extra services.
        // The exit code reports the compile's outcome.
        return K2JVMCompiler().exec(collector, Services.EMPTY, parseCommandLineArguments<K2JVMCompilerArguments>(args))
    }

    /**
     * Compiles one source file (after [IMPORTS]) with the test registry and [catalog], and
     * returns the bundle it wrote.
     */
    fun bundle(source: String, catalog: ByteArray = CATALOG): LanmerelBundle {
        // The registry and catalog are written as r.json and c.bin in the work directory, and
        // IMPORTS is put in front of the source.
        val exit = compile(
            mapOf("Home.kt" to IMPORTS + source),
            mapOf(
                "capabilityRegistryPath" to file("r.json", REGISTRY),
                "composeAdapterCatalogPath" to file("c.bin", catalog),
                "outputDir" to outputDir.path,
                "bundleId" to "test",
            ),
        )
        // A failed compile throws with its errors, so a test never reads a bundle from a compile
        // that failed.
        check(exit == ExitCode.OK) { "compilation failed: ${errors()}" }
        // This is read through the extension's class, not through this instance, so it holds
        // whatever bundle was stored there most recently in this JVM.
        return LanmerelIRGenerationExtension.lastCompiledBundle!!
    }

    fun errors(): List<String> = messages.filter { it.first.isError }.map { it.second }
    fun warnings(): List<String> = messages.filter { it.first == CompilerMessageSeverity.WARNING }.map { it.second }

    /** Writes [text] to [name] in the work directory and returns its path. */
    fun file(name: String, text: String): String = File(workDir, name).apply { writeText(text) }.absolutePath
    /**
     * The byte variant, used for catalogs.
     */
    fun file(name: String, bytes: ByteArray): String = File(workDir, name).apply { writeBytes(bytes) }.absolutePath

    companion object {
        /** `adapter-catalog.bin` bytes for [composables] and [constructors], in the codec's layout. */
        fun catalogBytes(
            composables: List<ComposableAdapter>,
            constructors: List<ConstructorSignature> = emptyList(),
            version: Int = 1,
        ): ByteArray {
            val bytes = ByteArrayOutputStream()
            val out = DataOutputStream(bytes)
            // writeBytes keeps the low byte of each char, which gives four one-byte ASCII
            // characters.
            out.writeBytes("LMAC")
            // The version is a 2-byte short, and the composable count a 4-byte int.
            out.writeShort(version)
            out.writeInt(composables.size)
            for (c in composables) {
                // For each composable: a short id, the name through writeUTF (2-byte length,
                // modified UTF-8), the parameter count, then each parameter's name, type and
                // sourceIndex.
                out.writeShort(c.id.toInt()); out.writeUTF(c.fqName); out.writeShort(c.params.size)
                c.params.forEach { out.writeUTF(it.name); out.writeUTF(it.typeFqName); out.writeShort(it.sourceIndex) }
            }
            // Constructors follow the composables: a count, then for each one its id, type name
            // and parameter type names.
            out.writeInt(constructors.size)
            for (c in constructors) {
                out.writeShort(c.id.toInt()); out.writeUTF(c.typeFqName); out.writeShort(c.paramTypeFqNames.size)
                c.paramTypeFqNames.forEach { out.writeUTF(it) }
            }
            return bytes.toByteArray()
        }

        /** A catalog of the composables and the constructor the tests' sources call, in consumer order. */
        val CATALOG: ByteArray = catalogBytes(
            listOf(
                ComposableAdapter(10, "androidx.compose.foundation.layout.Column", emptyList()),
                ComposableAdapter(11, "androidx.compose.foundation.layout.Row", emptyList()),
                ComposableAdapter(12, "androidx.compose.material3.Text", emptyList()),
                ComposableAdapter(13, "androidx.compose.material3.Button", emptyList()),
            ),
            listOf(ConstructorSignature(30, "androidx.compose.foundation.shape.RoundedCornerShape", listOf("androidx.compose.ui.unit.Dp"))),
        )

        /** The function of [bundle] named [name]. */
        fun function(bundle: LanmerelBundle, name: String): KBCFunction =
            bundle.functions.single { bundle.stringPool[it.nameIndex] == name }

        /**
         * This path is relative to the working directory, so tests must run where target/classes
         * holds the plug-in's compiled classes and service files.
         */
        private val PLUGIN_CLASSES = File("target/classes")

        /** A version-1 registry with the capabilities the tests' sources call. */
        val REGISTRY = """
            {"version": 1, "allowedStdlibFqNames": [], "capabilities": [
              {"id": 1, "name": "device_name", "fqName": "app.deviceName", "kind": "SYNC", "parameterTypes": [], "returnType": "kotlin.String"},
              {"id": 2, "name": "fetch_motd", "fqName": "app.fetchMotd", "kind": "SUSPEND", "parameterTypes": ["kotlin.String"], "returnType": "kotlin.String"},
              {"id": 3, "name": "http_get", "fqName": "app.Net.httpGet", "kind": "SYNC", "parameterTypes": ["kotlin.String"], "returnType": "kotlin.String"}
            ]}
        """.trimIndent()

        /** Imports every test source starts with. */
        val IMPORTS = """
            package app
            import androidx.compose.foundation.layout.*
            import androidx.compose.foundation.shape.RoundedCornerShape
            import androidx.compose.material3.*
            import androidx.compose.runtime.*
            import androidx.compose.ui.Modifier
            import androidx.compose.ui.graphics.Color
            import androidx.compose.ui.text.font.FontWeight
            import androidx.compose.ui.unit.dp
            import androidx.compose.ui.unit.sp
            import dev.lanmerel.annotations.*
        """.trimIndent() + "\n"
    }
}
