package me.fennoto.aiFriend

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.bukkit.Bukkit
import org.bukkit.ChatColor
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent

class UpdateChecker : Listener {

    private val url: String = "https://api.spigotmc.org/legacy/update.php?resource="
    private val id: String = "120292"
    private var isAvailable = false
    private val currentVersion = "1.4.0"
    private val ANSI_GREEN = "\u001B[32m"
    private val ANSI_YELLOW = "\u001B[33m"
    private val ANSI_RESET = "\u001B[0m"

    /**
     * The check runs once, at construction, so a release published later is not noticed until a
     * new instance is created.
     */
    init {
        check()
    }

    private fun isAvailable(): Boolean {
        return isAvailable
    }

    @EventHandler
    fun on(event: PlayerJoinEvent) {
        // Only operators are told, and only if the startup check found a newer build. The version
        // is fetched again here, so the message shows the remote value at join time.
        if (!event.player.isOp || !isAvailable()) return
        val connection = URL(url + id).openConnection() as HttpsURLConnection
        connection.requestMethod = "GET"
        val input = BufferedReader(InputStreamReader(connection.inputStream))
        val latestVersion = input.readLine()
        event.player.sendMessage("${ChatColor.YELLOW}-------------------------------------")
        event.player.sendMessage("${ChatColor.GREEN}Update available for AI Friend! Download it at ${ChatColor.AQUA}https://www.spigotmc.org/resources/$id/")
        event.player.sendMessage("${ChatColor.YELLOW}Your version: ${ChatColor.WHITE}$currentVersion")
        event.player.sendMessage("${ChatColor.YELLOW}New version: ${ChatColor.WHITE}$latestVersion")
        event.player.sendMessage("${ChatColor.YELLOW}-------------------------------------")
    }

    private fun check() {
        isAvailable = checkUpdate()
    }

    private fun checkUpdate(): Boolean {
        Bukkit.getLogger().info(ANSI_GREEN + "AI Friend is checking for updates..." + ANSI_RESET)
        return try {
            val connection = URL(url + id).openConnection() as HttpsURLConnection
            connection.requestMethod = "GET"
            val input = BufferedReader(InputStreamReader(connection.inputStream))
            val raw = input.readLine()
            var latestVersion = raw

            // Only the part before any "-" suffix is compared
            if (latestVersion.contains("-")) {
                latestVersion = latestVersion.split("-")[0].trim()
            }

            var localVersion = currentVersion
            // Stripped the same way as the remote value, so "1.4.0-beta" and "1.4.0" count as
            // equal.
            localVersion = localVersion.split("-")[0].trim()

            // Any difference counts as an update, even an older remote version.
            if (localVersion != latestVersion) {
                Bukkit.getLogger().info(ANSI_YELLOW + "-------------------------------------" + ANSI_RESET)
                Bukkit.getLogger().info(ANSI_GREEN + "Update available for AI Friend! Download it at " + ANSI_YELLOW + "https://www.spigotmc.org/resources/$id/" + ANSI_RESET)
                Bukkit.getLogger().info(ANSI_GREEN + "Your version: $ANSI_YELLOW$currentVersion" + ANSI_RESET)
                // The unstripped remote string is shown, so any suffix stays visible.
                Bukkit.getLogger().info(ANSI_GREEN + "New version: $ANSI_YELLOW$raw" + ANSI_RESET)
                Bukkit.getLogger().info(ANSI_YELLOW + "-------------------------------------" + ANSI_RESET)
                true
            } else {
                false
            }
        } catch (e: IOException) {
            // A network or read failure counts as no update.
            false
        }
    }

}
