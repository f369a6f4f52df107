/*
 * Username and password pair saved and loaded by SmartCallSession.
 */
package com.velvovo

data class SmartCallCredentials(val username: String, val password: String)
