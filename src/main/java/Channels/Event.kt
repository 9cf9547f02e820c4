/*
 * Serves WebSocket clients whose URL contains "/event/<channel>". It keeps a Stack of (user,
 * Message) pairs for each channel and pushes add, upd and del updates to clients as JSON. A new
 * connection is bound to a channel through its data map and starts logged out. It logs in by
 * sending a name, which is accepted only when ConnectChannel.isConnected holds, and then receives
 * that channel's stored messages. Each Stack is locked on itself before it is changed, while the
 * client list and the channel map use concurrent collections.
 */
package Channels

import Collections.Message
import Collections.Stack
import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Listeners.AsynchronousListener
import talnevo.kWebSocket.Message.buildTextMessage
import talnevo.kWebSocket.Server
import unnamed.ConnectChannel
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Event(val serv: Server) : AsynchronousListener() {
    /**
     * A copy-on-write list lets dispatchMessage iterate over clients while connections and
     * closures add or remove entries.
     */
    var clients: MutableList<Client> = CopyOnWriteArrayList()
    /**
     * Maps a channel name to its stored messages, paired with the posting user's name; a channel's
     * entry is created on the first connection to it.
     */
    val messages : MutableMap<String, Stack<Pair<String, Message>>> = ConcurrentHashMap()


    /**
     * The pattern is not anchored and the greedy group runs to the end, so any URL containing
     * "/event/" yields exactly one match; "/event/a/event/b" is accepted as one match.
     */
    override fun filter(c: Client): Boolean {
        val regex = Regex("\\/event\\/(.*)")
        val result = regex.findAll(c.url)
        if (result.count() == 1){
            return true
        }
        return false
    }

    override fun processClosed(e: talnevo.kWebSocket.Event) {
        this@Event.clients.remove(e.client)
        ConnectChannel.notifyDisconnect(e.client)
        println("A client disconnected (${this@Event.clients.size} clients connected)")
    }

    override fun processConnection(c: Client) {
        this@Event.clients.add(c)

        val regex = Regex("\\/event\\/(.*)")
        // Group 1 is everything after the first "/event/", so "/event/fire" gives "fire"; a null
        // group becomes the empty channel name.
        val channelName = regex.findAll(c.url).elementAt(0).groups[1]?.value ?: ""
        if(messages[channelName] == null) {
            this@Event.messages[channelName] = Stack<Pair<String, Message>>(50)
        }

        // An emergencyChannel already in the client's data is kept, so the URL's channel is only a
        // default.
        if (c.data["emergencyChannel"] == null) {
            c.data["emergencyChannel"] = channelName
        }
        // Every connection starts logged out, which makes processEvent demand a name before
        // anything else.
        c.data["IsLogged"] = false
    }

    /**
     * A known channel gets the message pushed and broadcast to its clients; an empty name pushes
     * it into every stack and broadcasts to all logged clients; any other unknown name does
     * nothing.
     */
    fun manuallyDispatchMessage(channel: String, msg: Message, operation: String) {
        if (this@Event.messages[channel] != null) {
            synchronized(this@Event.messages[channel]!!) {
                this@Event.messages[channel]!!.push(Pair(msg.user, msg))
            }
            this@Event.dispatchMessage(channel, msg, operation)
        }else if(channel == ""){
            // an empty channel name targets every channel
            this@Event.messages.values.forEach { c -> synchronized(c){c.push(Pair(msg.user, msg))} }
            dispatchMessage(channel, msg, operation)
        }
    }

    override fun processEvent(e: talnevo.kWebSocket.Event) {
        try {
            var json = JSONObject(e.message.string)
            // Any payload with a "close" key is ignored.
            if (json.has("close")) {
                return
            }

            // Until login succeeds, every path in this branch replies with an error or login
            // result and returns, so no message is stored.
            if(e.client.data["IsLogged"] != true) {
                if ((json.has("name") && json.getString("name") != null)) {
                    e.client.data["Username"] = json.getString("name")
                    if (ConnectChannel.isConnected(e.client)) {
                        println("Emergency connection (${this@Event.clients.size} clients connected)")
                        e.client.data["IsLogged"] = true
                        var jsonLogin = JSONObject()
                        jsonLogin.put("error", false)
                        e.client.send(buildTextMessage(jsonLogin.toString()))

                        // send the channel's stored messages to the newly logged client
                        var array = JSONObject()
                        // Stored messages are keyed by id in one JSON object, so messages sharing
                        // an id collapse to the last one written.
                        this@Event.messages[e.client.data["emergencyChannel"]]?.also {
                            synchronized(it) {
                                it.toList().forEach {
                                    array.put(it.second.id, it.second.toJSON())
                                }
                            }
                        }

                        var jsonMessage = JSONObject()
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
                return
            }
            if (json.has("message")) {
                val chan = this@Event.messages[e.client.data["emergencyChannel"]]
                var message = Message()
                if (chan != null) {
                    message.user = "${e.client.data["Username"]}"
                    message.message = json.getString("message")
                    // Client-posted messages all carry the id "-1".
                    message.id = "-1"
                    message.type = json.getInt("type")

                    // coordinates may arrive as doubles or as integers
                    var parsed_lat : Float
                    var parsed_long : Float
                    // A JSON array returns a Double for fractional numbers and an Integer for
                    // whole ones, so the Int cast is the fallback; for [48.5, 2] latitude takes
                    // the Double path and longitude the Int path.
                    try {
                        parsed_lat = (json.getJSONArray("location").get(0) as Double).toFloat()
                    }catch (ex:Exception){
                        parsed_lat = (json.getJSONArray("location").get(0) as Int).toFloat()
                    }
                    try {
                        parsed_long = (json.getJSONArray("location").get(1) as Double).toFloat()
                    }catch (ex:Exception){
                        parsed_long = (json.getJSONArray("location").get(1) as Int).toFloat()
                    }
                    message.location = mutableListOf<Float>(parsed_lat,parsed_long)

                    synchronized(chan) {
                        chan.push(Pair("${e.client.data["Username"]}", message))
                    }
                }
                // An unset emergencyChannel leaves chanName empty, which dispatchMessage treats as
                // every channel.
                var chanName = ""
                if(e.client.data["emergencyChannel"] != null){
                    chanName = "${e.client.data["emergencyChannel"]}"
                }
                dispatchMessage(chanName, message, "add")
            } else {
                println("unknown JSON: " + json.toString())
            }
        } catch (e : Exception){
            // Any parse or cast failure, such as a missing "type" or "location", is printed and
            // the message is dropped.
            e.printStackTrace()
        }
    }


    /**
     * Builds {"error":false,"add":…,"upd":…,"del":…}, where only the requested operation holds
     * {id: message JSON} and the others are empty arrays. For example, a del of id "7" gives
     * "del":{"7":{…}}. Any other operation name throws before anything is sent.
     */
    fun dispatchMessage(
        channel: String,
        message: Message,
        operation: String
    ) {
        val authorizedOperations = listOf("add", "upd", "del")
        if (!authorizedOperations.contains(operation)) {
            throw Exception("Unauthorized operation")
        }

        var array = JSONObject()
        array.put(message.id, message.toJSON())

        var jsonMessage = JSONObject()
        jsonMessage.put("error", false)
        for (op in authorizedOperations) {
            if (op == operation) {
                jsonMessage.put(op, array)
            } else {
                jsonMessage.put(op, JSONArray())
            }
        }

        this@Event.clients.forEach {
            if(it.data["IsLogged"] == true) {
                // An empty channel reaches every logged client; otherwise only logged clients
                // bound to that channel receive the update.
                if (channel != "" && it.data["emergencyChannel"] == channel  || channel == ""){
                    it.send(buildTextMessage(jsonMessage.toString()))
                }
            }
        }
    }

    /**
     * Searches every channel for messages with this id, removing each one and sending a del that
     * carries only the id. Iterating over a toList snapshot keeps the removal from disturbing the
     * loop.
     */
    fun deleteMessage( id : String ){
        this@Event.messages.keys.forEach { key ->
            val channel = this@Event.messages[key]
            if ( channel != null){
                synchronized(channel) {
                    channel.toList().forEach{
                        if (it.second.id == id){
                            channel.remove(it)

                            var msg = Message()
                            msg.id = id
                            dispatchMessage(key, msg, "del")
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps the stored user, location, timestamp and type, so only the remaining fields of msg
     * replace the stored message. An upd is sent for each match.
     */
    fun updateMessage( msg : Message ) {
        this@Event.messages.keys.forEach { key ->
            val channel = this@Event.messages[key]
            if ( channel != null) {
                synchronized(channel) {
                    channel.toList().forEachIndexed { index, it ->
                        if ( it.second.id== msg.id) {
                            msg.user = it.second.user
                            msg.location = it.second.location
                            msg.timestamp = it.second.timestamp
                            msg.type = it.second.type
                            channel.set(index, Pair(it.first, msg))
                            dispatchMessage(key, msg, "upd")
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a fresh list with pairs re-keyed by message id instead of user name; an unknown
     * channel yields an empty list.
     */
    fun getMessages(chan:String): List<Pair<String, Message>> {

        var stack = this@Event.messages[chan]
        var channel =  stack?.toList()

        var returned = mutableListOf<Pair<String,Message>>()
        if(channel != null){
            channel.forEach {
                returned.add(Pair(it.second.id,it.second))
            }
        }
        return returned
    }
}
