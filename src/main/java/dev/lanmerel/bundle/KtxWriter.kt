package dev.lanmerel.bundle

import dev.lanmerel.bytecode.KBCFunction
import dev.lanmerel.bytecode.KBCInstruction
import dev.lanmerel.bytecode.KBCInstruction.*
import dev.lanmerel.bytecode.KBCValue
import dev.lanmerel.bytecode.LanmerelBundle
import dev.lanmerel.bytecode.ManifestEntry
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/**
 * Serialises a [LanmerelBundle] into a `.ktx` file.
 *
 * All numbers are big-endian. `str` is a `u32` byte length and UTF-8 bytes; `list<T>` is a `u32`
 * count and its items.
 *
 * ```
 * magic              4 bytes "KTX\u0000"
 * formatVersion      u16
 * bytecodeVersion    u16
 * bundleId           str
 * minAppVersion      i32
 * flags              u8     bit 0 signed, bit 1 debug part present
 * stringPool         list<str>
 * typePool           list<{ fqName str, kind u8 (TypeKind ordinal),
 *                           fields list<{ name str, typeIndex i32 }>, superTypeIndex i32 }>
 * capabilityManifest list<{ id i16, name str, required u8 }>   empty unless manifests are written
 * adapterManifest    list<{ id i16, name str, required u8 }>   likewise
 * constructorManifest list<{ id i16, name str, required u8 }>  likewise
 * modifierTable      list<{ length u32, bytes }>               see KBCModifierCodec
 * functions          list<{ nameIndex i32, paramCount u16, captureCount u16, registerCount u16,
 *                           isSuspend u8, continuations list<{ id i32, offset i32 }>,
 *                           instructions list<instruction> }>
 * composables        list<{ nameIndex i32, functionIndex i32, paramCount u16 }>
 * viewModels         list<{ nameIndex i32, typeIndex i32, initFunctionIndex i32,
 *                           members list<{ name str, functionIndex i32 }> }>
 * entryPoints        list<{ name str, functionIndex i32 }>     sorted by name
 * -- debug mode only --
 * debugInfo          u32 length, bytes
 * lineTables         one per function: list<i32>, the source line of each instruction
 * -- signed only --
 * signature          64 bytes, Ed25519 over every byte before it
 * ```
 *
 * An instruction is its opcode (`u8`, [KBCInstruction.opcode]) and its operands in declaration
 * order: a register, index, offset or id as i32 (a capability, adapter or constructor id as
 * i16), a register list as `list<i32>`, a value as [KBCValue.tag] (`u8`) and its fields (`Int` i32,
 * `Float` f32, `Boolean` and `Byte` u8, a capture list as `list<i32>`), a value list as
 * `list<value>`.
 *
 * @param debugMode whether the debug part is written.
 * @param writeManifests whether the capability, adapter and constructor manifests are written;
 *   without them the host cannot check its capabilities before loading the bundle.
 */
class KtxWriter(private val debugMode: Boolean, private val writeManifests: Boolean) {

    /**
     * A null signer leaves flag bit 0 clear and appends no signature bytes.
     */
    fun write(bundle: LanmerelBundle, signer: Ed25519Signer?): ByteArray {
        val bytes = ByteArrayOutputStream()
        val out = DataOutputStream(bytes)
        out.write(MAGIC)
        // writeShort keeps only the low 16 bits of its argument.
        out.writeShort(bundle.formatVersion)
        out.writeShort(bundle.bytecodeVersion)
        writeString(out, bundle.bundleId)
        out.writeInt(bundle.minAppVersion)
        // For example, a signed debug bundle gets 1 or 2, which is 3.
        out.writeByte((if (signer != null) FLAG_SIGNED else 0) or (if (debugMode) FLAG_DEBUG else 0))

        writeList(out, bundle.stringPool) { writeString(out, it) }
        writeList(out, bundle.typePoolEntries) { type ->
            writeString(out, type.fqName)
            // The ordinal is stored, so reordering TypeKind changes what existing files mean.
            out.writeByte(type.kind.ordinal)
            // fieldNames and fieldTypeIndices are paired by position. The count written is the
            // number of field names.
            writeList(out, type.fieldNames.indices.toList()) { i ->
                writeString(out, type.fieldNames[i])
                out.writeInt(type.fieldTypeIndices[i])
            }
            out.writeInt(type.superTypeIndex)
        }
        // Requirements are mapped to ManifestEntry so that all three manifests share one writer.
        val capabilities = bundle.capabilityManifest.requirements.map { ManifestEntry(it.id, it.name, it.required) }
        // The file order is fixed: capabilities, then adapters, then constructors.
        for (manifest in listOf(capabilities, bundle.adapterManifest, bundle.constructorManifest)) {
            // Without manifests, each list is still written, with a count of 0, so the layout
            // after it does not move.
            writeList(out, if (writeManifests) manifest else emptyList()) { entry ->
                out.writeShort(entry.id.toInt())
                writeString(out, entry.name)
                out.writeBoolean(entry.required)
            }
        }
        writeList(out, bundle.modifierTable) { entry ->
            out.writeInt(entry.size)
            out.write(entry)
        }
        // Functions come before composables, view models and entry points, all of which refer to
        // them by index.
        writeList(out, bundle.functions) { writeFunction(out, it) }
        writeList(out, bundle.composables) { c ->
            out.writeInt(c.nameIndex)
            out.writeInt(c.functionIndex)
            out.writeShort(c.paramCount)
        }
        writeList(out, bundle.viewModels) { vm ->
            out.writeInt(vm.nameIndex)
            out.writeInt(vm.typeIndex)
            out.writeInt(vm.initFunctionIndex)
            writeNamedIndices(out, vm.members)
        }
        // Entry points are sorted by name, so the same bundle always yields the same bytes.
        writeNamedIndices(out, bundle.entryPoints)

        if (debugMode) {
            out.writeInt(bundle.debugInfo.size)
            out.write(bundle.debugInfo)
            // There is one line table per function, in the same order as the functions list. Each
            // table has one entry per instruction.
            for (fn in bundle.functions) writeList(out, fn.lines) { out.writeInt(it) }
        }
        // This makes sure every written byte is in the buffer before the buffer is read for
        // signing.
        out.flush()
        // The signature covers the header through the debug part. The 64 signature bytes
        // themselves are appended after it and are not covered.
        if (signer != null) out.write(signer.sign(bytes.toByteArray()))
        return bytes.toByteArray()
    }

