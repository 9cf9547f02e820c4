/*
 * Starts a demo server on port 9999 and an interop server on 9998, attaches both test listeners,
 * then blocks.
 */
package test

import talnevo.kWebSocket.Server

fun main(args: Array<String>) {
    val server = Server("0.0.0.0", 9999, null)
    server.startInteropServer("localhost", 9998)

    val listener = implListener()
    server.addListener(listener)
    server.addInteropListener(implInterop())
    server.startServer()
    server.block()
}
