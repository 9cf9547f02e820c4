/*
 * Runs a websocket channel that groups clients by the text after "/emergency/" in their url, keeps
 * a message history per group, and sends add, update and delete notices as JSON. processConnection
 * records a client, creates its group's history on first use and marks it not logged in. The
 * client's first processEvent must carry a name that ConnectChannel accepts, and the client then
 * receives the stored history. Later messages are stored in the client's group and broadcast
 * through dispatchMessage, which manuallyDispatchMessage, deleteMessage and updateMessage also
 * use. Every change to a history happens while holding that history's own lock.
 */
package Channels

import Collections.Message
import Collections.Stack

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Listeners.AsynchronousListener
import talnevo.kWebSocket.Message.buildTextMessage
import talnevo.kWebSocket.Server

import unnamed.ConnectChannel

class Emergency(val serv: Server): AsynchronousListener() {
    /**
     * Copy-on-write, so dispatchMessage can loop over clients while others connect or disconnect.
     */
    var clients: MutableList<Client> = CopyOnWriteArrayList()
    /**
     * Keyed by group name, and each pair holds the sender's name with the message.
     */
    val messages: MutableMap<String, Stack<Pair<String, Message>>> = ConcurrentHashMap()

    override fun filter(c: Client): Boolean {
        // For example "/ws/emergency/north" yields one match, so the client is accepted.
        val regex = Regex("""\/emergency\/(.*)""")
        val result = regex.findAll(c.url)
        if (result.count() == 1) {
            return true
        }
        return false
    }

    override fun processClosed(e: Event) {
        this.clients.remove(e.client)
        ConnectChannel.notifyDisconnect(e.client)
        println("A client disconnected (${this.clients.size} clients connected)")
    }

    override fun processConnection(c: Client) {
        clients.add(c)
        val regex = Regex("""\/emergency\/(.*)""")
        // The greedy group takes the whole rest of the url: "/emergency/north" gives "north", and
        // a url ending in "/emergency/" gives "", which dispatchMessage treats as every logged-in
        // client.
        val channelName = regex.findAll(c.url).elementAt(0).groups[1]?.value ?: ""

        if (messages[channelName] == null) {
            messages[channelName] = Stack<Pair<String, Message>>(50)
        }

        // A group already stored on the client is kept rather than overwritten.
        if (c.data["emergencyChannel"] == null) {
            c.data["emergencyChannel"] = channelName
        }

        // Forces the login step in processEvent before any message is handled.
        c.data["IsLogged"] = false
    }

    /**
     * A known group gets the message pushed to its history and sent to its clients. The name ""
     * pushes the message to every history and sends it to every logged-in client. Any other
     * unknown name does nothing.
     */
    fun manuallyDispatchMessage(channel: String, msg: Message, operation: String) {
        val channelStack = this.messages.get(channel)
        if (channelStack !== null) {
            synchronized(channelStack) {
                channelStack.push(Pair<String, Message>(msg.user, msg))
            }

            dispatchMessage(channel, msg, operation)
        } else if (channel == "") {
            this.messages.forEach { (_, c) ->
                synchronized(c) {
                    c.push(Pair<String, Message>(msg.user, msg))
                }
            }

            dispatchMessage(channel, msg, operation)
        }
    }

