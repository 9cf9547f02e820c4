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
            var pos0: Float
            var pos1: Float

            try {
                pos0= (json.getJSONArray("location")[0] as Double).toFloat()
            } catch (ex: Exception) {
                pos0= (json.getJSONArray("location")[0] as Int).toFloat()
            }

            try {
                pos1= (json.getJSONArray("location")[1] as Double).toFloat()
            } catch (ex: Exception) {
                pos1= (json.getJSONArray("location")[1] as Int).toFloat()
            }

            val location: MutableList<Float> = mutableListOf<Float>(pos0, pos1)
            val messageObj = Message()
            messageObj.location = location
            messageObj.message = json.getString("message")
            messageObj.user = json.getString("username")
            messageObj.id = json.getString("id")
            messageObj.timestamp = System.currentTimeMillis() / 1000
            if (json.getString("channelType") == "Emergency")
            {
                emergencyController.manuallyDispatchMessage(json.getString("channelName"), messageObj, "add")
            }
            else if (json.getString("channelType") == "Event")
            {
                messageObj.type = json.getInt("type")
                eventController.manuallyDispatchMessage(json.getString("channelName"), messageObj, "add")
            }
        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
