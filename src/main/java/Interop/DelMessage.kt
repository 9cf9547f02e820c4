/*
 * Listens for interop events whose JSON sets operation to DelMessage. It deletes the message with
 * the given id from either the emergency or the event controller, chosen by channelType.
 */
package Interop

import Channels.Emergency
import Channels.Event
import org.json.JSONObject
import talnevo.kWebSocket.InteropEvent
import talnevo.kWebSocket.Listeners.InteropListener

class DelMessage (emergency: Emergency, event: Event) : InteropListener {

    val emergencyController = emergency
    val eventController = event

    override fun filter(e: InteropEvent) : Boolean {
        // Text that is not a JSON object makes the constructor throw here, outside any try.
        val json = JSONObject(e.message.string)
        return json.has("operation") && json.getString("operation") == "DelMessage"
    }

    override fun processEvent(e: InteropEvent) {
        try {
            val json = JSONObject(e.message.string)
            // Any other channelType does nothing; a missing key throws and is only printed by the
            // catch below.
            if (json.getString("channelType") == "Emergency")
            {
                emergencyController.deleteMessage(json.getString("id"))
            }
            else if (json.getString("channelType") == "Event")
            {
                eventController.deleteMessage(json.getString("id"))
            }
        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
