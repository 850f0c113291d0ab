/*
 * Supplies an OkHttp Protocol on request.
 */
package unnamed

import okhttp3.Protocol

interface ProtocolSource {
    fun getProtocol(): Protocol
}
