package dev.lanmerel.bundle

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.EdECPrivateKeySpec
import java.security.spec.NamedParameterSpec

/**
 * Signs bundle bytes with Ed25519, using the JDK's own implementation.
 *
 * @param privateKey the raw 32-byte Ed25519 private key (the seed).
 */
class Ed25519Signer(privateKey: ByteArray) {
    /**
     * The spec gets its own copy of the key bytes, so later changes to the caller's array do not
     * reach it.
     */
    private val key = KeyFactory.getInstance("Ed25519")
        .generatePrivate(EdECPrivateKeySpec(NamedParameterSpec.ED25519, privateKey.copyOf()))

    /** The 64-byte signature of [data]. */
    fun sign(data: ByteArray): ByteArray =
        Signature.getInstance("Ed25519").run {
            // A new Signature is made on every call, so separate sign calls share no signing
            // state.
            initSign(key)
            update(data)
            sign()
        }
}
