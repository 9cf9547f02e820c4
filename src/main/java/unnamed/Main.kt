/*
 * Starts the chat server on port 9999 and an interop server on localhost 9998. It registers the
 * fixed /chat channel and the Emergency and Event channels, and gives both channels to the post,
 * delete and update interop listeners, while ConnectChannel handles logins.
 */
package unnamed

import Channels.Emergency
import Channels.Event
import Interop.DelMessage
import Interop.PostMessage
import Interop.UpdMessage
import talnevo.kWebSocket.Server

fun main(args: Array<String>) {
    val server = Server("0.0.0.0", 9999, null)
    server.startInteropServer("localhost", 9998)

    val emergencyChannel = Emergency(server)
    val eventChannel = Event(server)

    server.addListener(Channel(server, "/chat"))
    server.addListener(emergencyChannel)
    server.addListener(eventChannel)
    server.addInteropListener(PostMessage(emergencyChannel, eventChannel))
    server.addInteropListener(DelMessage(emergencyChannel, eventChannel))
    server.addInteropListener(UpdMessage(emergencyChannel, eventChannel))
    server.addInteropListener(ConnectChannel)
    server.startServer()
    server.block()
}
