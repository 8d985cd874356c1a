package dev.lanmerel.adapters.catalog

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.IOException

/**
 * Reads `adapter-catalog.bin`. All numbers are big-endian; a string is a `u16` byte length
 * followed by its UTF-8 bytes.
 *
 * ```
 * magic            4 bytes  "LMAC"
 * version          u16      = VERSION
 * composableCount  u32
 *   id             i16
 *   fqName         string
 *   paramCount     u16
 *     name         string
 *     typeFqName   string
 *     sourceIndex  u16      position in the adapter's parameter order
 * constructorCount u32
 *   id             i16
 *   typeFqName     string
 *   paramCount     u16
 *     paramType    string
 * ```
 * Nothing may follow the last constructor.
 */
object AdapterCatalogCodec {
    /**
     * This is the only version decode accepts.
     */
    const val VERSION = 1
    val MAGIC = byteArrayOf('L'.code.toByte(), 'M'.code.toByte(), 'A'.code.toByte(), 'C'.code.toByte())

    /**
     * Throws [AdapterCatalogVersionException] for another version and
     * [AdapterCatalogMalformedException] for anything truncated or unreadable.
     */
    fun decode(bytes: ByteArray): ComposeAdapterCatalog {
        val input = DataInputStream(ByteArrayInputStream(bytes))
        try {
            // A file shorter than four bytes fails here with EOFException.
            val magic = ByteArray(MAGIC.size).also { input.readFully(it) }
            if (!magic.contentEquals(MAGIC)) throw AdapterCatalogMalformedException("bad magic")
            // The version is checked before any count is read, so a file of another version is
            // reported as a version mismatch rather than as garbage.
            val version = input.readUnsignedShort()
            if (version != VERSION) {
                throw AdapterCatalogVersionException("catalog version $version, supported $VERSION")
            }
            val composables = List(count(input)) {
                // The id is signed, matching the Short in ComposableAdapter and
                // ConstructorSignature.
                val id = input.readShort()
                val fqName = input.readString()
                val params = List(input.readUnsignedShort()) {
                    ParamDescriptor(input.readString(), input.readString(), input.readUnsignedShort())
                }
                ComposableAdapter(id, fqName, params)
            }
            val constructors = List(count(input)) {
                val id = input.readShort()
                val typeFqName = input.readString()
                ConstructorSignature(id, typeFqName, List(input.readUnsignedShort()) { input.readString() })
            }
            // For a ByteArrayInputStream, available() is exactly the number of unread bytes.
            if (input.available() > 0) throw AdapterCatalogMalformedException("${input.available()} trailing bytes")
            return ComposeAdapterCatalog(composables, constructors)
        } catch (e: IOException) {
            throw AdapterCatalogMalformedException("truncated or unreadable: $e")
        }
    }

    private fun count(input: DataInputStream): Int {
        // The u32 count is read as a signed Int. A count above Int.MAX_VALUE comes out negative
        // and is rejected below.
        val n = input.readInt()
        // A count beyond the bytes left cannot be real and would only allocate.
        if (n < 0 || n > input.available()) throw AdapterCatalogMalformedException("bad count $n")
        return n
    }

    private fun DataInputStream.readString(): String {
        // The length counts UTF-8 bytes, not characters, so at most 65535 bytes.
        val bytes = ByteArray(readUnsignedShort())
        readFully(bytes)
        // Malformed UTF-8 is replaced with U+FFFD, not rejected.
        return bytes.toString(Charsets.UTF_8)
    }
}

/** The catalog file cannot be read: bad magic, truncated, or trailing bytes. */
class AdapterCatalogMalformedException(message: String) : RuntimeException(message)

/** The catalog file has a version this plug-in does not read. */
class AdapterCatalogVersionException(message: String) : RuntimeException(message)
