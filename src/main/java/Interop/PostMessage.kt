/*
 * Turns a PostMessage interop event into a Message and hands it, with the action "add", to the
 * emergency or event controller under the given channelName. The JSON must hold location as an
 * array of two numbers, plus message, username, id, channelType and channelName; event channels
 * also need an integer type.
 */
package Interop

import Channels.Emergency
import Channels.Event
import Collections.Message
import org.json.JSONObject
import talnevo.kWebSocket.InteropEvent
import talnevo.kWebSocket.Listeners.InteropListener

class PostMessage (emergency: Emergency, event: Event) : InteropListener {

    val emergencyController = emergency
    val eventController = event

    override fun filter(e: InteropEvent) : Boolean {
        val json = JSONObject(e.message.string)
        return json.has("operation") && json.getString("operation") == "PostMessage"
    }

    override fun processEvent(e: InteropEvent) {
        try {
            val json = JSONObject(e.message.string)
            var lat: Float
            var lng: Float

            try {
                // The JSON library returns a number with a fraction as Double and a whole number
                // as Int, so a failed Double cast retries as Int; [32.1, 35] yields 32.1f and
                // 35.0f.
                lat= (json.getJSONArray("location")[0] as Double).toFloat()
            } catch (ex: Exception) {
                lat= (json.getJSONArray("location")[0] as Int).toFloat()
            }

            try {
                lng= (json.getJSONArray("location")[1] as Double).toFloat()
            } catch (ex: Exception) {
                lng= (json.getJSONArray("location")[1] as Int).toFloat()
            }

            val location: MutableList<Float> = mutableListOf<Float>(lat, lng)
            val messageObj = Message()
            messageObj.location = location
            messageObj.message = json.getString("message")
            messageObj.user = json.getString("username")
            messageObj.id = json.getString("id")
            // Replaces the time set by the constructor with the current one, in seconds since the
            // epoch.
            messageObj.timestamp = System.currentTimeMillis() / 1000
            if (json.getString("channelType") == "Emergency")
            {
                emergencyController.manuallyDispatchMessage(json.getString("channelName"), messageObj, "add")
            }
            else if (json.getString("channelType") == "Event")
            {
                // Only event messages get a type, so only they carry the type key in toJSON.
                messageObj.type = json.getInt("type")
                eventController.manuallyDispatchMessage(json.getString("channelName"), messageObj, "add")
            }
        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
