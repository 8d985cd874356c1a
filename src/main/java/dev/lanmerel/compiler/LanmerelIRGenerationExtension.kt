package dev.lanmerel.compiler

import dev.lanmerel.adapters.catalog.ComposeAdapterCatalog
import dev.lanmerel.bundle.Ed25519Signer
import dev.lanmerel.bundle.KtxWriter
import dev.lanmerel.bytecode.LanmerelBundle
import dev.lanmerel.compiler.bundle.KtxBundleBuilder
import dev.lanmerel.compiler.diagnostics.LanmerelCompilationError
import dev.lanmerel.compiler.emit.KBCEmitter
import dev.lanmerel.compiler.emit.KbcClosureCollector
import dev.lanmerel.compiler.registry.LoadedCapabilityRegistry
import java.io.File
import org.jetbrains.kotlin.backend.common.extensions.IrGenerationExtension
import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.cli.common.messages.CompilerMessageSeverity
import org.jetbrains.kotlin.cli.common.messages.MessageCollector
import org.jetbrains.kotlin.ir.declarations.IrModuleFragment
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.util.hasAnnotation
import org.jetbrains.kotlin.ir.util.kotlinFqName
import org.jetbrains.kotlin.ir.visitors.acceptVoid

/**
 * IR generation extension. Runs after IR construction.
 *
 * Phases:
 * 1. Collect all `@Lanmerel` declarations
 * 2. Validate call graphs against the capability registry (CapabilityValidator)
 * 3. Emit KBC bytecode (KBCEmitter)
 * 4. Build the bundle and sign it with Ed25519 if a signing key is configured
 * 5. Serialise the .ktx bundle (KtxWriter) and write the output artifact
 */
