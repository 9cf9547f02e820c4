/*
 * Drives the channel objects on a Server of the test's own. Emergency, Event and a
 * ChannelDispatcher are WebSocket listeners, and PostMessage and ConnectChannel are interop
 * listeners. The backend peer connects after the server starts. Logins reuse the channels server
 * test's helpers with this port and peer.
 */
package unnamed

import Channels.Emergency
import Channels.Event
import Interop.PostMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import talnevo.kWebSocket.InteropPeer
import talnevo.kWebSocket.Server
import talnevo.kWebSocket.connect
import talnevo.kWebSocket.waitUntil
import unnamed.ChannelsServerTest.Companion.json
import unnamed.ChannelsServerTest.Companion.login
import unnamed.ChannelsServerTest.Companion.nothingMore

/** What the program does not call: getMessages and ChannelDispatcher, on a Server of the test's own */
class ChannelObjectsTest {
    companion object {
        private const val PORT = 19999
        /**
         * Passes null for the protocol argument.
         */
        private val server = Server("127.0.0.1", PORT, null)
        private val emergency = Emergency(server)
        private val event = Event(server)
        private lateinit var backend: InteropPeer

        @BeforeClass @JvmStatic
        fun start() {
            server.addListener(emergency)
            server.addListener(event)
            server.addListener(ChannelDispatcher(server))
            server.startInteropServer("localhost", PORT - 1)
            server.addInteropListener(PostMessage(emergency, event))
            server.addInteropListener(ConnectChannel)
            server.startServer()
            backend = InteropPeer(PORT - 1)
        }
    }

    @Test
    fun `getMessages gives a channel's stored messages as (id, message) pairs`() {
        connect("/emergency/a", PORT)
        connect("/event/b", PORT)
        // Waits until each channel has listed its client, because a post before that could reach a
        // channel with no one listed.
        waitUntil("both channels have a client") { emergency.clients.size == 1 && event.clients.size == 1 }
        for ((type, channel) in listOf("Emergency" to "a", "Event" to "b")) {
            backend.send(JSONObject().put("operation", "PostMessage").put("channelType", type).put("channelName", channel)
                .put("id", "id-$channel").put("username", "backend").put("message", "posted $channel")
                .put("location", listOf(1, 2)).put("type", 4).toString())
        }
        // The clients never log in, yet the posted messages are stored, so getMessages does not
        // depend on logins.
        waitUntil("both messages are stored") { emergency.getMessages("a").size == 1 && event.getMessages("b").size == 1 }
        val (id, message) = emergency.getMessages("a").single()
        assertEquals("id-a", id)
        assertEquals("posted a", message.message)
        // The JSON location [1, 2] is stored as floats.
        assertEquals(listOf(1f, 2f), message.location)
        assertEquals(listOf("id-b" to 4), event.getMessages("b").map { it.first to it.second.type })
        // Channel "b" exists only as an event channel, so the emergency side has nothing under it.
        assertEquals(emptyList<Any>(), emergency.getMessages("b"))
    }

    @Test
    fun `ChannelDispatcher makes one chat channel for each new URL`() {
        val first = login("/room", "pia", PORT, backend)
        val second = login("/room", "quin", PORT, backend)
        val elsewhere = login("/hall", "ray", PORT, backend)
        // Each login leaves a history message to read, which is consumed here before the real
        // check.
        listOf(first, second, elsewhere).forEach { it.json() }
        first.send("""{"message":"same room?"}""")
        assertEquals(listOf(listOf("pia", "same room?")), second.json().getJSONArray("msg").toList())
        // The sender gets its own message back, but only /room clients receive it; /hall stays
        // silent.
        first.json()
        elsewhere.nothingMore()
    }
}
