/*
 * Pairs a Client with a Message so both pass along as one value.
 */
package talnevo.kWebSocket

import talnevo.kWebSocket.Message.Message

class Event(val client: Client, val message: Message) { }
