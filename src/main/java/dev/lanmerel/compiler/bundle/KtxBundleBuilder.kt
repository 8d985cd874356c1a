package dev.lanmerel.compiler.bundle

import dev.lanmerel.bytecode.CapabilityManifest
import dev.lanmerel.bytecode.CapabilityRequirement
import dev.lanmerel.bytecode.KBCComposableDescriptor
import dev.lanmerel.bytecode.KBCFunction
import dev.lanmerel.bytecode.KBCTypeDescriptor
import dev.lanmerel.bytecode.KBCViewModelDescriptor
import dev.lanmerel.bytecode.LanmerelBundle
import dev.lanmerel.bytecode.ManifestEntry
import dev.lanmerel.bytecode.StringPool

/**
 * Mutable bundle builder.
 * Collects strings, functions, type descriptors, and composable metadata,
 * then emits an immutable LanmerelBundle.
 */
class KtxBundleBuilder(
    private val bundleId: String,
    private val minAppVersion: Int = 0
) {
    private val stringPool = StringPool()
    // Mutable slots so functions can be registered up-front and filled in later
    // (see reserveFunctionSlot).
    private val functions = mutableListOf<KBCFunction?>()
    private val typePool = mutableListOf<KBCTypeDescriptor>()
    private val composables = mutableListOf<KBCComposableDescriptor>()
    private val viewModels  = mutableListOf<KBCViewModelDescriptor>()
    private val entryPoints = mutableMapOf<String, Int>()
    private val capabilityManifest = mutableSetOf<CapabilityRequirement>()
    private val adapterManifest = mutableMapOf<Short, ManifestEntry>()
    private val constructorManifest = mutableMapOf<Short, ManifestEntry>()
    private val modifierTable = mutableListOf<ByteArray>()
    private val modifierIndex = mutableMapOf<ModifierKey, Int>()

    /**
     * The index the next [addFunction] call will assign.
     */
    fun nextFunctionIndex(): Int = functions.size

    /**
     * Pre-reserve a slot in the function table and return its index.
     * Fill the slot later via [setFunction].
     */
    fun reserveFunctionSlot(): Int {
        functions.add(null)
        return functions.size - 1
    }

    fun setFunction(index: Int, fn: KBCFunction) {
        // Throws IndexOutOfBoundsException if the index was never reserved or added.
        functions[index] = fn
    }

    /**
     * Replaces the bundle's type pool wholesale with [descriptors].
     */
    fun installTypePool(descriptors: List<KBCTypeDescriptor>) {
        // Clearing first makes repeated installs replace rather than append.
        typePool.clear()
        typePool.addAll(descriptors)
    }

    /**
     * Adds an encoded modifier to the modifier table and returns its index.
     * Byte-for-byte identical entries are deduped, so the same encoding used in N places
     * produces one entry, not N.
     */
    fun internModifier(encoded: ByteArray): Int {
        // The key wraps the caller's array without copying, so callers must not mutate it after
        // interning.
        val key = ModifierKey(encoded)
        return modifierIndex.getOrPut(key) {
            val idx = modifierTable.size
            // The table stores its own copy, so later edits to the caller's array can neither
            // alter a stored entry nor break the key hashed from it.
            modifierTable.add(encoded.copyOf())
            idx
        }
    }

    fun intern(string: String): Int = stringPool.intern(string)

    fun addFunction(fn: KBCFunction): Int {
        // Appends as a fresh slot.
        val idx = functions.size
        functions.add(fn)
        return idx
    }

    fun addComposable(descriptor: KBCComposableDescriptor) {
        composables.add(descriptor)
    }

    /** Add a ViewModel descriptor. */
    fun addViewModel(descriptor: KBCViewModelDescriptor) {
        viewModels.add(descriptor)
    }

    fun addEntryPoint(name: String, descriptor: KBCComposableDescriptor) {
        addComposable(descriptor)
        // A later entry point with the same name overwrites the index, while its descriptor stays
        // in composables.
        entryPoints[name] = descriptor.functionIndex
    }

    fun requireCapability(id: Short, name: String, required: Boolean = true) {
        // Requirements are deduped by set equality, so the same id with a different required flag
        // yields two entries.
        capabilityManifest.add(CapabilityRequirement(id, name, required))
    }

    fun addAdapter(id: Short, name: String, required: Boolean = true) {
        // getOrPut keeps the first registration for an id; a later call with a different name or
        // required flag is ignored.
        adapterManifest.getOrPut(id) { ManifestEntry(id, name, required) }
    }

    fun addConstructor(id: Short, name: String, required: Boolean = true) {
        constructorManifest.getOrPut(id) { ManifestEntry(id, name, required) }
    }

    fun build(): LanmerelBundle {
        // Any slot still null means a function was reserved but never filled.
        val builtFunctions = functions.mapIndexed { idx, fn ->
            fn ?: error("LanmerelBC internal error: function slot $idx was reserved but never emitted")
        }
        return LanmerelBundle(
            bundleId = bundleId,
            formatVersion = 1,
            bytecodeVersion = 1,
            stringPool = stringPool.toList(),
            typePoolEntries = typePool.toList(),
            capabilityManifest = CapabilityManifest(capabilityManifest.toList()),
            functions = builtFunctions,
            composables = composables.toList(),
            viewModels  = viewModels.toList(),
            entryPoints = entryPoints.toMap(),
            debugInfo = ByteArray(0),
            adapterManifest = adapterManifest.values.sortedBy { it.id },
            constructorManifest = constructorManifest.values.sortedBy { it.id },
            modifierTable = modifierTable.map { it.copyOf() },
            minAppVersion = minAppVersion
        )
    }

    /**
     * Wraps the raw bytes so arrays compare by content in the modifierIndex map; a bare ByteArray
     * key would use identity and never dedupe.
     */
    private class ModifierKey(private val bytes: ByteArray) {
        /**
         * The hash is cached once, which relies on the wrapped bytes never changing after
         * construction.
         */
        private val hash = bytes.contentHashCode()
        override fun equals(other: Any?): Boolean =
            other is ModifierKey && bytes.contentEquals(other.bytes)
        override fun hashCode(): Int = hash
    }
}
