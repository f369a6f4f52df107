/*
 * Read-only snapshot of the active call policy and the latest screening result.
 */
package com.velvovo

data class PolicyStatus(
    val mode: String,
    val whitelistCount: Int,
    val blacklistCount: Int,
    val updatedAt: String,
    val lastDecision: String,
    val lastScreenedAt: String
)
