/*
 * Holds one queued phone-list entry read back from pending_blocks.
 */
package com.velvovo

data class PendingBlock(val id: Long, val phone: String, val name: String, val listType: String)
