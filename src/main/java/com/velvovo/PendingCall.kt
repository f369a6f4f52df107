/*
 * Holds one stored call event row from pending_calls.
 */
package com.velvovo

data class PendingCall(
    val id: Long,
    val eventKey: String,
    val phone: String,
    val blocked: Boolean,
    val matched: Boolean,
    val mode: String,
    val occurredAt: String,
)
