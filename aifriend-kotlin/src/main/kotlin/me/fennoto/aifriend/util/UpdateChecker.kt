package me.fennoto.aifriend.util

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.logging.Logger

/**
 * Asks the update page for the newest published version. [check] runs off the server thread; the
 * plugin schedules it at start and then periodically.
 */
class UpdateChecker(private val currentVersion: String, private val logger: Logger) {

    // The base URL can be pointed elsewhere (a local test server) with a JVM system property.
    private val url: String = System.getProperty("aifriend.update-url", "https://api.spigotmc.org/legacy/update.php?resource=")
    private val id: String = "120292"
    @Volatile private var latest: String? = null
    private val ANSI_GREEN = "\u001B[32m"
    private val ANSI_YELLOW = "\u001B[33m"
    private val ANSI_RESET = "\u001B[0m"

    /** The newer version found by the last check, or null while there is none. */
    fun newerVersion(): String? {
        return latest
    }

    /** Where the update can be downloaded. */
    fun url(): String {
        return "https://www.spigotmc.org/resources/$id/"
    }

    fun check() {
        latest = checkUpdate()
    }

    private fun checkUpdate(): String? {
        logger.info(ANSI_GREEN + "AI Friend is checking for updates..." + ANSI_RESET)
        return try {
            val connection = URL(url + id).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            val input = BufferedReader(InputStreamReader(connection.inputStream))
            val raw = input.readLine()
            var latestVersion = raw

            // Only the part before any "-" suffix is compared
            if (latestVersion.contains("-")) {
                latestVersion = latestVersion.split("-")[0].trim()
            }

            // Stripped the same way as the remote value, so "1.4.0-beta" and "1.4.0" count as
            // equal.
            val localVersion = currentVersion.split("-")[0].trim()

            // Any difference counts as an update, even an older remote version.
            if (localVersion != latestVersion) {
                logger.info(ANSI_YELLOW + "-------------------------------------" + ANSI_RESET)
                logger.info(ANSI_GREEN + "Update available for AI Friend! Download it at " + ANSI_YELLOW + url() + ANSI_RESET)
                logger.info(ANSI_GREEN + "Your version: $ANSI_YELLOW$currentVersion" + ANSI_RESET)
                // The unstripped remote string is shown, so any suffix stays visible.
                logger.info(ANSI_GREEN + "New version: $ANSI_YELLOW$raw" + ANSI_RESET)
                logger.info(ANSI_YELLOW + "-------------------------------------" + ANSI_RESET)
                raw
            } else {
                null
            }
        } catch (e: IOException) {
            // A network or read failure counts as no update.
            null
        }
    }

}