class LanmerelIRGenerationExtension(
    private val registry: LoadedCapabilityRegistry,
    private val catalog: ComposeAdapterCatalog,
    private val outputDir: File,
    private val bundleId: String,
    private val signingKeyPath: File?,
    private val debugMode: Boolean,
    private val minAppVersion: Int,
    private val messageCollector: MessageCollector
) : IrGenerationExtension {

    override fun generate(moduleFragment: IrModuleFragment, pluginContext: IrPluginContext) {
        val collector = LanmerelDeclarationCollector()
        moduleFragment.acceptVoid(collector)

        // View models alone are enough to produce a bundle, even with no lanmerel functions.
        if (collector.lanmerelFunctions.isEmpty() && collector.lanmerelViewModels.isEmpty()) {
            // No @Lanmerel declarations — nothing to do
            return
        }

        messageCollector.report(CompilerMessageSeverity.LOGGING, "LanmerelBC: Found ${collector.lanmerelFunctions.size} functions, ${collector.lanmerelViewModels.size} view models, ${collector.lanmerelEntryPoints.size} entry points")

        // Register the lanmerel functions and the module's top-level functions with the validator,
        // then validate every lanmerel function and every view model function.
        val validator = CapabilityValidator(registry, catalog, pluginContext)
        // Both registrations have to finish before any validate call, so that calls between lanmerel
        // functions and to module helpers resolve no matter which function is validated first.
        // View model members are emitted as functions of the bundle too, so calls to them resolve.
        validator.registerLanmerelFunctions(collector.lanmerelFunctions + collector.lanmerelViewModels.flatMap { vm ->
            vm.declarations.filterIsInstance<IrSimpleFunction>().filter { !it.isFakeOverride }
        })
        validator.registerModuleFunctions(collector.allTopLevelFunctions)
        val allErrors = buildList<LanmerelCompilationError> {
            collector.lanmerelFunctions.forEach { addAll(validator.validate(it)) }
            // Every simple function declared in a view model is validated, including non-lanmerel
            // members, so one of them can block the bundle.
            collector.lanmerelViewModels.forEach { vm ->
                vm.declarations.filterIsInstance<IrSimpleFunction>().forEach { addAll(validator.validate(it)) }
            }
        }

        // All errors are reported before returning, so the user sees every violation in one pass;
        // no bundle is written and any earlier output file stays as it was.
        if (allErrors.isNotEmpty()) {
            allErrors.forEach { error ->
                messageCollector.report(CompilerMessageSeverity.ERROR, error.formattedMessage, error.location)
            }
            return
        }

        // Emit KBC bytecode
        val bundleBuilder = KtxBundleBuilder(bundleId, minAppVersion)
        val kbcEmitter = KBCEmitter(pluginContext, registry, catalog, bundleBuilder, debugMode, messageCollector)
        emitDeclarations(collector, kbcEmitter, bundleBuilder)
        reportRemapSummary(kbcEmitter)

        // mkdirs result is ignored; a directory that cannot be created shows up as a failure in
        // writeBytes below.
        outputDir.mkdirs()
        // The type pool is finalized only after every declaration has been emitted and before
        // build, since emission can still add types to it.
        kbcEmitter.finalizeTypePool()

        // Build, sign and serialise the .ktx bundle.
        val bundle = bundleBuilder.build()
        // Set before writing, so if signing or writing throws, lastCompiledBundle and
        // lastCompiledOutputFile can refer to different compilations.
        lastCompiledBundle = bundle
        val signer = loadSigner()
        val writer = KtxWriter(debugMode, true)
        val ktxBytes = writer.write(bundle, signer)
        val outputFile = File(outputDir, "$bundleId.ktx")
        outputFile.writeBytes(ktxBytes)
        lastCompiledOutputFile = outputFile

        // Reported as a warning rather than info, so the summary appears in normal build output.
        messageCollector.report(
            CompilerMessageSeverity.WARNING,
            "LanmerelBC: Compilation complete — ${bundle.functions.size} functions emitted, " +
                "${bundle.composables.size} composables, ${bundle.viewModels.size} view models, " +
                "${bundle.entryPoints.size} entry points. Bundle ID: $bundleId. " +
                "Wrote ${ktxBytes.size} bytes to ${outputFile.absolutePath}" +
                if (signer == null) " (unsigned)" else " (signed)"
        )
    }

    private fun emitDeclarations(collector: LanmerelDeclarationCollector, kbcEmitter: KBCEmitter, bundleBuilder: KtxBundleBuilder) {
        // View model descriptors and every planned function are reserved before any body is
        // emitted, so a call can refer to a function emitted later in this method.
        kbcEmitter.reserveViewModelDescriptors(collector.lanmerelViewModels)
        val vmMembers = collector.lanmerelViewModels.flatMap { kbcEmitter.viewModelMembers(it) }
        val composableSet = collector.lanmerelComposables.toHashSet()
        // Helper candidates are top-level functions that are not lanmerel composables, capability
        // stubs, registry capabilities or allowed stdlib; only the ones reachable from composables
        // or view models (their members and initialisers) are linked.
        val helperCandidates = collector.allTopLevelFunctions.filter {
            val fqName = it.kotlinFqName.asString()
            it !in composableSet &&
                !it.hasAnnotation(LanmerelAnnotations.LANMEREL_CAPABILITY_STUB) &&
                registry.getCapability(fqName) == null &&
                !registry.isAllowedStdlib(fqName)
        }
        val linkedHelpers = KbcClosureCollector.collect(
            collector.lanmerelComposables + collector.lanmerelViewModels,
            helperCandidates
        )
        kbcEmitter.reservePlannedFunctions(collector.lanmerelComposables + linkedHelpers + vmMembers)

        // Entry points are emitted separately below under their own names.
        collector.lanmerelComposables
            .filter { !it.isLanmerelEntryPoint() }
            .forEach { bundleBuilder.addComposable(kbcEmitter.emitComposable(it)) }

        // An entry point is emitted with the same emitComposable path but registered under its
        // simple name, so two entry points with the same short name in different packages would
        // share a name.
        collector.lanmerelEntryPoints.forEach { fn ->
            bundleBuilder.addEntryPoint(fn.name.asString(), kbcEmitter.emitComposable(fn))
        }

        // Helpers are only emitted, never added to the builder here, so they presumably reach the
        // bundle through the emitter's bundleBuilder.
        linkedHelpers.forEach { kbcEmitter.emitHelper(it) }

        // Emit view models.
        collector.lanmerelViewModels.forEach { cls ->
            bundleBuilder.addViewModel(kbcEmitter.emitViewModel(cls))
        }
    }

    private fun reportRemapSummary(kbcEmitter: KBCEmitter) {
        val summary = kbcEmitter.composeRemapSummary() ?: return
        messageCollector.report(CompilerMessageSeverity.INFO, summary)
    }

    /**
     * Resolve the build-time signing key to an [Ed25519Signer], or `null` for an unsigned bundle.
     * Missing or wrongly sized keys fail soft (warning + unsigned).
     */
    private fun loadSigner(): Ed25519Signer? {
        val keyFile = signingKeyPath ?: return null
        // A directory at the key path is reported as "does not exist" as well.
        if (!keyFile.exists() || !keyFile.isFile) {
            messageCollector.report(
                CompilerMessageSeverity.WARNING,
                "LanmerelBC: signingKeyPath='${keyFile.absolutePath}' does not exist — emitting unsigned bundle",
            )
            return null
        }
        val keyBytes = keyFile.readBytes()
        // The file must hold the raw 32-byte Ed25519 private key; any other length, including PEM
        // or hex text, produces an unsigned bundle instead of an error.
        if (keyBytes.size != 32) {
            messageCollector.report(
                CompilerMessageSeverity.WARNING,
                "LanmerelBC: signing key at '${keyFile.absolutePath}' must be " +
                    "32 bytes (got ${keyBytes.size}) — emitting unsigned bundle",
            )
            return null
        }
        return Ed25519Signer(keyBytes)
    }

    companion object {
        /** Most recently built bundle produced by [generate]. */
        @Volatile
        internal var lastCompiledBundle: LanmerelBundle? = null

        /** Path of the most recently emitted `.ktx` artifact. */
        @Volatile
        internal var lastCompiledOutputFile: File? = null
    }
}
