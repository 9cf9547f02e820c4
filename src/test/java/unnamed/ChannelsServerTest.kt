/*
 * Starts the channels server through its own main and acts as both a browser and the backend.
 * Names are registered over the interop Connect operation before a WebSocket client logs in with
 * them. Channel updates come back as JSON holding "add", "upd" and "del" parts. The companion
 * helpers are also used by ChannelObjectsTest with its own port and peer.
 */
package unnamed

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import talnevo.kWebSocket.InteropPeer
import talnevo.kWebSocket.TestClient
import talnevo.kWebSocket.connect
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** The channels server, started by its own main, used as a browser and a backend would */
class ChannelsServerTest {
    companion object {
        private lateinit var backend: InteropPeer

        @BeforeClass @JvmStatic
        fun start() {
            thread(isDaemon = true) { main(arrayOf()) }
            backend = InteropPeer()
        }

        /**
         * Each call sends one Connect request and reads the next interop packet as its answer, so
         * answers must come back in order.
         */
        fun connectAnswer(type: Any, name: String, peer: InteropPeer = backend): Map<String, Any> {
            peer.send(JSONObject().put("operation", "Connect").put("type", type).put("name", name).toString())
            return JSONObject(peer.receive()).toMap()
        }

        /** registers [name], connects to [path] and logs in; the history sent after the login is left to read */
        fun login(path: String, name: String, port: Int = 9999, peer: InteropPeer = backend): TestClient {
            // Registration comes first because a WebSocket login with an unregistered name gets
            // "Invalid credentials".
            assertEquals(mapOf("error" to false, "name" to name), connectAnswer("user", name, peer))
            val client = connect(path, port)
            client.send("""{"name":"$name"}""")
            assertEquals(mapOf("error" to false), client.json().toMap())
            return client
        }

        fun TestClient.json() = JSONObject(next())

        fun TestClient.nothingMore() = assertNull(received.poll(500, TimeUnit.MILLISECONDS))

        /**
         * The first send checks that content before a login is refused. The second checks that an
         * unknown or taken name is refused.
         */
        fun TestClient.refusesBeforeLogin(name: String) {
            send("""{"message":"too early"}""")
            assertEquals("You must send your credential before sending anything else", json().get("error"))
            send("""{"name":"$name"}""")
            assertEquals("Invalid credentials", json().get("error"))
        }

        /** the one message of operation [op] in a channel's update, as the server sends it */
        fun JSONObject.single(op: String, id: String): JSONObject {
            assertEquals(false, get("error"))
            // In an update, the parts other than op are empty JSON arrays. The op part is an
            // object keyed by message id with exactly the one id expected.
            for (other in listOf("add", "upd", "del").minus(op)) assertEquals(0, getJSONArray(other).length())
            assertEquals(setOf(id), getJSONObject(op).keySet())
            return getJSONObject(op).getJSONObject(id)
        }
    }

    @Test
    fun `interop Connect registers names, makes guests and refuses a bad request`() {
        assertEquals(mapOf("error" to false, "name" to "ann"), connectAnswer("user", "ann"))
        val guest = connectAnswer("guest", "")
        assertEquals(false, guest["error"])
        // A guest request with an empty name gets a generated name such as Guest12.
        assertTrue(guest.toString(), (guest["name"] as String).matches(Regex("Guest\\d+")))
        // A non-string type 5 gets only an error flag.
        assertEquals(mapOf("error" to true), connectAnswer(5, "x"))
    }

    @Test
    fun `chat room logs in, sends to every logged client, keeps history and lets a name back in`() {
        val stranger = connect("/chat")
        stranger.refusesBeforeLogin("nobody")

        val carl = login("/chat", "carl")
        carl.json()
        // A second connection cannot log in as carl while carl is logged in.
        connect("/chat").refusesBeforeLogin("carl") // the name of a logged client is no credential
        carl.send("""{"message":"hello"}""")
        val hello = JSONObject().put("error", false).put("msg", listOf(listOf("carl", "hello")))
        // The sender gets its own message back as a one-entry msg list of [name, text].
        assertTrue(hello.similar(carl.json()))

        val dora = login("/chat", "dora")
        assertTrue(dora.json().getJSONArray("msg").toList().contains(listOf("carl", "hello")))
        dora.send("""{"message":"hi carl"}""")
        assertEquals(listOf(listOf("dora", "hi carl")), carl.json().getJSONArray("msg").toList())
        // The stranger never logged in, so it gets no chat messages.
        stranger.nothingMore()

        dora.closeBlocking()
        Thread.sleep(500)
        val again = connect("/chat")
        again.send("""{"name":"dora"}""")
        // After dora disconnects, her name logs in again without a new registration.
        assertEquals(mapOf("error" to false), again.json().toMap())
    }

