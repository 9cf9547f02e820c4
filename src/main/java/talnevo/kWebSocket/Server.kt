/*
 * Runs a WebSocket-style server that accepts TCP connections, wraps each in a Client and passes
 * connection, message and close events to registered listeners whose filter accepts them. An
 * optional second socket accepts interop connections and serves them through InteropClient and
 * InteropListener. Both accept loops run as coroutines on one two-thread pool built in init.
 * stopServer closes that pool, so it is the last call on a Server. Each dispatch loops over a copy
 * of its listener list.
 */
package talnevo.kWebSocket

import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.experimental.Deferred
import kotlinx.coroutines.experimental.ThreadPoolDispatcher
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.newFixedThreadPoolContext
import kotlinx.coroutines.experimental.runBlocking

import talnevo.kWebSocket.Listeners.InteropListener
import talnevo.kWebSocket.Listeners.Listener
import talnevo.kWebSocket.Message.Builder.buildCloseToken
import talnevo.kWebSocket.OpCode.OpCode

/**
 * Shared by the whole package and set in init, so the last Server constructed decides its value.
 */
var protocol:String? = null

class Server(private val listeningAddress:String,private val listeningPort: Int,protocol: String?){
    private  var socket:ServerSocket
    private var listeners = CopyOnWriteArrayList<Listener>()
    private var clients = CopyOnWriteArrayList<Client>()
    private var coroutine: Deferred<Unit>
    val threadPool: ThreadPoolDispatcher

    private var listeningInteropAddress:String = ""
    private var listeningInteropPort:Int = 0
    private var interopSocket:ServerSocket? = null
    private var interopListeners = mutableListOf<InteropListener>()
    private var interopCoroutine: Deferred<Unit>

    private val addListenerLock = Any()
    init{
        talnevo.kWebSocket.protocol = protocol
        println("Listening on (address;port): ($listeningAddress;$listeningPort)")
        // Binds during construction with a backlog of 5000 queued connections, so a port already
        // in use fails here rather than in startServer.
        socket = ServerSocket(listeningPort, 5000, InetAddress.getByName(listeningAddress) )
        // Empty jobs until startServer / startInteropServer replace them
        coroutine = async{
        }

        // Each accept loop blocks its thread in accept, so the two threads serve the main and the
        // interop loop at once.
        threadPool = newFixedThreadPoolContext(2,"ProcessingPool")

        interopCoroutine = async{
        }
    }

    fun startInteropServer(listeningAddress:String,listeningPort: Int){
        interopSocket = ServerSocket(listeningPort, 5000, InetAddress.getByName(listeningAddress) )
        listeningInteropAddress = listeningAddress
        listeningInteropPort = listeningPort
        interopCoroutine = async(threadPool){
            println("Interop Server up and running")
            // Also false while interopSocket is null, which ends the loop.
            while(interopSocket?.isClosed == false){
                val cliSocket = interopSocket?.accept()
                cliSocket?.let{
                    val client = InteropClient(cliSocket,this@Server)
                    // run is called inside the loop, so the next interop connection is not
                    // accepted until it returns.
                    client.run()
                }
            }
        }
    }

    fun dispatchInteropMessage(e: InteropEvent){
        for(l in interopListeners.toMutableList()){
            if(l.filter(e)){
                l.processEvent(e)
            }
        }
    }

    fun stopInteropServer(){
        interopSocket?.close()
    }

    fun addInteropListener(l:InteropListener){
        synchronized(addListenerLock) {
            interopListeners.add(l)
        }
    }

    fun startServer(){
        coroutine = async(threadPool){
            println("Server up and running")
            while(!socket.isClosed){
                val cliSocket = socket.accept()
                // a connection that ends before its request must not end the accepting loop
                val client = try { Client(cliSocket,this@Server) } catch (e: Exception) { cliSocket.close(); continue }
                clients.add(client)
            }
        }
    }

    fun block(){
        runBlocking {
            coroutine.join()
        }
    }

    /**
     * Reports whether the accept job has finished, not the socket state; before startServer the
     * empty job from init may already count as completed.
     */
    fun isClosed():Boolean{
        return coroutine.isCompleted
    }

    /**
     * The close tokens go out before the socket closes; closing it makes accept fail, which ends
     * the loop that join then waits for. Only after that is the pool shut down.
     */
    fun stopServer(){
        for(c in clients){
            c.send(buildCloseToken("Server is stopping"))
        }
        socket.close()
        runBlocking{
            coroutine.join()
        }
        threadPool.close()
    }

    fun dispatchConnectionEvent(c:Client){
        for(l in listeners.toMutableList()){
            if(l.filter(c)) {
                l.processConnection(c)
            }
        }
    }

    fun dispatchEvent(e:Event){
        for(l in listeners.toMutableList()){
            if(l.filter(e.client)) {
                if(e.message.opcode == OpCode.CONNECTION_CLOSED){
                    l.processClosed(e)
                }else {
                    l.processEvent(e)
                }
            }
        }
        // The client is removed only after every listener has handled its closed event.
        if(e.message.opcode == OpCode.CONNECTION_CLOSED) clients.remove(e.client)
    }

    fun addListener(l: Listener){
        synchronized(addListenerLock) {
            listeners.add(l)
        }
    }
}
