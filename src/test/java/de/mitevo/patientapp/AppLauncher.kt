package de.mitevo.patientapp

import android.os.Looper
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric (the README's start command; `mvn test` does not run it):
 * MainActivity with its bridge, and the main looper kept running in step with the wall clock
 * until standard input ends. Each input line, `Plugin.method {json options}`, is posted to the
 * bridge as the web layer does, and its reply is printed.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun run() {
        val activity = Host.launch()
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { lines.put(it) }
            lines.put(END)
        }
        println("App started; type e.g. Monitoring.start {}")
        var last = System.nanoTime()
        while (true) {
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last))
            last = now
            Host.startRequestedServices()
            val line = lines.poll()?.trim() ?: run { Thread.sleep(10); null } ?: continue
            if (line == END) break
            if (line.isEmpty()) continue
            val call = Regex("""(\w+)\.(\w+)\s*(\{.*})?""").matchEntire(line)
            if (call == null) {
                println("? expected Plugin.method {json options}")
                continue
            }
            val (plugin, method, options) = call.destructured
            println(Host.call(activity.get(), plugin, method, options.ifEmpty { "{}" }))
        }
        activity.pause().stop().destroy()
        Host.tearDown()
    }

    private companion object {
        const val END = "\u0000end"
    }
}
