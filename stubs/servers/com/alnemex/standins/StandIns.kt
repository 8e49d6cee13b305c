/*
 * The runner of the stand-ins for the servers the app calls (no server itself). It starts, in this
 * JVM, one HTTPS server on port 443 that hands each request to the stand-in of its Host header, and
 * the Kaspa node's gRPC server, both on a loopback address of their own; it maps every stand-in host
 * name to that address in the JVM's hosts file (-Djdk.net.hosts.file, per Surefire fork in pom.xml's
 * argLine) and makes, at start, a TLS certificate for those names that becomes the JVM's trust store
 * (javax.net.ssl.trustStore, the default SSL context and HttpsURLConnection's default factory). The app's code and addresses stay as they are; only the node,
 * which has a user setting, is reached through its fixed gRPC endpoint ([grpcEndpoint]).
 * -Dalnemex.standins.fund=<address>=<sompi>[,…] funds addresses at start.
 */
package com.alnemex.standins

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import io.grpc.InsecureServerCredentials
import io.grpc.Server
import io.grpc.okhttp.OkHttpServerBuilder
import java.io.File
import java.io.FileInputStream
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

class StandIns private constructor(
    val ledger: StandInLedger,
    /** The service stand-ins, so a run can also act as their other side (write an invoice, enter a KNS domain). */
    val services: StandInServices,
    val address: InetAddress,
    private val https: HttpsServer,
    private val grpc: Server,
    private val hostsFile: File,
    private val baseHosts: String,
) : AutoCloseable {
    /** The node's gRPC endpoint, in the form of the app's Network setting (fixed endpoint). */
    val grpcEndpoint: String get() = "grpc://${address.hostAddress}:${grpc.port}"

    private var closed = false

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        hostsFile.writeText(baseHosts)
        grpc.shutdownNow()
        https.stop(0)
    }

    companion object {
        /** -Dalnemex.standins=true: the start command runs the app against the stand-ins. */
        val requested: Boolean get() = System.getProperty("alnemex.standins") == "true"

        private const val STORE_PASSWORD = "standins"

        /** The stand-ins of this package by host, and [services]. */
        fun handlers(ledger: StandInLedger, services: StandInServices = StandInServices(ledger)): Map<String, HttpHandler> {
            val rest = KaspaNodeStandIn.rest(ledger)
            return mapOf(
                "node.gateway.example" to KaspaNodeStandIn.gateway(ledger),
                "api.kaspa.org" to rest,
                "api-tn10.kaspa.org" to rest,
                "indexer.example" to IndexerStandIn(ledger),
                "notify.example" to PushIndexerStandIn(),
            ) + services.handlers
        }

        fun start(ledger: StandInLedger = StandInLedger()): StandIns {
            System.getProperty("alnemex.standins.fund").orEmpty().split(',').filter { '=' in it }.forEach {
                ledger.fund(it.substringBefore('=').trim(), it.substringAfter('=').trim().toLong())
            }
            val services = StandInServices(ledger)
            val handlers = handlers(ledger, services)
            val hostsFile = File(
                System.getProperty("jdk.net.hosts.file")
                    ?: error("the JVM needs -Djdk.net.hosts.file (pom.xml's argLine sets it) to map the stand-ins' hosts"),
            )
            val fork = System.getProperty("alnemex.standins.fork")?.toIntOrNull() ?: 1
            val ssl = certificate(File(hostsFile.absoluteFile.parentFile, "tls-$fork.p12"), handlers.keys)
            // One loopback address per fork (127.0.k.<fork+1>), the next free one where another run holds it.
            var https: HttpsServer? = null
            var address: InetAddress? = null
            var k = (ProcessHandle.current().pid() % 200).toInt()
            while (https == null) {
                address = InetAddress.getByAddress(byteArrayOf(127, 0, (k++ % 250).toByte(), (fork + 1).toByte()))
                https = try {
                    HttpsServer.create(InetSocketAddress(address, 443), 0)
                } catch (e: BindException) {
                    if (k > 1000) throw e
                    null
                }
            }
            https.httpsConfigurator = HttpsConfigurator(ssl)
            https.executor = Executors.newCachedThreadPool { Thread(it, "stand-in https").apply { isDaemon = true } }
            https.createContext("/") { exchange ->
                val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
                try {
                    val handler = handlers[host]
                    if (handler == null) exchange.respond(404, JSONObject().put("error", "no stand-in for host $host")) else handler.handle(exchange)
                } catch (e: Exception) {
                    runCatching { exchange.respond(500, JSONObject().put("error", "stand-in failed: $e")) }
                } finally {
                    exchange.close()
                }
            }
            https.start()
            val grpc = OkHttpServerBuilder.forPort(InetSocketAddress(address, 0), InsecureServerCredentials.create())
                .addService(KaspaNodeStandIn(ledger)).build().start()
            hostsFile.parentFile?.mkdirs()
            val base = File("/etc/hosts").takeIf { it.canRead() }?.readText() ?: "127.0.0.1 localhost\n"
            hostsFile.writeText(base + "\n# AlneMex stand-ins\n${address!!.hostAddress} ${handlers.keys.joinToString(" ")}\n")
            return StandIns(ledger, services, address, https, grpc, hostsFile, base).also { Runtime.getRuntime().addShutdownHook(Thread(it::close)) }
        }

        /** A key pair and certificate for [hosts], made by the JDK's keytool; the same file is the trust store. */
        private fun certificate(storeFile: File, hosts: Set<String>): SSLContext {
            storeFile.parentFile?.mkdirs()
            storeFile.delete()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "standins", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=AlneMex stand-ins", "-validity", "7", "-ext", "SAN=" + hosts.joinToString(",") { "dns:$it" },
                "-keystore", storeFile.path, "-storetype", "PKCS12", "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD,
            ).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "keytool failed: $output" }
            val store = KeyStore.getInstance("PKCS12").apply { FileInputStream(storeFile).use { load(it, STORE_PASSWORD.toCharArray()) } }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, STORE_PASSWORD.toCharArray()) }
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
            System.setProperty("javax.net.ssl.trustStore", storeFile.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            return SSLContext.getInstance("TLS").apply {
                init(keys.keyManagers, trust.trustManagers, null)
                SSLContext.setDefault(this)
                HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory)
            }
        }
    }
}

/** Answers [json] (a JSONObject or JSONArray) with [status]. */
fun HttpExchange.respond(status: Int, json: Any) {
    val bytes = json.toString().toByteArray()
    responseHeaders.set("Content-Type", "application/json")
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}

/** The request body as a JSON object ({} when empty). */
fun HttpExchange.jsonBody(): JSONObject = requestBody.bufferedReader().readText().let { if (it.isBlank()) JSONObject() else JSONObject(it) }

/** The decoded query parameters (the last value of each). */
fun HttpExchange.query(): Map<String, String> = requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
}
