/*
 * Six kinds of WebSocket frame, converted to and from opcode numbers elsewhere.
 */
package talnevo.kWebSocket.OpCode

enum class OpCode { STREAM, TEXT, BINARY, CONNECTION_CLOSED, PING, PONG }
