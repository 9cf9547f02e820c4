/*
 * Runs one server-side WebSocket connection: the constructor reads the HTTP upgrade request and
 * answers with a 403 page or a 101 handshake. It then starts a reader that feeds raw bytes into a
 * RawMessageBuffer, plus a watcher that pings every five seconds. The buffer calls
 * notifyNewTokens, which handles close, ping and pong frames itself and passes other tokens to the
 * Server. Outgoing messages are queued in toSendStack by send and written on the output pool, and
 * isClosing, shared by all these paths, decides whether a close frame is answered or ends the
 * socket.
 */
package talnevo.kWebSocket

import kotlinx.coroutines.experimental.Deferred
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.delay
import talnevo.SHA1.base64Encode
import talnevo.SHA1.sha1
import talnevo.UTF8Encoding.encode
import talnevo.kWebSocket.Message.Message
import talnevo.kWebSocket.Message.UnipartMessage
import talnevo.kWebSocket.Message.Builder.buildCloseToken
import talnevo.kWebSocket.OpCode.OpCode
import java.io.File
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Scanner
import java.util.TimeZone

/**
 * A client is the [Server]'s counterpart. While a Server's function is
 * to detect new connexion, accept them and distrubute events, a Client handle
 * reading and writing to the socket.
 *
 * @param socket The socket of the connection.
 * @param s The server that initiated the connexion.
 */

class Client(private val socket: Socket, s: Server) {
	private val server = s
	private val inp = socket.getInputStream()
	private val out = socket.getOutputStream()
	/**
	 * Once set, send only queues PING messages.
	 */
	private var isClosing = false;

	/**
	 * Placeholder jobs until run replaces them, so cancel calls always have a target.
	 */
	private var readCoroutine : Deferred<Unit> = async {}
	private var watcherCoroutine : Deferred<Unit> = async {}
	private val rawMessageBuffer : RawMessageBuffer = RawMessageBuffer(this)
	private val toSendStack = mutableListOf<Message>()

	val data = mutableMapOf<String,Any>()
	var url = ""
		private set

	//Init
	init {
		init()
	}

	fun init() {
		//We read the HTTP head of the request
		val HTTPHead = Scanner(inp,"UTF-8").useDelimiter("\\r\\n\\r\\n").next()
		//We get the URL
		val getReg = Regex("GET ([\\/0-z]*)")

		// Only a head with exactly one GET match is upgraded; zero or several matches close the
		// socket without any response.
		if(getReg.findAll(HTTPHead).count() == 1) {
			url = getReg.findAll(HTTPHead).elementAt(0).groups[1]?.value?:"/"
			val secKeyList = Regex("""Sec-WebSocket-Key: (.*)""").findAll(HTTPHead)

			//Responding to HTTP
			val cal = Calendar.getInstance()
			val sdf = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
			sdf.timeZone = TimeZone.getTimeZone("GMT")
			val httpDate = sdf.format(cal.time)

			if(secKeyList.count() < 1) {
				val res = mutableListOf<Byte>()
				try {
					val file = File("html/403.html")
					res.addAll(file.readBytes().toList())
				} catch(exp : Exception) {
					// Used when html/403.html cannot be read from the working directory.
					val file = javaClass.getResourceAsStream("/html/403.html")
					var tempArray = ByteArray(file.available())
					file.read(tempArray)
					file.close()
					res.addAll(tempArray.toList())
				}
				out.write(encode("HTTP/1.1 403 Forbidden\r\n" + "Server: kWebSocket\r\n" + "Date: ${httpDate}\r\n" + "content-type:text/html; charset=utf-8 \r\n\r\n"))
				out.write(res.toByteArray())
				socket.close()
				isClosing = true
				return
			}

			val clientSecKey = secKeyList.elementAt(0).groups[1]?.value
			// The accept key is the base64 SHA-1 of the client key followed by this fixed GUID, as
			// the WebSocket handshake requires.
			val appendedKey = clientSecKey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
			val key = base64Encode(sha1(appendedKey))
			var headers = "HTTP/1.1 101 Switching Protocols\r\n" +
					"Upgrade: websocket\r\n" +
					"Connection: Upgrade\r\n" +
					"Date: ${httpDate}\r\n"
			headers += "Sec-WebSocket-Accept: ${key}\r\n"

			if (protocol != null) {
				headers += "Sec-WebSocket-Protocol: ${protocol} \r\n"
			}

			headers += "\r\n"

			out.write(encode(headers),0,encode(headers).size)
			out.flush()
			//link sockets
			run()

			// Dispatched only after the 101 response is flushed and the reader is running.
			server.dispatchConnectionEvent(this)
		} else {
			socket.close()
			isClosing = true
		}
	}

	internal fun notifyNewTokens() {
		val token = rawMessageBuffer.popToken()
		async(Pools.processPool) label@ {
			// A close from the peer stops the pings; if we had already sent our close this is its
			// reply and the socket closes, otherwise a close frame is sent back.
			if(token.opcode == OpCode.CONNECTION_CLOSED) {
				watcherCoroutine.cancel()
				server.dispatchEvent(Event(this@Client,token))
				if(isClosing) {
					socket.close()
				} else {
					send(buildCloseToken(""))
					isClosing = true
				}
			} else if(token.opcode == OpCode.PING) {
				send(UnipartMessage(OpCode.PONG))
			} else if(token.opcode == OpCode.PONG) {
				return@label
			} else {
				server.dispatchEvent(Event(this@Client, token))
			}
		}
	}

	private fun run() {
		readCoroutine = async(Pools.readingPool) {
			var buf : ByteArray = ByteArray(0)
			while(true) {
				// The loop ends only when the socket is closed and isClosing is unset; polling
				// available every 100 ms avoids a blocking read.
				if(socket.isClosed && !isClosing) {
					break;
				} else {
					if(inp.available() > 0) {
						synchronized(inp) {
							buf = ByteArray(inp.available())
							inp.read(buf,0,buf.size)
						}
						rawMessageBuffer.addRaw(buf)
					}
				}
				delay(100)
			}
		}
		watchForDeadSocket()
	}

	private fun watchForDeadSocket() {
		watcherCoroutine = async(Pools.watchersPool) {
			delay(5000)
			while(true) {
				send(UnipartMessage(OpCode.PING))
				delay(5000)
			}
		}
	}

	private fun forceClose() {
		isClosing = true
		socket.close()
		server.dispatchEvent(Event(this, buildCloseToken("timeout")))
		watcherCoroutine.cancel()
		readCoroutine.cancel()
	}

	fun send(message: Message) {
		synchronized(toSendStack) {
			if(!isClosing || message.opcode == OpCode.PING) { //PING is sent by the server to ensure we are still alive
				toSendStack.add(message)
			}
		}
		async(Pools.outputPool) {
			synchronized(out) {
				if(toSendStack.size > 0) {
					// Each send schedules one write task that takes the oldest queued message, so
					// a task may write a message queued by another call.
					val msg = synchronized(toSendStack) { toSendStack.removeAt(0) }
					msg.toBytes().forEach {
						try {
							out.write(it)
						} catch(e: Exception) {
							// A failed write counts as a dead peer: the socket closes and a
							// timeout close event is dispatched.
							forceClose()
							return@async
						}
					}
					// the close frame that answers the peer's (which stopped the watcher) ends the connection
					if(msg.opcode == OpCode.CONNECTION_CLOSED && watcherCoroutine.isCancelled) socket.close()
				}
			}
		}
	}
}
