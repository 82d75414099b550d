package com.example

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import com.example.data.local.TasaYaDatabase
import java.io.File
import java.io.IOException
import java.net.Socket
import java.net.URI
import java.net.URL
import java.time.LocalDate
import java.time.ZoneId

/**
 * Test side of stubs/rates-server/server.py, on the loopback port the tasaya.url.* properties
 * name. A server this helper started is noted in target/stub-rates.pid (pid and data file), so any
 * test class can stop it or restart it on another data file; it ends with the test JVM.
 */
object StubRatesServer {
    private val port = URI(System.getProperty("tasaya.url.bcv", "http://127.0.0.1:18765/")).port
    private val testData = File("target/stub-rates.json").absoluteFile
    private val pidFile = File("target/stub-rates.pid")

    /**
     * Serves these rates, with today's value date in Caracas unless another is given.
     */
    fun serve(
        usd: Double,
        eur: Double,
        usdtBuy: Double = 600.0,
        usdtSell: Double = 610.0,
        valueDate: LocalDate = LocalDate.now(ZoneId.of("America/Caracas")),
    ) {
        testData.writeText("""{"valueDate": "$valueDate", "usd": $usd, "eur": $eur, "usdtBuy": $usdtBuy, "usdtSell": $usdtSell}""")
        serve(testData)
        check(URL("http://127.0.0.1:$port/api/bcv").readText().contains("\"usd\": $usd,")) {
            "port $port serves other data: stop the stub server started outside the tests"
        }
    }

    /**
     * Serves a data file, the stub's own rates.json unless another is given. A server already on
     * the port that this helper did not start is used as it is.
     */
    fun serve(data: File = File("stubs/rates-server/rates.json").absoluteFile) {
        if (pidFile.exists() && pidFile.readLines().getOrNull(1) != data.path) stop()
        if (isUp()) return
        val process = ProcessBuilder("python3", "stubs/rates-server/server.py", "--port", "$port", "--data", data.path)
            .redirectErrorStream(true).redirectOutput(File("target/stub-rates.log")).start()
        pidFile.writeText("${process.pid()}\n${data.path}")
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(100) { if (!isUp()) Thread.sleep(100) }
    }

    fun stop() {
        if (pidFile.exists()) {
            ProcessHandle.of(pidFile.readLines().first().toLong())
                .filter { it.info().commandLine().orElse("").contains("rates-server") }
                .ifPresent { it.destroy(); it.onExit().get() }
        }
        pidFile.delete()
    }

    private fun isUp() = try {
        Socket("127.0.0.1", port).close(); true
    } catch (e: IOException) {
        false
    }
}

/**
 * Closes the app's database singleton and deletes its file, so the next test starts empty. The view
 * model factory singleton goes too: kept from an earlier test, it would build the view model on that
 * test's Application.
 */
fun closeAppDatabase(context: Context) {
    val field = TasaYaDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as TasaYaDatabase?)?.close()
    field.set(null, null)
    context.deleteDatabase("tasaya_database")
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
}