    private fun writeFunction(out: DataOutputStream, fn: KBCFunction) {
        out.writeInt(fn.nameIndex)
        out.writeShort(fn.paramCount)
        out.writeShort(fn.captureCount)
        out.writeShort(fn.registerCount)
        out.writeBoolean(fn.isSuspend)
        // Continuations are sorted by id so the output does not depend on the map's iteration
        // order.
        writeList(out, fn.continuations.entries.sortedBy { it.key }) { (id, offset) ->
            out.writeInt(id)
            out.writeInt(offset)
        }
        writeList(out, fn.instructions) { writeInstruction(out, it) }
    }

    private fun writeInstruction(out: DataOutputStream, instruction: KBCInstruction) {
        // writeByte keeps the low 8 bits, so opcodes must fit in one byte.
        out.writeByte(instruction.opcode)
        val ints = { values: IntArray -> values.forEach { out.writeInt(it) } }
        val regs = { values: List<Int> -> writeList(out, values) { out.writeInt(it) } }
        val value = { v: KBCValue -> writeValue(out, v) }
        val values = { vs: List<KBCValue> -> writeList(out, vs) { writeValue(out, it) } }
        // Capability, adapter and constructor ids are written as i16, while other indices are
        // written as i32.
        val id = { v: Short -> out.writeShort(v.toInt()) }
        when (instruction) {
            is LoadConst -> { ints(intArrayOf(instruction.dst)); value(instruction.value) }
            is Move -> ints(intArrayOf(instruction.dst, instruction.src))
            is Jump -> ints(intArrayOf(instruction.target))
            is JumpIfFalse -> ints(intArrayOf(instruction.cond, instruction.target))
            is JumpIfNotDefault -> ints(intArrayOf(instruction.src, instruction.target))
            is Return -> ints(intArrayOf(instruction.src))
            is Throw -> ints(intArrayOf(instruction.src))
            is Concat -> { ints(intArrayOf(instruction.dst)); regs(instruction.partRegs) }
            is TypeCheck -> ints(intArrayOf(instruction.dst, instruction.src, instruction.typeNameIndex))
            is CallFunction -> { ints(intArrayOf(instruction.dst, instruction.functionIndex)); regs(instruction.argRegs) }
            is CallNamed -> {
                // A receiverReg of -1, meaning no receiver, is still written as a full i32.
                ints(intArrayOf(instruction.dst, instruction.nameIndex, instruction.receiverReg)); regs(instruction.argRegs)
            }
            is InvokeCapability -> { ints(intArrayOf(instruction.dst)); id(instruction.capabilityId); regs(instruction.argRegs) }
            is InvokeCapabilityFlow -> { ints(intArrayOf(instruction.dst)); id(instruction.capabilityId); regs(instruction.argRegs) }
            is InvokeCapabilitySuspend -> { ints(intArrayOf(instruction.dst)); id(instruction.capabilityId); regs(instruction.argRegs) }
            is SuspendPoint -> ints(intArrayOf(instruction.id))
            is ResumeValue -> ints(intArrayOf(instruction.dst))
            is InvokeCapabilityComposable -> { id(instruction.capabilityId); values(instruction.args) }
            is ComposableCall -> { id(instruction.adapterId); values(instruction.args) }
            is Construct -> { ints(intArrayOf(instruction.dst)); id(instruction.constructorId); values(instruction.args) }
            is NewObject -> { ints(intArrayOf(instruction.dst, instruction.typeIndex)); regs(instruction.argRegs) }
            is GetField -> ints(intArrayOf(instruction.dst, instruction.objectReg, instruction.ordinal))
            is SetField -> ints(intArrayOf(instruction.objectReg, instruction.ordinal, instruction.src))
            is GetObject -> ints(intArrayOf(instruction.dst, instruction.typeIndex))
            is GetEnumEntry -> ints(intArrayOf(instruction.dst, instruction.typeIndex, instruction.nameIndex))
            is Remember -> { ints(intArrayOf(instruction.dst)); regs(instruction.keyRegs); value(instruction.calculation) }
            is MutableStateOf -> ints(intArrayOf(instruction.dst, instruction.initial))
            is DerivedStateOf -> { ints(intArrayOf(instruction.dst)); value(instruction.calculation) }
            is LaunchedEffect -> { regs(instruction.keyRegs); value(instruction.block) }
            is SideEffect -> value(instruction.effect)
            is DisposableEffect -> { regs(instruction.keyRegs); value(instruction.effect) }
            is OnDispose -> { ints(intArrayOf(instruction.dst)); value(instruction.block) }
            is CollectAsState -> ints(intArrayOf(instruction.dst, instruction.flowReg, instruction.initial))
            is StateGet -> ints(intArrayOf(instruction.dst, instruction.stateReg))
            is StateSet -> ints(intArrayOf(instruction.stateReg, instruction.src))
            is NewStateFlow -> ints(intArrayOf(instruction.dst, instruction.initial))
            is StateUpdate -> { ints(intArrayOf(instruction.stateReg)); value(instruction.function) }
            is GetViewModel -> ints(intArrayOf(instruction.dst, instruction.viewModelIndex))
            is ViewModelScope -> ints(intArrayOf(instruction.dst, instruction.viewModelReg))
            is Launch -> { ints(intArrayOf(instruction.dst, instruction.scopeReg)); value(instruction.block) }
        }
    }

