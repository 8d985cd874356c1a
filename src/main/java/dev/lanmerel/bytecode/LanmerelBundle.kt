package dev.lanmerel.bytecode

/**
 * Everything a `.ktx` file holds, as built by the compiler plug-in's bundle builder. Strings
 * elsewhere in the bundle are indices into [stringPool]; functions are referred to by their
 * index in [functions], types by their index in [typePoolEntries].
 */
class LanmerelBundle(
    val bundleId: String,
    val formatVersion: Int,
    val bytecodeVersion: Int,
    val stringPool: List<String>,
    val typePoolEntries: List<KBCTypeDescriptor>,
    val capabilityManifest: CapabilityManifest,
    val functions: List<KBCFunction>,
    val composables: List<KBCComposableDescriptor>,
    val viewModels: List<KBCViewModelDescriptor>,
    /** Entry point simple name → function index. */
    val entryPoints: Map<String, Int>,
    val debugInfo: ByteArray,
    val adapterManifest: List<ManifestEntry>,
    val constructorManifest: List<ManifestEntry>,
    /** Encoded modifier chains, referred to by [KBCValue.ModifierRef]. */
    val modifierTable: List<ByteArray>,
    val minAppVersion: Int,
)

/** The kind of a module value type in the type pool. */
enum class TypeKind { CLASS, DATA_CLASS, SEALED_CLASS, ENUM, OBJECT, INTERFACE }

/**
 * A module value type. Fields are addressed by ordinal; a field or super type that is not itself
 * in the type pool has index -1.
 */
data class KBCTypeDescriptor(
    val fqName: String,
    val kind: TypeKind,
    val fieldNames: List<String>,
    val fieldTypeIndices: List<Int>,
    val superTypeIndex: Int,
)

/**
 * One KBC function. Registers `0 until captureCount` hold the captured values of a lambda, the
 * next `paramCount` its parameters (receivers first). [continuations] maps each suspension
 * point id to the instruction offset execution resumes at. [lines] holds each instruction's
 * source line and is filled only in debug mode.
 */
data class KBCFunction(
    val nameIndex: Int,
    val paramCount: Int,
    val captureCount: Int,
    val registerCount: Int,
    val isSuspend: Boolean,
    val instructions: List<KBCInstruction>,
    val continuations: Map<Int, Int>,
    val lines: List<Int>,
)

/** A composable (or entry point) of the module: its FqName and the function that renders it. */
data class KBCComposableDescriptor(
    val nameIndex: Int,
    val functionIndex: Int,
    val paramCount: Int,
)

/**
 * A view model: its type in the type pool, the function that runs its property initialisers and
 * init blocks, and its member functions by name.
 */
data class KBCViewModelDescriptor(
    val nameIndex: Int,
    val typeIndex: Int,
    val initFunctionIndex: Int,
    val members: Map<String, Int>,
)

/** The capabilities the bundle needs from its host. */
data class CapabilityManifest(val requirements: List<CapabilityRequirement>)

/** One capability the bundle calls. */
data class CapabilityRequirement(val id: Short, val name: String, val required: Boolean)

/** One adapter or constructor the bundle calls. */
data class ManifestEntry(val id: Short, val name: String, val required: Boolean)
