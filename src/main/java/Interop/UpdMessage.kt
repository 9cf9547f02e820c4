/*
 * Handles UpdMessage interop events by building a Message that holds only the new text and the id.
 * It passes that Message to updateMessage on the emergency or event controller, chosen by
 * channelType.
 */
package Interop

import Channels.Emergency
import Channels.Event
import Collections.Message
import org.json.JSONObject
import talnevo.kWebSocket.InteropEvent
import talnevo.kWebSocket.Listeners.InteropListener

class UpdMessage(emergency: Emergency, event: Event) : InteropListener {

    val emergencyController = emergency
    val eventController = event

    override fun filter(e: InteropEvent) : Boolean {
        // Throws if the text is not a JSON object, since this line sits outside any try.
        val json = JSONObject(e.message.string)
        return json.has("operation") && json.getString("operation") == "UpdMessage"
    }

    override fun processEvent(e: InteropEvent) {
        try {
            val json = JSONObject(e.message.string)
            if (json.getString("channelType") == "Emergency")
            {
                // User and location stay empty, type stays -1 and timestamp is the time of
                // parsing; only message and id carry data.
                val messageObj = Message()
                messageObj.message = json.getString("message")
                messageObj.id = json.getString("id")
                emergencyController.updateMessage(messageObj)
            }
            else if (json.getString("channelType") == "Event")
            {
                val messageObj = Message()
                messageObj.message = json.getString("message")
                messageObj.id = json.getString("id")
                eventController.updateMessage(messageObj)
            }
        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
