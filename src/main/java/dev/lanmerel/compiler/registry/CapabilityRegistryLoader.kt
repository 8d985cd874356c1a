package dev.lanmerel.compiler.registry

import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

// Reads the capability registry JSON and validates its version.
class CapabilityRegistryLoader {

    companion object {
        const val SUPPORTED_VERSION = 1
    }

    /**
     * Unknown keys are ignored so registries with extra fields still load, while lenient parsing
     * stays off so malformed JSON is rejected.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = false
    }

    /**
     * Loads the registry from a JSON file.
     * Throws [IllegalArgumentException] if the file is missing and
     * [IllegalStateException] if the version is unsupported.
     */
    fun load(file: File): LoadedCapabilityRegistry {
        // Checked up front so a missing file reports its absolute path instead of a read error.
        require(file.exists()) {
            "Capability registry file not found: ${file.absolutePath}"
        }
        return loadFromString(file.readText())
    }

    fun loadFromString(jsonString: String): LoadedCapabilityRegistry {
        val schema = json.decodeFromString<CapabilityRegistrySchema>(jsonString)
        // The version is compared only after the whole document decodes, so a schema-shape
        // mismatch surfaces as a decoding error before this check.
        check(schema.version == SUPPORTED_VERSION) {
            "Unsupported capability registry version ${schema.version}. " +
                    "This compiler plugin supports version $SUPPORTED_VERSION."
        }
        return LoadedCapabilityRegistry(schema)
    }
}
