package com.example

import android.content.Context
import com.example.data.local.TasaYaDatabase
import java.io.File
import java.io.IOException
import java.net.Socket
import java.net.URI
import java.net.URL
import java.time.LocalDate
import java.time.ZoneId

/**
 * Test side of stubs/rates-server/server.py: writes the data file the server reads on each request
 * and starts the server on the loopback port the tasaya.url.* properties name, unless it is up.
 * The pid goes to a file so any test class can stop it.
 */
object StubRatesServer {
    private val port = URI(System.getProperty("tasaya.url.bcv", "http://127.0.0.1:18765/")).port
    private val dataFile = File("target/stub-rates.json").absoluteFile
    private val pidFile = File("target/stub-rates.pid")

    fun serve(
        usd: Double,
        eur: Double,
        usdtBuy: Double = 600.0,
        usdtSell: Double = 610.0,
        valueDate: LocalDate = LocalDate.now(ZoneId.of("America/Caracas")),
    ) {
        dataFile.writeText("""{"valueDate": "$valueDate", "usd": $usd, "eur": $eur, "usdtBuy": $usdtBuy, "usdtSell": $usdtSell}""")
        if (!isUp()) {
            val process = ProcessBuilder("python3", "stubs/rates-server/server.py", "--port", "$port", "--data", dataFile.path)
                .redirectErrorStream(true).redirectOutput(File("target/stub-rates.log")).start()
            pidFile.writeText(process.pid().toString())
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            repeat(100) { if (!isUp()) Thread.sleep(100) }
        }
        check(URL("http://127.0.0.1:$port/api/bcv").readText().contains("\"usd\": $usd,")) {
            "port $port serves other data: stop the stub server started outside the tests"
        }
    }

    fun stop() {
        if (pidFile.exists()) ProcessHandle.of(pidFile.readText().toLong()).ifPresent { it.destroy(); it.onExit().get() }
        pidFile.delete()
    }

    private fun isUp() = try {
        Socket("127.0.0.1", port).close(); true
    } catch (e: IOException) {
        false
    }
}

/**
 * Closes the app's database singleton and deletes its file, so the next test starts empty.
 */
fun closeAppDatabase(context: Context) {
    val field = TasaYaDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as TasaYaDatabase?)?.close()
    field.set(null, null)
    context.deleteDatabase("tasaya_database")
}
