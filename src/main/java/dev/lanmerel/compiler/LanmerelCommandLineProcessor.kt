/*
 * Declares the plugin's command-line options and copies each value it receives into the compiler
 * configuration under a key from LanmerelCompilerPlugin. The compiler first reads pluginOptions to
 * accept the option names, then calls processOption once for each option given. Every option is
 * optional. Two values are converted here: a boolean for debugMode and an Int for minAppVersion.
 */
package dev.lanmerel.compiler

import com.google.auto.service.AutoService
import org.jetbrains.kotlin.compiler.plugin.AbstractCliOption
import org.jetbrains.kotlin.compiler.plugin.CliOption
import org.jetbrains.kotlin.compiler.plugin.CommandLineProcessor
import org.jetbrains.kotlin.config.CompilerConfiguration

/**
 * Registers the class as a CommandLineProcessor service so the compiler can find it through
 * ServiceLoader without any explicit wiring.
 */
@AutoService(CommandLineProcessor::class)
class LanmerelCommandLineProcessor : CommandLineProcessor {

    /**
     * Options are passed to this processor under this id, so it must match the id the Gradle side
     * uses.
     */
    override val pluginId: String = PLUGIN_ID

    override val pluginOptions: Collection<AbstractCliOption> = listOf(
        CliOption(
            optionName = "capabilityRegistryPath",
            valueDescription = "<path>",
            description = "Path to lanmerel-capabilities.json",
            required = false,
        ),
        CliOption(
            optionName = "outputDir",
            valueDescription = "<path>",
            description = "Output directory for .ktx bundle files",
            required = false,
        ),
        CliOption(
            optionName = "bundleId",
            valueDescription = "<uuid>",
            description = "UUID for the compiled bundle",
            required = false,
        ),
        CliOption(
            optionName = "signingKeyPath",
            valueDescription = "<path>",
            description = "Path to Ed25519 private key file for bundle signing",
            required = false,
        ),
        CliOption(
            optionName = "debugMode",
            valueDescription = "true|false",
            description = "Include debug info in emitted bundle",
            required = false,
        ),
        CliOption(
            optionName = "minAppVersion",
            valueDescription = "<int>",
            description = "Minimum host APK versionCode required to activate the produced bundle. " +
                "Default 0 (universally compatible). Compared against PackageInfo.longVersionCode " +
                "at bundle load time per ADR-0003 §4.3.",
            required = false,
        ),
        CliOption(
            optionName = "composeAdapterCatalogPath",
            valueDescription = "<path>",
            description = "Path to a binary `adapter-catalog.bin` produced by the LanmerelVM KSP " +
                "processor (extracted from the user's compileClasspath by the Gradle plugin). " +
                "Drives COMPOSABLE_CALL + CONSTRUCT_JVM lowering. Optional — when absent the " +
                "plugin uses an empty catalog (graceful degradation for tests + bootstrap; " +
                "bundles compiling against an empty catalog will fail validation on any " +
                "standard composable call).",
            required = false,
        ),
    )

    override fun processOption(option: AbstractCliOption, value: String, configuration: CompilerConfiguration) {
        // A name with no branch is ignored because the when has no else. debugMode becomes true
        // only for "true" in any letter case, so "yes" gives false. minAppVersion falls back to 0
        // when the value isn't an integer, so "12" gives 12 and "12x" gives 0. The other values
        // are stored as plain strings.
        when (option.optionName) {
            "outputDir" -> configuration.put(LanmerelCompilerPlugin.KEY_OUTPUT_DIR, value)
            "bundleId" -> configuration.put(LanmerelCompilerPlugin.KEY_BUNDLE_ID, value)
            "debugMode" -> configuration.put(LanmerelCompilerPlugin.KEY_DEBUG_MODE, value.toBoolean())
            "capabilityRegistryPath" -> configuration.put(LanmerelCompilerPlugin.KEY_CAPABILITY_REGISTRY_PATH, value)
            "signingKeyPath" -> configuration.put(LanmerelCompilerPlugin.KEY_SIGNING_KEY_PATH, value)
            "minAppVersion" -> configuration.put(LanmerelCompilerPlugin.KEY_MIN_APP_VERSION, value.toIntOrNull() ?: 0)
            "composeAdapterCatalogPath" -> configuration.put(LanmerelCompilerPlugin.KEY_CATALOG_PATH, value)
        }
    }

    companion object {
        /**
         * Shared as a constant so the id can be used without an instance of the processor.
         */
        const val PLUGIN_ID = "dev.lanmerel.compiler"
    }
}
