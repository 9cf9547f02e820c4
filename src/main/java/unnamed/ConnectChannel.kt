/*
 * Tracks name reservations sent over the interop connection and binds them to chat clients. A
 * Connect request stores a (type, name) pair as pending, generating a Guest name when the type is
 * guest, and replies with the name or with an error flag. Channel later calls isConnected with the
 * client's Username, which moves a matching pending pair into the connected map. notifyDisconnect
 * moves the pair back to pending, so the same name can log in again.
 */
package unnamed

import Collections.Stack
import org.json.JSONObject
import talnevo.UTF8Encoding.encode
import talnevo.kWebSocket.Client
import talnevo.kWebSocket.InteropEvent
import talnevo.kWebSocket.Listeners.InteropListener
import talnevo.kWebSocket.Message.InteropMessage

public object ConnectChannel : InteropListener {
    private var lastGuestIndex = 0
    private val notBoundYet = Stack<Pair<String, String>>(500)
    private val connected = mutableMapOf<Client, String>()

    override fun filter(e: InteropEvent): Boolean {
        try {
            val json = JSONObject(e.message.string)
            return (json.has("operation") && json.getString("operation") == "Connect" && json.has("type") && json.has("name"))
        } catch (e: Exception) {
            return false
        }
    }

    override fun processEvent(e: InteropEvent) {
        try {
            val json = JSONObject(e.message.string)
            if (json.getString("type") == "guest") {
                // Guest numbers wrap at 500: after Guest499 the index becomes 500 % 500 = 0, which
                // gives Guest0.
                this.lastGuestIndex++
                this.lastGuestIndex %= 500

                val guestName = "Guest" + this.lastGuestIndex

                val jsonReturn = JSONObject()
                jsonReturn.put("error", false)
                jsonReturn.put("name", guestName)

                this.notBoundYet.push(Pair("guest", guestName))

                e.client.send(InteropMessage(encode(jsonReturn.toString())))
            } else {
                val jsonReturn = JSONObject()
                jsonReturn.put("error", false)
                jsonReturn.put("name", json.getString("name"))

                this.notBoundYet.push(Pair(json.getString("type"), json.getString("name")))
                e.client.send(InteropMessage(encode(jsonReturn.toString())))
            }
        } catch (ex: Exception) {
            val jsonReturn = JSONObject()
            jsonReturn.put("error", true)
            e.client.send(InteropMessage(encode(jsonReturn.toString())))
        }
    }

    fun isConnected(client: Client): Boolean {
        for (c in this.connected.keys) {
            if (c == client) {
                return true
            }
        }

        // A client that is not yet bound is matched by Username against the pending pairs. The
        // matching pair's type is bound to the client and the pair is removed from pending.
        for (p in this.notBoundYet.toList()) {
            if (p.second == client.data["Username"]) {
                this.connected[client] = p.first

                this.notBoundYet.remove(p)

                return true
            }
        }

        return false
    }

    fun notifyDisconnect(client: Client) {
        val clientType = this.connected[client]
        if (clientType != null) {
            this.notBoundYet.push(Pair(clientType, client.data["Username"].toString()))
            this.connected.remove(client)
        }
    }
}
