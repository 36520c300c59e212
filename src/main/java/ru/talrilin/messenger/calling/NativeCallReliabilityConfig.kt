/*
 * Parses a reliability config from JSON, returning null unless diagnostics_version is 2,
 * policy_version is 1 and mode is off, observe or enforce.
 */
package ru.talrilin.messenger.calling

import org.json.JSONObject

data class NativeCallReliabilityConfig(
    val mode: String,
    val fieldDiagnostics: Boolean = false,
) {
    companion object {
        fun parse(value: JSONObject?): NativeCallReliabilityConfig? {
            if (
                value == null ||
                value.optInt("diagnostics_version") != 2 ||
                value.optInt("policy_version") != 1
            ) {
                return null
            }
            val mode = value.optString("mode")
            if (mode !in listOf("off", "observe", "enforce")) return null
            return NativeCallReliabilityConfig(
                mode = mode,
                fieldDiagnostics = value.optInt("field_diagnostics", 0) == 1,
            )
        }
    }
}
