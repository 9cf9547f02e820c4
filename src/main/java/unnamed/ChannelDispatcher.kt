/*
 * Creates a Channel on demand for each connection URL that no existing channel handles. It
 * registers the new channel with the server and passes it that first client, so the client is
 * added to the channel and marked as not logged in.
 */
package unnamed

import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Listeners.AsynchronousListener
import talnevo.kWebSocket.Server

public class ChannelDispatcher(val serv: Server) : AsynchronousListener() {
    private var channels: MutableList<Channel> = mutableListOf<Channel>()
    override fun filter(c: Client): Boolean {
        for(chan in channels) {
            if(chan.channelName == c.url) return false
        }
        return true
    }

    override fun processConnection(c: Client) {
        println("new channel created: " + c.url)
        var newChan = Channel(serv, c.url)
        serv.addListener(newChan)
        newChan.processConnection(c)
        channels.add(newChan)
    }

    override fun processEvent(e: Event) {}
    override fun processClosed(e: Event) {}
}
