@file:JvmName("ServerKt")
package talnevo.kWebSocket

var protocol:String? = null