    override fun processEvent(e: Event) {
        try {
            // Text that is not JSON throws here, and the catch at the end only prints the stack
            // trace.
            val json = JSONObject(e.message.string)
            if (json.has("close")) {
                return
            }
            // ConnectChannel decides whether the name is accepted. On success the client gets
            // {"error":false}, then a second reply with its group's history under "add".
            if (e.client.data["IsLogged"] != true) {
                if (json.has("name") && json.getString("name") != null) {
                    e.client.data["Username"] = json.getString("name")
                    if (ConnectChannel.isConnected(e.client)) {
                        println("Emergency connection (${this.clients.size} clients connected)")
                        e.client.data["IsLogged"] = true
                        val jsonLogin = JSONObject()
                        jsonLogin.put("error", false)
                        e.client.send(buildTextMessage(jsonLogin.toString()))
                        val array = JSONObject()
                        if (e.client.data["emergencyChannel"] != null) {
                            messages.get(e.client.data["emergencyChannel"]).let {
                                if (it !== null) {
                                    synchronized(it) {
                                        for (i in it.toList()) {
                                            // Entries are keyed by message id, so entries with the
                                            // same id collapse into the last one.
                                            array.put(i.second.id, i.second.toJSON())
                                        }
                                    }
                                }
                            }
                        }
                        val jsonMessage = JSONObject()
                        jsonMessage.put("error", false)
                        jsonMessage.put("add", array)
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
                // Returning here keeps the login message from being treated as a chat message.
                return
            }

            if (json.has("message")) {
                // Null when the client has no group or the group has no history, and then nothing
                // is stored.
                val chan = (e.client.data["emergencyChannel"] as String?)?.let { messages[it] }
                val message = Message()
                if (chan !== null) {
                    message.user = e.client.data["Username"].toString()
                    message.message = json.getString("message")
                    // Every message sent by a client is stored with the id "-1".
                    message.id = "-1"

                    // each coordinate may arrive either as a decimal or as an integer
                    val lat = try {
                        (json.getJSONArray("location").get(0) as Double).toFloat()
                    } catch (i: Exception) {
                        (json.getJSONArray("location").get(0) as Int).toFloat()
                    }
                    val lng = try {
                        (json.getJSONArray("location").get(1) as Double).toFloat()
                    } catch (i: Exception) {
                        (json.getJSONArray("location").get(1) as Int).toFloat()
                    }
                    // Stored as [lat, lng], so a payload of [48, 2.35] becomes [48.0, 2.35].
                    message.location = mutableListOf(lat, lng)

                    synchronized(chan) {
                        chan.push(Pair<String, Message>(e.client.data["Username"].toString(), message))
                    }
                }
                // With no group on the client, the name stays "" and the broadcast goes to every
                // logged-in client.
                var channelName: String = ""
                if (e.client.data["emergencyChannel"] !== null) {
                    channelName = e.client.data["emergencyChannel"].toString()
                }
                dispatchMessage(channelName, message, "add")
            } else {
                println("unknown JSON: ${json.toString()}")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * For operation "del" and id "7" this builds
     * {"error":false,"add":[],"upd":[],"del":{"7":{...}}}. Any operation outside the three listed
     * throws before anything is sent.
     */
    fun dispatchMessage(channel: String, message: Message, operation: String) {
        val authorizedOperations = listOf("add", "upd", "del")

        if (!authorizedOperations.contains(operation)) {
            throw Exception("Unauthorized operation")
        }

        val array = JSONObject()
        array.put(message.id, message.toJSON())
        val jsonMessage = JSONObject()
        jsonMessage.put("error", false)
        authorizedOperations.forEach {
            if (it == operation) {
                jsonMessage.put(it, array)
            }
            else {
                jsonMessage.put(it, JSONArray())
            }
        }
        for (c in clients) {
            // Sends only to logged-in clients, either in the named group or in every group when
            // the name is "".
            if (c.data["IsLogged"] == true && (channel != "" && c.data["emergencyChannel"] == channel || channel == "")) {
                c.send(buildTextMessage(jsonMessage.toString()))
            }
        }
    }

    /**
     * Scans every group and loops over a copy, so removing from the history does not disturb the
     * loop. Each match sends a "del" carrying only the id to that group's clients.
     */
    fun deleteMessage(id: String) {
        messages.forEach { (key, array) ->
            synchronized(array) {
                array.toList().forEach {
                    if (it.second.id == id) {
                        array.remove(it)
                        val msg = Message()
                        msg.id = id
                        dispatchMessage(key, msg, "del")
                    }
                }
            }
        }
    }
    /**
     * The incoming msg is modified to keep the stored user, location and timestamp. It then
     * replaces the old entry at the same position and is broadcast as "upd" to that group.
     */
    fun updateMessage(msg: Message) {
        messages.forEach { (key, array) ->
            var index = 0
            synchronized(array) {
                array.toList().forEach {
                    if (it.second.id == msg.id) {
                        msg.user = it.second.user
                        msg.location = it.second.location
                        msg.timestamp = it.second.timestamp
                        array.set(index, Pair<String, Message>(it.first, msg))
                        dispatchMessage(key, msg, "upd")
                    }
                    index++
                }
            }
        }
    }
    /**
     * Unlike the stored pairs, these are keyed by message id, and an unknown group gives an empty
     * list.
     */
    fun getMessages(chan: String): MutableList<Pair<String, Message>> {
        val channel = messages[chan]?.toList()
        val returned: MutableList<Pair<String, Message>> = mutableListOf()
        if (channel !== null) {
            channel.forEach {
                returned.add(Pair(it.second.id, it.second))
            }
        }
        return returned
    }
}
