// Stand-in for the LiveKit Android SDK's WebRTC (no real media): ICE server settings.
package livekit.org.webrtc

class PeerConnection private constructor() {
    enum class TlsCertPolicy { TLS_CERT_POLICY_INSECURE_NO_CHECK }

    class IceServer(
        val urls: List<String>,
        val username: String,
        val password: String,
        val tlsCertPolicy: TlsCertPolicy?,
    ) {
        class Builder(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            /**
             * This stub defaults the policy to null, while WebRTC's builder defaults to
             * TLS_CERT_POLICY_SECURE, which the stub's enum lacks.
             */
            private var tlsCertPolicy: TlsCertPolicy? = null

            fun setUsername(username: String) = apply { this.username = username }
            fun setPassword(password: String) = apply { this.password = password }
            fun setTlsCertPolicy(tlsCertPolicy: TlsCertPolicy) = apply { this.tlsCertPolicy = tlsCertPolicy }
            fun createIceServer() = IceServer(urls, username, password, tlsCertPolicy)
        }

        companion object {
            fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>)
}
