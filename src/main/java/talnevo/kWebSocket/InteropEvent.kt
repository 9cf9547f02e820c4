/*
 * Pairs an InteropClient with an InteropMessage read from it, for server dispatch.
 */
package talnevo.kWebSocket

import talnevo.kWebSocket.Message.InteropMessage

class InteropEvent(val client: InteropClient, val message: InteropMessage) { }
