/*
 * Runs one chat room for the clients whose connection URL equals the channel name. A connecting
 * client is recorded and marked as not logged in, and its first useful message must carry a name,
 * which is checked against the pending bindings kept by ConnectChannel. Once logged in, the client
 * gets an acknowledgement and then the stored history, and each later "message" is added to the
 * history and broadcast to every logged-in client. On close the client is dropped and
 * ConnectChannel is told, so the name can be bound again.
 */
package unnamed

import Collections.Stack
import org.json.JSONArray
import org.json.JSONObject
import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Listeners.AsynchronousListener
import talnevo.kWebSocket.Message.buildTextMessage
import talnevo.kWebSocket.Server
import java.util.concurrent.CopyOnWriteArrayList

public class Channel(val serv: Server, chanName: String) : AsynchronousListener() {

    val channelName: String = chanName

    /**
     * Accepts only clients whose URL exactly matches the channel name.
     */
    override fun filter(c: Client): Boolean = channelName == c.url
    var clients: MutableList<Client> = CopyOnWriteArrayList<Client>()
    /**
     * History of (sender, text) pairs; the sender's Username is read when the history is replayed,
     * not when the entry is stored.
     */
    val messages = Stack<Pair<Client, String>>(50)


    override fun processClosed(e: Event) {
        clients.remove(e.client)
        ConnectChannel.notifyDisconnect(e.client)
        println("A client disconnected (" + clients.size + " clients connected)")
    }

    override fun processConnection(c: Client) {
            clients.add(c)
            c.data.put("IsLogged", false)
    }

    override fun processEvent(e: Event) {
        try {
            val json = JSONObject(e.message.string)

            if (json.has("close")) return

            // Anything from a client not yet logged in is treated as a login attempt; the method
            // returns after replying, so no chat message is accepted before login.
            if (e.client.data["IsLogged"] != true) {
                if (json.has("name") && json.getString("name") != null) {
                    e.client.data["Username"] = json.getString("name")
                    if (ConnectChannel.isConnected(e.client)) {
                        println("A client connected (" + clients.size + " clients connected)")
                        e.client.data["IsLogged"] = true

                        val jsonLogin = JSONObject()
                        jsonLogin.put("error", false)
                        e.client.send(buildTextMessage(jsonLogin.toString()))


                        val array = JSONArray()
                        // Locks on the history because the push during message handling also locks
                        // on it.
                        synchronized(this.messages) {
                            for (element in this.messages.toList()) {
                                array.put(JSONArray(listOf(element.first.data["Username"], element.second)))
                            }
                        }

                        val jsonMessage = JSONObject()
                        jsonMessage.put("error", false)
                        jsonMessage.put("msg", array)

                        e.client.send(buildTextMessage(jsonMessage.toString()))
                    } else {
                        val jsonError = JSONObject()
                        jsonError.put("error", "Invalid credentials")
                        e.client.send(buildTextMessage(jsonError.toString()))
                    }
                } else {
                    val jsonError = JSONObject()
                    jsonError.put("error", "You must send your credential before sending anything else")

                    e.client.send(buildTextMessage(jsonError.toString()))
                }
                return
            }

            if (json.has("message")) {
                synchronized(this.messages) {
                    this.messages.push(Pair(e.client, json.getString("message")))
                }

                val array = JSONArray()
                array.put(JSONArray(listOf(e.client.data["Username"], json.getString("message"))))

                val jsonMessage = JSONObject()
                jsonMessage.put("error", false)
                jsonMessage.put("msg", array)
                // Each broadcast goes only to clients marked logged in, the sender included.
                for (c in this.clients) {
                    if (c.data["IsLogged"] == true) {
                        c.send(buildTextMessage(jsonMessage.toString()))
                    }
                }
            }
            else println("unknown JSON: " + json.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