    @Test
    fun `emergency channel sends a located message to its own logged clients only`() {
        connect("/emergency/north").refusesBeforeLogin("nobody")
        val fay = login("/emergency/north", "fay")
        // The history comes as an update with an empty "add" object.
        assertEquals(0, fay.json().getJSONObject("add").length())
        val gus = login("/emergency/north", "gus")
        gus.json()
        val hal = login("/emergency/south", "hal")
        hal.json()

        fay.send("""{"message":"fire","location":[1.5,2.5]}""")
        for (client in listOf(fay, gus)) {
            // Messages posted by clients appear under id "-1".
            val fire = client.json().single("add", "-1")
            assertEquals("fay", fire.get("user"))
            assertEquals("fire", fire.get("message"))
            assertEquals(listOf(1.5, 2.5), fire.getJSONArray("location").map { (it as Number).toDouble() })
        }
        gus.send("""{"message":"flood","location":[3,4]}""")
        assertEquals(listOf(3.0, 4.0), fay.json().single("add", "-1").getJSONArray("location").map { (it as Number).toDouble() })
        hal.nothingMore()

        val ida = login("/emergency/north", "ida")
        // The late joiner's history has "flood", the later of the two posts, under "-1".
        assertEquals("flood", ida.json().getJSONObject("add").getJSONObject("-1").get("message"))
    }

    @Test
    fun `event channel sends typed messages to its own logged clients only`() {
        connect("/event/fair").refusesBeforeLogin("nobody")
        val jo = login("/event/fair", "jo")
        jo.json()
        val kim = login("/event/show", "kim")
        kim.json()

        jo.send("""{"message":"party","location":[1,2.25],"type":3}""")
        val party = jo.json().single("add", "-1")
        assertEquals(3, party.get("type"))
        assertEquals("party", party.get("message"))
        kim.nothingMore()
        // The history keeps the message's type.
        assertEquals(3, login("/event/fair", "lou").json().getJSONObject("add").getJSONObject("-1").get("type"))
    }

    @Test
    fun `interop posts, updates and deletes the messages of emergency and event channels`() {
        val east = login("/emergency/east", "max")
        east.json()
        val west = login("/emergency/west", "ned")
        west.json()
        val expo = login("/event/expo", "oli")
        expo.json()
        fun post(type: String, channel: String, id: String) = backend.send(JSONObject().put("operation", "PostMessage")
            .put("channelType", type).put("channelName", channel).put("id", id).put("username", "backend")
            .put("message", "posted").put("location", listOf(10, 20.5)).put("type", 7).toString())

        post("Emergency", "east", "p1")
        assertEquals("backend", east.json().single("add", "p1").get("user"))
        west.nothingMore()
        // An empty channel name sends the post to every emergency channel, so both east and west
        // get p2.
        post("Emergency", "", "p2")
        east.json().single("add", "p2")
        west.json().single("add", "p2")
        backend.send("""{"operation":"UpdMessage","channelType":"Emergency","id":"p1","message":"changed"}""")
        val changed = east.json().single("upd", "p1")
        assertEquals("changed", changed.get("message"))
        // The update changes the text and keeps the original user.
        assertEquals("backend", changed.get("user"))
        backend.send("""{"operation":"DelMessage","channelType":"Emergency","id":"p2"}""")
        east.json().single("del", "p2")
        west.json().single("del", "p2")

        post("Event", "expo", "v1")
        assertEquals(7, expo.json().single("add", "v1").get("type"))
        backend.send("""{"operation":"UpdMessage","channelType":"Event","id":"v1","message":"moved"}""")
        val moved = expo.json().single("upd", "v1")
        assertEquals("moved", moved.get("message"))
        // The update keeps the type.
        assertEquals(7, moved.get("type"))
        backend.send("""{"operation":"DelMessage","channelType":"Event","id":"v1"}""")
        expo.json().single("del", "v1")
        // East got nothing from the event channel operations.
        east.nothingMore()
    }
}
