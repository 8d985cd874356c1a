package dev.lanmerel.compiler

import com.google.auto.service.AutoService
import dev.lanmerel.adapters.catalog.AdapterCatalogCodec
import dev.lanmerel.adapters.catalog.AdapterCatalogMalformedException
import dev.lanmerel.adapters.catalog.AdapterCatalogVersionException
import dev.lanmerel.adapters.catalog.ComposeAdapterCatalog
import dev.lanmerel.compiler.registry.CapabilityRegistryLoader
import java.io.File
import java.util.UUID
import org.jetbrains.kotlin.backend.common.extensions.IrGenerationExtension
import org.jetbrains.kotlin.cli.common.CLIConfigurationKeys
import org.jetbrains.kotlin.cli.common.messages.CompilerMessageSeverity
import org.jetbrains.kotlin.cli.common.messages.MessageCollector
import org.jetbrains.kotlin.compiler.plugin.CompilerPluginRegistrar
import org.jetbrains.kotlin.compiler.plugin.ExperimentalCompilerApi
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.jetbrains.kotlin.config.CompilerConfigurationKey

/**
 * LanmerelBC Kotlin 2.x compiler plugin entry point.
 *
 * Registers the [LanmerelIRGenerationExtension] which walks the IR tree, validates lanmerel functions
 * against the capability registry, and emits .ktx bundle files.
 *
 * ## Compiler plugin argument keys
 *
 * | Key | Type | Description |
 * |---|---|---|
 * | `capabilityRegistryPath` | String | Path to the capability registry file |
 * | `outputDir` | String | Directory for emitted .ktx bundles |
 * | `bundleId` | String | ID of the bundle being compiled (random UUID if unset) |
 * | `signingKeyPath` | String | Path to 32-byte Ed25519 private key file |
 * | `debugMode` | Boolean | Debug mode for emission and bundle writing |
 * | `composeAdapterCatalogPath` | String | Path to the Compose adapter catalog |
 * | `minAppVersion` | Int | Minimum app version for the bundle |
 */
@OptIn(ExperimentalCompilerApi::class)
@AutoService(CompilerPluginRegistrar::class)
class LanmerelCompilerPlugin : CompilerPluginRegistrar() {

    override val supportsK2: Boolean = true

    @OptIn(ExperimentalCompilerApi::class)
    override fun ExtensionStorage.registerExtensions(configuration: CompilerConfiguration) {
        // Without a registry path the plugin registers nothing, so the whole module compiles with
        // no lanmerel validation and no bundle output.
        val registryPathStr = configuration.get(KEY_CAPABILITY_REGISTRY_PATH) ?: run {
            // No registry path — no lanmerel functions expected, skip
            return
        }
        // A registry path without an output directory also disables the plugin silently; nothing
        // is reported.
        val outputDirStr = configuration.get(KEY_OUTPUT_DIR) ?: return

        val registryFile = File(registryPathStr)
        // A registry path that does not exist is treated the same as no path, with no warning,
        // unlike a missing catalog or signing key.
        if (!registryFile.exists()) return

        // Loader failures are not caught here, so a registry file that exists but cannot be loaded
        // fails the compilation.
        val registry = CapabilityRegistryLoader().load(registryFile)
        // Resolve the message collector BEFORE loading the adapter catalog so loader
        // diagnostics (missing path, malformed file, version mismatch) reach the user.
        val messageCollector = configuration.get(CLIConfigurationKeys.MESSAGE_COLLECTOR_KEY)
            ?: MessageCollector.NONE
        val catalog = loadAdapterCatalog(
            path = configuration.get(KEY_CATALOG_PATH),
            messageCollector = messageCollector,
        )

        val outputDir = File(outputDirStr)
        // When no bundle ID is given, every compilation gets a fresh random UUID, so the output
        // file name changes from build to build.
        val bundleId = configuration.get(KEY_BUNDLE_ID) ?: UUID.randomUUID().toString()
        val signingKeyPath = configuration.get(KEY_SIGNING_KEY_PATH)?.let { File(it) }
        val debugMode = configuration.get(KEY_DEBUG_MODE) ?: false
        // A missing minimum app version is passed on as 0.
        val minAppVersion = configuration.get(KEY_MIN_APP_VERSION) ?: 0

        IrGenerationExtension.registerExtension(LanmerelIRGenerationExtension(
            registry = registry,
            catalog = catalog,
            outputDir = outputDir,
            bundleId = bundleId,
            signingKeyPath = signingKeyPath,
            debugMode = debugMode,
            minAppVersion = minAppVersion,
            messageCollector = messageCollector
        ))
    }

    /**
     * Load the Compose adapter catalog from a build-generated binary path.
     *
     * The decoder is [AdapterCatalogCodec]. A missing, malformed or incompatible catalog
     * is reported as a warning and the empty catalog is used instead.
     */
    private fun loadAdapterCatalog(
        path: String?,
        messageCollector: MessageCollector,
    ): ComposeAdapterCatalog {
        // A null path is the only case that falls back to the empty catalog without a warning.
        if (path == null) {
            // No catalog configured; use the empty catalog.
            return ComposeAdapterCatalog.EMPTY
        }
        val file = File(path)
        if (!file.exists()) {
            messageCollector.report(
                CompilerMessageSeverity.WARNING,
                "LanmerelBC: composeAdapterCatalogPath='$path' does not exist; using empty catalog. " +
                    "Standard Compose adapter calls will fail validation.",
            )
            return ComposeAdapterCatalog.EMPTY
        }
        // Only malformed and version errors fall back here; I/O errors from readBytes and any
        // other exception from decode propagate and fail the build.
        return try {
            AdapterCatalogCodec.decode(file.readBytes())
        } catch (e: AdapterCatalogMalformedException) {
            messageCollector.report(
                CompilerMessageSeverity.WARNING,
                "LanmerelBC: composeAdapterCatalogPath='$path' is malformed (${e.message}); using empty catalog.",
            )
            ComposeAdapterCatalog.EMPTY
        } catch (e: AdapterCatalogVersionException) {
            messageCollector.report(
                CompilerMessageSeverity.WARNING,
                "LanmerelBC: composeAdapterCatalogPath='$path' has incompatible version (${e.message}); using empty catalog.",
            )
            ComposeAdapterCatalog.EMPTY
        }
    }

    companion object {
        val KEY_CAPABILITY_REGISTRY_PATH = CompilerConfigurationKey.create<String>("lanmerel.capabilityRegistryPath")
        val KEY_OUTPUT_DIR = CompilerConfigurationKey.create<String>("lanmerel.outputDir")
        val KEY_BUNDLE_ID = CompilerConfigurationKey.create<String>("lanmerel.bundleId")
        val KEY_SIGNING_KEY_PATH = CompilerConfigurationKey.create<String>("lanmerel.signingKeyPath")
        val KEY_DEBUG_MODE = CompilerConfigurationKey.create<Boolean>("lanmerel.debugMode")
        val KEY_CATALOG_PATH = CompilerConfigurationKey.create<String>("lanmerel.composeAdapterCatalogPath")
        val KEY_MIN_APP_VERSION = CompilerConfigurationKey.create<Int>("lanmerel.minAppVersion")
    }
}