    private fun writeValue(out: DataOutputStream, value: KBCValue) {
        // The tag comes first so a reader knows which fields follow.
        out.writeByte(value.tag)
        when (value) {
            // These two values consist of the tag alone.
            KBCValue.Default, KBCValue.Null -> Unit
            is KBCValue.IntVal -> out.writeInt(value.value)
            is KBCValue.FloatVal -> out.writeFloat(value.value)
            is KBCValue.Bool -> out.writeBoolean(value.value)
            is KBCValue.StringLiteral -> out.writeInt(value.stringIndex)
            is KBCValue.Register -> out.writeInt(value.register)
            is KBCValue.FunctionRef -> out.writeInt(value.functionIndex)
            is KBCValue.ClosureRef -> {
                out.writeInt(value.functionIndex)
                // The captures are written as list<i32>: a count, then one register per capture.
                writeList(out, value.captureRegisters.toList()) { out.writeInt(it) }
            }
            is KBCValue.ModifierRef -> out.writeInt(value.tableIndex)
            is KBCValue.Dp -> out.writeFloat(value.value)
            is KBCValue.Sp -> out.writeFloat(value.value)
            is KBCValue.ColorARGB -> out.writeInt(value.argb)
            is KBCValue.FontWeightInt -> out.writeInt(value.weight)
            is KBCValue.ArrangementSpacedBy -> { out.writeFloat(value.spacingDp); out.writeByte(value.alignmentId.toInt()) }
            is KBCValue.ByteToken -> out.writeByte(value.id.toInt())
        }
    }

    private fun writeNamedIndices(out: DataOutputStream, indices: Map<String, Int>) {
        // Sorting by name keeps the output independent of the map's order.
        writeList(out, indices.entries.sortedBy { it.key }) { (name, index) ->
            writeString(out, name)
            out.writeInt(index)
        }
    }

    private fun writeString(out: DataOutputStream, value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        // The prefix is a byte count: "Welcome" takes 7 bytes, and "é" takes 2.
        out.writeInt(bytes.size)
        out.write(bytes)
    }

    private inline fun <T> writeList(out: DataOutputStream, items: List<T>, writeItem: (T) -> Unit) {
        // An empty list is written as four zero bytes and nothing else.
        out.writeInt(items.size)
        items.forEach(writeItem)
    }

    companion object {
        /** The file's first four bytes. */
        val MAGIC = byteArrayOf('K'.code.toByte(), 'T'.code.toByte(), 'X'.code.toByte(), 0)
        /**
         * These are bit flags, combined with `or` in the flags byte.
         */
        const val FLAG_SIGNED = 1
        const val FLAG_DEBUG = 2
    }
}
