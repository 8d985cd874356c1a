/*
 * Checks the `.ktx` bundle from end to end. The example project is compiled through
 * PluginCompilation with the example's registry, adapter catalog and signing key, and the written
 * file is read back with a DataInputStream to check its header fields, flags and Ed25519
 * signature. A second test covers keys that cannot be used, which must still give an unsigned
 * bundle. The layout test skips the compiler: it fills a KtxBundleBuilder by hand, writes it with
 * KtxWriter and reads every field back in the writer's order. Any change to the writer's field
 * order or widths has to be matched by the reads here.
 */
package dev.lanmerel.compiler

import dev.lanmerel.bundle.Ed25519Signer
import dev.lanmerel.bundle.KtxWriter
import dev.lanmerel.bytecode.KBCComposableDescriptor
import dev.lanmerel.bytecode.KBCFunction
import dev.lanmerel.bytecode.KBCInstruction
import dev.lanmerel.bytecode.KBCTypeDescriptor
import dev.lanmerel.bytecode.KBCValue
import dev.lanmerel.bytecode.KBCViewModelDescriptor
import dev.lanmerel.bytecode.TypeKind
import dev.lanmerel.compiler.bundle.KtxBundleBuilder
import dev.lanmerel.runtime.compose.KBCModifierCodec
import dev.lanmerel.runtime.compose.KBCModifierDescriptor
import dev.lanmerel.runtime.compose.KBCModifierOp
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.jetbrains.kotlin.cli.common.ExitCode

/** Jobs 7–8: the `.ktx` file, its layout and its signature. */
class BundleTest {
    /**
     * This path is relative to the working directory, so these tests must run from the directory
     * that holds `example`.
     */
    private val example = File("example")

    /**
     * Points the plug-in at the example's registry and adapter catalog and at this run's output
     * directory. `options` is added last in the map sum, so a caller's key replaces any of these
     * three.
     */
    private fun compileExample(run: PluginCompilation, options: Map<String, String>): ExitCode =
        run.compileDir(
            File(example, "src"),
            mapOf(
                "capabilityRegistryPath" to File(example, "lanmerel-capabilities.json").path,
                "composeAdapterCatalogPath" to File(example, "adapter-catalog.bin").path,
                "outputDir" to run.outputDir.path,
            ) + options,
        )

    /**
     * Positions a reader at the bundle name by skipping the 8 bytes before it: the 4-byte magic
     * and the two unsigned shorts that the layout test reads after it.
     */
    private fun header(bytes: ByteArray): DataInputStream = DataInputStream(ByteArrayInputStream(bytes)).apply { skipBytes(8) }
    /**
     * Reads a string as the writer lays it out: a 4-byte length, then that many UTF-8 bytes. A
     * negative length makes the ByteArray constructor throw.
     */
    private fun DataInputStream.str(): String = String(ByteArray(readInt()).also { readFully(it) }, Charsets.UTF_8)

