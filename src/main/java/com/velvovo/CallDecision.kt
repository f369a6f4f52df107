/*
 * One call's screening outcome: blocked, found on a list, mode applied.
 */
package com.velvovo

data class CallDecision(val blocked: Boolean, val matched: Boolean, val mode: String)
