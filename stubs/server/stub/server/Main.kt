// HearYu server stand-in (not the real server): runs it alone.
package stub.server

/** Port from args[0], else env HEARYU_STUB_PORT, else 8787. Prints the base URL and blocks. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getenv("HEARYU_STUB_PORT")?.toIntOrNull() ?: 8787
    val server = StubServer(port).start()
    println(server.baseUrl)
    Thread.currentThread().join()
}
