package dev.lanmerel.compiler.emit

import dev.lanmerel.bytecode.KBCTypeDescriptor
import dev.lanmerel.bytecode.TypeKind
import dev.lanmerel.compiler.LanmerelAnnotations
import org.jetbrains.kotlin.descriptors.ClassKind
import org.jetbrains.kotlin.descriptors.Modality
import org.jetbrains.kotlin.ir.declarations.IrClass
import org.jetbrains.kotlin.ir.declarations.IrProperty
import org.jetbrains.kotlin.ir.types.IrType
import org.jetbrains.kotlin.ir.types.getClass
import org.jetbrains.kotlin.ir.util.hasAnnotation
import org.jetbrains.kotlin.ir.util.kotlinFqName
import org.jetbrains.kotlin.ir.util.primaryConstructor

/** Maps each Lanmerel value type to a type-table index, registering it on first use. */
class KbcTypeTable {

    private val indexByClass = mutableMapOf<IrClass, Int>()
    private val slots = mutableListOf<KBCTypeDescriptor?>()

    /** True if [cls] is a Lanmerel value type: not from an external package, and either a
     *  data class, a sealed class, an enum, an object, or a [LanmerelAnnotations.LANMEREL_VIEW_MODEL]. */
    fun isKbcValueType(cls: IrClass): Boolean {
        // External packages are checked first, so a library data class or enum is never registered
        // even though it would pass the kind checks.
        if (isExternalPackage(cls)) return false
        return cls.isData
            || cls.modality == Modality.SEALED
            || cls.kind == ClassKind.ENUM_CLASS
            || cls.kind == ClassKind.OBJECT
            || cls.hasAnnotation(LanmerelAnnotations.LANMEREL_VIEW_MODEL)
    }

    fun indexOf(cls: IrClass): Int {
        indexByClass[cls]?.let { return it }
        val index = slots.size
        indexByClass[cls] = index
        // A null slot marks a class still being resolved, so a field or supertype that refers back
        // to it gets this index and the recursion stops.
        slots.add(null)  // placeholder — breaks cycles
        // The slot is reserved first; nested field and super types may register
        // further slots before this descriptor is stored at its own index.
        val fields = fieldDefs(cls)
        // The first supertype that is itself a Lanmerel value type, if any.
        val superIndex = resolveSuperIndex(cls)
        val fqName = cls.kotlinFqName.asString()
        val kind = classifyKind(cls)
        // Nested registrations have appended their own slots by now, so this slot may no longer be
        // the last one; it is filled by its saved index.
        slots[index] = KBCTypeDescriptor(
            fqName = fqName,
            kind = kind,
            fieldNames = fields.map { it.name },
            fieldTypeIndices = fields.map { fieldTypeIndex(it.type) },
            superTypeIndex = superIndex,
        )
        return index
    }

    /**
     * Registers [cls] and returns the declaration ordinal of [fieldName] among its
     * fields, or null if it has no such field.
     */
    fun ordinalOf(cls: IrClass, fieldName: String): Int? {
        indexOf(cls)
        // The ordinal is the position in the same field list the descriptor was built from, so it
        // agrees with fieldNames and fieldTypeIndices.
        return fieldDefs(cls).indexOfFirst { it.name == fieldName }.takeIf { it >= 0 }
    }

    fun ordinalCount(cls: IrClass): Int = fieldDefs(cls).size

    /**
     * The name and declared type of each of [cls]'s fields: the primary-constructor
     * parameters for a data class, otherwise every property that has a backing field.
     */
    private fun fieldDefs(cls: IrClass): List<FieldDef> {
        if (cls.isData) {
            val params = cls.primaryConstructor?.valueParameters ?: emptyList()
            return params.map { FieldDef(it.name.asString(), it.type) }
        }
        val props = cls.declarations.filterIsInstance<IrProperty>()
        return props.mapNotNull { prop ->
            prop.backingField?.let { FieldDef(prop.name.asString(), it.type) }
        }
    }

    private data class FieldDef(val name: String, val type: IrType)

    fun descriptors(): List<KBCTypeDescriptor> =
        slots.mapIndexed { idx, d -> d ?: error("LanmerelBC internal error: type slot $idx was reserved but never resolved") }

    fun isEmpty(): Boolean = slots.isEmpty()

    /**
     * Order decides overlapping cases: an enum or object is classified by its kind before its
     * modality, and a sealed data class counts as SEALED_CLASS.
     */
    private fun classifyKind(cls: IrClass): TypeKind = when {
        cls.kind == ClassKind.ENUM_CLASS -> TypeKind.ENUM
        cls.kind == ClassKind.OBJECT -> TypeKind.OBJECT
        cls.modality == Modality.SEALED -> TypeKind.SEALED_CLASS
        cls.isData -> TypeKind.DATA_CLASS
        cls.kind == ClassKind.INTERFACE -> TypeKind.INTERFACE
        else -> TypeKind.CLASS
    }

    /**
     * Finds the first supertype of [cls] that itself passes [isKbcValueType] and
     * resolves it to a type-table index, registering the supertype's own descriptor
     * first if it hasn't been visited yet. Returns -1 if no such supertype exists.
     */
    private fun resolveSuperIndex(cls: IrClass): Int {
        val superCls = cls.superTypes
            .mapNotNull { it.getClass() }
            .firstOrNull { it != cls && isKbcValueType(it) }
            ?: return -1
        return indexOf(superCls)
    }

    private fun fieldTypeIndex(type: IrType): Int {
        val cls = type.getClass() ?: return -1
        // Fields whose type is not a Lanmerel value type, including nullable or unresolved ones,
        // store -1 rather than an index.
        return if (isKbcValueType(cls)) indexOf(cls) else -1
    }

    // Packages whose classes are external library types, not user Lanmerel value types.
    private companion object {
        val EXTERNAL_PACKAGE_PREFIXES = listOf(
            "kotlin.",
            "kotlinx.",
            "androidx.",
            "android.",
            "java.",
            "javax.",
        )
    }

    private fun isExternalPackage(cls: IrClass): Boolean {
        val fqName = cls.kotlinFqName.asString()
        // Prefixes end in a dot, so a user package such as "kotlinextras" is not matched by
        // "kotlin.".
        return EXTERNAL_PACKAGE_PREFIXES.any { fqName.startsWith(it) }
    }
}
