/*
 * Long-valued key/value storage that the invitation ledger reads and writes.
 */
package ru.talrilin.messenger.calling

interface InvitationGenerationStorage {
  fun read(key: String): Long
  fun write(key: String, value: Long)
}
