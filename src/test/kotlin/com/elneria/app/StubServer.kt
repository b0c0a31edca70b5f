package com.elneria.app

import java.io.File

/** Runs stubs/minuto_server.py on a free port, with its own copy of the data file, for the tests. */
class StubServer(vararg args: String) {
    val data: File = File.createTempFile("minuto_data", ".json").also { File("stubs/minuto_data.json").copyTo(it, overwrite = true) }
    private val process = ProcessBuilder(listOf("python3", "stubs/minuto_server.py", "--port", "0", "--data", data.path, "--client-id", CLIENT_ID) + args)
        .redirectErrorStream(true).start()
    val base: String = process.inputStream.bufferedReader().readLine().removePrefix("listening on ") + "/api"

    init { Runtime.getRuntime().addShutdownHook(Thread { process.destroy() }) }

    /** Points the app's settings at this server. */
    fun use(): StubServer = apply {
        System.setProperty("minuto.apiBase", base)
        System.setProperty("minuto.siteApiBase", base)
        System.setProperty("minuto.googleClientId", CLIENT_ID)
    }

    /** Rewrites the data file; the server reads it on the next request. */
    fun editData(change: (String) -> String) = data.writeText(change(data.readText()))

    companion object {
        const val CLIENT_ID = "minuto-test-client"
        /** One server for most tests; a prayer "minute" lasts two seconds here. */
        val shared: StubServer by lazy { StubServer("--minute-seconds", "2") }
    }
}
