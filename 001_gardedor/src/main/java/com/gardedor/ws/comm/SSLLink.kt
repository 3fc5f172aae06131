/*
 * Opens a TLS client connection to a server with Netty and starts authentication over it. The
 * constructor builds the SSL context once, through loadKeyStore, and every later connect call
 * reuses that trust setup. connect clears authResult, connects, installs a close listener and only
 * then sends the authentication request. Every failure path ends with authResult set to
 * GenericError, and so does a close before any result has arrived.
 */
package com.gardedor.ws.comm

import com.gardedor.ws.Defaults
import com.gardedor.ws.controllersRegistry
import com.gardedor.ws.service.info
import com.gardedor.ws.service.severe
import com.gardedor.ws.ui.UiMain

import io.netty.bootstrap.Bootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.handler.ssl.SslHandler

import java.io.IOException
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import java.security.cert.X509Certificate

class SSLLink @Throws(IOException::class, KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
constructor(private var host: String, private var port: Int, private val onConnectionClosed: () -> Unit) : Link() {

    override var channel: Channel? = null
    /**
     * Set up in init through loadKeyStore, and createSSLEngine in initChannel relies on that
     * having already run.
     */
    private val sslContext: SSLContext = SSLContext.getInstance("TLS")
    private val keyStore: KeyStore = KeyStore.getInstance(KeyStore.getDefaultType())
    private val tmf: TrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())

    /**
     * init runs after the property initializers above, so sslContext, keyStore and tmf already
     * exist when loadKeyStore uses them.
     */
    init {
        loadKeyStore()
    }

    override fun connect(username: String, password: String){
        try {

            // Cleared first so the close listener can tell whether a result arrived during this
            // connection: null at close time means none did.
            authResult.set(null)
            
            val bootstrap = Bootstrap()
            bootstrap.group(workerGroup)
            bootstrap.channel(NioSocketChannel::class.java)
            bootstrap.option(ChannelOption.SO_KEEPALIVE, true)
            bootstrap.option(ChannelOption.TCP_NODELAY, true)

            bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, Defaults.CONNECT_TIMEOUT_MILLIS)

            bootstrap.handler(object : ChannelInitializer<SocketChannel>() {
                override fun initChannel(ch: SocketChannel?){
                    // Runs once for each new channel, so each channel gets its own SSLEngine,
                    // since an engine holds the state of one session.
                    val pipeline = ch!!.pipeline()

                    val sslEngine = sslContext.createSSLEngine(host, port)
                    with(sslEngine){
                        useClientMode = true
                        // With "HTTPS" the engine also checks that the server certificate matches
                        // host, beyond the chain check done by the trust manager.
                        sslParameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                    }

                    // SslHandler must sit first: the frame decoder then sees decrypted bytes, and
                    // outbound data from the encoder passes through SslHandler last, so it is
                    // encrypted.
                    pipeline.addLast(SslHandler(sslEngine))
                    pipeline.addLast(FrameDecoder())
                    pipeline.addLast(FrameEncoder())
                    pipeline.addLast(InboundHandler())
                }
            })

            // Blocks the calling thread until the connect completes or CONNECT_TIMEOUT_MILLIS
            // passes, and ignores interrupts while it waits.
            val future = bootstrap.connect(host, port).awaitUninterruptibly()
            if (!future.isSuccess) {
                severe(future.cause())
                close()
                authResult.set(AuthenticationResult.GenericError)
                return
            }

            channel = future.channel()

            // Add a listener to this channel that detects closing and cleans up.
            channel?.closeFuture()?.addListener {
                close()
                info("Connection to server closed!")
                onConnectionClosed()
                // A null result here means the link closed before any authentication answer, so it
                // is reported as GenericError. Otherwise the main UI controller, if one is
                // registered, is told that the workstation disconnected.
                with(authResult.get()) {
                    if (this == null) authResult.set(AuthenticationResult.GenericError)
                    else {
                        val main: UiMain? = controllersRegistry["MAIN_CONTROLLER"] as? UiMain
                        main?.onWorkstationDisconnected()
                    }
                }
            }

            // Sent only after the close listener is attached, so a close during authentication
            // still leaves a result.
            sendAndFlush(encodeAuthenticationRequest(username, password))

        } catch (ex: Throwable) {
            // Any throwable, including one from the bootstrap setup, takes the same path as a
            // failed connect.
            severe(ex)
            close()
            authResult.set(AuthenticationResult.GenericError)
        }
    }

    @Throws(IOException::class, KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    private fun loadKeyStore(trustAll: Boolean = false) {
        // Loading with a null stream creates an empty store, which is not passed on to tmf below.
        keyStore.load(null, null)
        // A null KeyStore makes the factory use the JVM default trust anchors.
        tmf.init(null as KeyStore?)

        //extract the trust manager
        val dtm: X509TrustManager = tmf.trustManagers[0] as X509TrustManager

        // init calls loadKeyStore with no argument, so SavingTrustManager is the manager installed
        // there.
        val tm: X509TrustManager = if(trustAll) TrustAllManager() else SavingTrustManager(dtm)

        //inject the chosen trust manager
        sslContext.init(null, arrayOf(tm), null)  //An array, where you can put as many trust managers as you want
    }

    /**
     * Wraps the default trust manager: every decision comes from tm, and the last server chain it
     * was given is kept in chain.
     */
    class SavingTrustManager(private val tm: X509TrustManager) : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {
            //do nothing
        }

        //This method is called when a certificate from the server is received, and its value is assigned to a public property to later inspect it
        var chain: Array<X509Certificate>? = null
        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
            // The chain is stored before delegating, so it stays readable even when the check
            // below throws.
            this.chain = chain
            tm.checkServerTrusted(chain, authType)
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = tm.acceptedIssuers
    }

    private class TrustAllManager : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {
            //do nothing
        }

        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {
            //do nothing
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()

    }
}