    @Test
    fun `the example compiles to a signed bundle named by its id, with the configured header`() {
        val run = PluginCompilation()
        val exit = compileExample(
            run,
            mapOf("bundleId" to "example-home", "minAppVersion" to "7", "debugMode" to "true", "signingKeyPath" to File(example, "signing-key.bin").path),
        )
        // The compiler's errors become the failure message, so a broken example shows why it did
        // not compile.
        assertEquals(ExitCode.OK, exit, run.errors().joinToString())
        // The file is named by the bundleId option plus `.ktx`.
        val bytes = File(run.outputDir, "example-home.ktx").readBytes()
        val input = header(bytes)
        // The name comes first, then minAppVersion as a 4-byte int: the option string "7" arrives
        // as the int 7.
        assertEquals("example-home" to 7, input.str() to input.readInt())
        // Signing and debugMode each set their bit in the one flags byte that follows.
        assertEquals(KtxWriter.FLAG_SIGNED or KtxWriter.FLAG_DEBUG, input.readUnsignedByte())
        // The plug-in reports its summary as a warning. Its counts and byte total must match the
        // file just read, and it ends in `(signed)` when a key was used.
        assertTrue(run.warnings().any { "2 composables, 1 view models, 1 entry points" in it && "Wrote ${bytes.size} bytes" in it && it.endsWith("(signed)") })

        // The example's public key verifies the signature over every byte before it.
        val pem = File(example, "signing-key.pub.pem").readLines().filter { !it.startsWith("-----") }.joinToString("")
        // Once its dash-delimited lines are removed, the PEM body is a Base64 X.509
        // SubjectPublicKeyInfo.
        val publicKey = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(pem)))
        // The signature takes the last 64 bytes, the fixed Ed25519 signature length.
        val verifier = Signature.getInstance("Ed25519").apply { initVerify(publicKey); update(bytes, 0, bytes.size - 64) }
        assertTrue(verifier.verify(bytes.copyOfRange(bytes.size - 64, bytes.size)))

        // Without a bundle id, the file is named by a fresh UUID.
        val unnamed = PluginCompilation()
        compileExample(unnamed, emptyMap())
        // `single()` holds only because a fresh run's output directory contains nothing but the
        // one bundle.
        val name = unnamed.outputDir.list()!!.single()
        // 36 characters of lowercase hex and dashes is the length of a standard UUID string.
        assertTrue(Regex("[0-9a-f-]{36}\\.ktx").matches(name), name)
    }

    @Test
    fun `a missing key, a directory or a key of another length gives a warning and an unsigned bundle`() {
        // Each case builds its key path inside the run's own work directory: a file never written,
        // the work directory itself, and a 31-byte file, one byte short of the required 32.
        for ((label, key) in listOf("missing" to { dir: File -> File(dir, "absent.bin") }, "directory" to { dir: File -> dir }, "short" to { dir: File -> File(dir, "short.bin").apply { writeBytes(ByteArray(31)) } })) {
            val run = PluginCompilation()
            // A bad key is not an error: compilation still exits OK.
            assertEquals(ExitCode.OK, compileExample(run, mapOf("bundleId" to "b", "signingKeyPath" to key(run.workDir).path)), label)
            // The directory case expects the same "does not exist" message as the missing file.
            val expected = if (label == "short") "must be 32 bytes (got 31)" else "does not exist"
            assertTrue(run.warnings().any { expected in it }, "$label: ${run.warnings()}")
            assertTrue(run.warnings().any { it.endsWith("(unsigned)") })
            val input = header(File(run.outputDir, "b.ktx").readBytes())
            // Skips the name and minAppVersion to reach the flags byte.
            input.str(); input.readInt()
            // Only the signed bit is checked, so other flag bits may be set.
            assertEquals(0, input.readUnsignedByte() and KtxWriter.FLAG_SIGNED)
        }
    }

    @Test
    fun `every part of a built bundle is where the writer's layout puts it`() {
        // The bundle is built by hand, without the compiler, so every written value is known and
        // can be read back at a fixed place.
        val builder = KtxBundleBuilder("layout", minAppVersion = 3)
        val name = builder.intern("app.Home")
        val slot = builder.reserveFunctionSlot()
        val modifier = KBCModifierCodec.encode(KBCModifierDescriptor(listOf(KBCModifierOp.Size(width = 8))))
        assertEquals(0, builder.internModifier(modifier))
        // Interning compares contents, not array identity, so a copy maps to the same index 0.
        assertEquals(0, builder.internModifier(modifier.copyOf()), "equal chains share one entry")
        val code = listOf(
            KBCInstruction.LoadConst(0, KBCValue.ModifierRef(0)),
            KBCInstruction.ComposableCall(12, listOf(KBCValue.Register(0), KBCValue.ClosureRef(0, intArrayOf(4)))),
            KBCInstruction.Return(-1),
        )
        // The three small ints, the flag, the instructions, `mapOf(5 to 2)` and the line list are
        // each read back below in this order.
        builder.setFunction(slot, KBCFunction(name, 1, 0, 2, true, code, mapOf(5 to 2), listOf(10, 11, 12)))
        builder.addEntryPoint("Home", KBCComposableDescriptor(name, slot, 1))
        builder.addViewModel(KBCViewModelDescriptor(name, 0, slot, mapOf("tap" to slot)))
        builder.installTypePool(listOf(KBCTypeDescriptor("app.Item", TypeKind.DATA_CLASS, listOf("title"), listOf(-1), -1)))
        builder.requireCapability(1, "device_name")
        builder.addAdapter(12, "androidx.compose.material3.Text")
        builder.addConstructor(30, "androidx.compose.foundation.shape.RoundedCornerShape")
        val bundle = builder.build()

        val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        // The JDK's PKCS#8 encoding of an Ed25519 private key ends with the 32-byte seed, which is
        // the raw key given to Ed25519Signer here.
        val rawKey = keys.private.encoded.copyOfRange(keys.private.encoded.size - 32, keys.private.encoded.size)
        val bytes = KtxWriter(debugMode = true, writeManifests = true).write(bundle, Ed25519Signer(rawKey))
        val input = DataInputStream(ByteArrayInputStream(bytes))
        // The magic is decoded as ISO-8859-1 so that each byte maps to one char, the trailing zero
        // included.
        assertEquals("KTX\u0000", String(ByteArray(4).also { input.readFully(it) }, Charsets.ISO_8859_1))
        assertEquals(listOf(1, 1), listOf(input.readUnsignedShort(), input.readUnsignedShort()))
        // The name, minAppVersion 3, then the flags byte, which is 3 for this debug, signed write.
        assertEquals(Triple("layout", 3, 3), Triple(input.str(), input.readInt(), input.readUnsignedByte()))
        // String pool: a count, then each string. Only the interned name is in it.
        assertEquals(listOf("app.Home"), List(input.readInt()) { input.str() })
        assertEquals(1, input.readInt())
        // Type pool: count 1, then the name, the kind as its ordinal byte and the field count.
        // Each field name is followed by its int from the descriptor's fourth list, and the
        // descriptor's last int ends the entry.
        assertEquals(Triple("app.Item", TypeKind.DATA_CLASS.ordinal, 1), Triple(input.str(), input.readUnsignedByte(), input.readInt()))
        assertEquals("title" to -1, input.str() to input.readInt())
        assertEquals(-1, input.readInt())
        // The capability, adapter and constructor manifests follow in that order. Each has a count
        // of 1, a short id, a name and a boolean that is true because writeManifests is on.
        for ((id, entry) in listOf(1 to "device_name", 12 to "androidx.compose.material3.Text", 30 to "androidx.compose.foundation.shape.RoundedCornerShape")) {
            assertEquals(listOf(1, id), listOf(input.readInt(), input.readShort().toInt()))
            assertEquals(entry to true, input.str() to input.readBoolean())
        }
        // Modifier table: the entry count, then each entry's byte length and bytes. The duplicate
        // interned above added no second entry.
        assertEquals(1 to modifier.size, input.readInt() to input.readInt())
        assertTrue(modifier.contentEquals(ByteArray(modifier.size).also { input.readFully(it) }))
        // The function: header, continuation table, then its instructions.
        assertEquals(listOf(1, name), listOf(input.readInt(), input.readInt()))
        assertEquals(listOf(1, 0, 2), List(3) { input.readUnsignedShort() })
        assertTrue(input.readBoolean())
        // Continuation table: its size, then each key and value, here 5 and 2.
        assertEquals(listOf(1, 5, 2), List(3) { input.readInt() })
        // Instruction count, then the three instructions in list order. Each starts with its own
        // opcode byte, followed by its operands.
        assertEquals(3, input.readInt())
        assertEquals(listOf(0x01, 0, 9, 0), listOf(input.readUnsignedByte(), input.readInt(), input.readUnsignedByte(), input.readInt()))
        assertEquals(listOf(0x20, 12, 2), listOf(input.readUnsignedByte(), input.readShort().toInt(), input.readInt()))
        // The call's two arguments: Register(0), then ClosureRef(0, [4]), whose capture list is
        // written as its count 1 followed by register 4.
        assertEquals(listOf(6, 0, 8, 0, 1, 4), listOf(input.readUnsignedByte(), input.readInt(), input.readUnsignedByte(), input.readInt(), input.readInt(), input.readInt()))
        assertEquals(0x06 to -1, input.readUnsignedByte() to input.readInt())
        // Composables: the count, the name, the function slot, then the descriptor's last value as
        // an unsigned short.
        assertEquals(listOf(1, name, slot), listOf(input.readInt(), input.readInt(), input.readInt()))
        assertEquals(1, input.readUnsignedShort())
        // View models: the count, the name, the descriptor's two ints, then the handler map's
        // size, followed by each handler's name and slot.
        assertEquals(listOf(1, name, 0, slot, 1), List(5) { input.readInt() })
        assertEquals("tap" to slot, input.str() to input.readInt())
        // Entry points: the count, then each name and slot.
        assertEquals(1, input.readInt())
        assertEquals("Home" to slot, input.str() to input.readInt())
        // The debug part, then the signature over everything before it.
        assertEquals(0, input.readInt())
        assertEquals(listOf(3, 10, 11, 12), List(4) { input.readInt() })
        // Only the 64 signature bytes remain.
        assertEquals(64, input.available())
        val verifier = Signature.getInstance("Ed25519").apply { initVerify(keys.public); update(bytes, 0, bytes.size - 64) }
        assertTrue(verifier.verify(bytes.copyOfRange(bytes.size - 64, bytes.size)))

        // Without debug mode, no debug part; without manifests, empty ones; unsigned, no signature.
        val plain = KtxWriter(debugMode = false, writeManifests = false).write(bundle, null)
        // Worked: the plain file lacks the 64-byte signature and the 20-byte debug part (five
        // ints). For each of the three manifest entries it also lacks the 2-byte id, the 4-byte
        // name length, the 1-byte flag and the name bytes, which is 7 bytes plus the name. The
        // three manifest counts stay, now 0.
        assertEquals(bytes.size - 64 - 20 - 3 * 7 - "device_name".length - "androidx.compose.material3.Text".length -
            "androidx.compose.foundation.shape.RoundedCornerShape".length, plain.size)
        // Size(width = 8) encodes differently from Size(8, 0), so the omitted second parameter is
        // not written as 0.
        assertFalse(KBCModifierCodec.encode(KBCModifierDescriptor(listOf(KBCModifierOp.Size(8, 0)))).contentEquals(modifier))
    }
}
