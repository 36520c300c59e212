/*
 * Exception carrying why a conference needs more input.
 */
package ru.talrilin.messenger.relay

class RelayConferenceInputRequired(val reason: String) : Exception("Conference input required")
