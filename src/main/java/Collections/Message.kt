/*
 * Holds one chat message (sender, text, coordinates, id, optional type) and turns it into a JSON
 * object for sending.
 */
package Collections

import org.json.JSONObject

class Message {
    var user: String = ""
    var message: String = ""
    var timestamp: Long = 0
    var location: List<Float> = ArrayList()
    var id: String = ""
    var type: Int = -1

    init {
        this.timestamp = System.currentTimeMillis() / 1000
    }

    fun toJSON(): JSONObject {
        val json = JSONObject()
        json.put("user", this.user)
        json.put("message", this.message)
        json.put("timestamp", this.timestamp)
        json.put("location", this.location)
        // The default type of -1, or any negative type, leaves the key out; id is never written.
        if (this.type>=0)
            json.put("type", this.type)
        return json
    }
}
