/*
 * Runs a chatbot inside a Bukkit server: player chat lines are queued by onPlayerChat, and a
 * java.util.Timer task periodically sends them inside a built prompt to an HTTPS endpoint and
 * broadcasts the reply. The queue playerMessages is shared between async chat threads and the
 * timer thread; performOpenAICall takes a snapshot of it and, after a 200 response, removes
 * exactly that snapshot from the front. Settings live in fields filled from config.yml; onEnable
 * writes defaults plus a commented copy of the file and starts the timer, and /aifriendreload
 * re-reads the fields, replaces the timer and re-registers the listeners. A reply containing STOP
 * MESSAGING turns sending off for thirty minutes through a second task on the same timer.
 */
package me.fennoto.aiFriend

import java.io.File
import java.net.InetAddress
import java.net.URL
import java.util.Collections
import java.util.Timer
import java.util.TimerTask

import javax.net.ssl.HttpsURLConnection

import org.bukkit.Bukkit
import org.bukkit.ChatColor
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.HandlerList
import org.bukkit.event.Listener
import org.bukkit.event.player.AsyncPlayerChatEvent
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.java.JavaPlugin

class AiFriend : JavaPlugin(), Listener {

    /**
     * Captured when the plugin object is built; the reload command reassigns it so later reads use
     * the freshly loaded configuration.
     */
    private var config: FileConfiguration = getConfig()
    // Chat threads add while the timer thread reads and removes, so every access is synchronized
    private val playerMessages = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Previous broadcast reply, fed back into the next prompt for context; it stays empty until
     * the first normal reply and is not changed by a STOP reply.
     */
    private var lastMessage = ""
    private var serverIP = "unknown"
    /**
     * Null until onEnable schedules work, which happens only with a non-placeholder key and a
     * positive interval; reload always replaces it with a new Timer.
     */
    private var timer: Timer? = null

    // ANSI escape codes for colored output
    private val ANSI_GREEN = "\u001B[32m"
    private val ANSI_YELLOW = "\u001B[33m"
    private val ANSI_RESET = "\u001B[0m"
    private val ANSI_RED = "\u001B[31m"

    /**
     * These fields are read once, when the object is built and before onEnable adds defaults;
     * after that only the reload command reads them again.
     */
    private var openaiApiKey: String? = config.getString("openai_api_key")
    private var enabled: Boolean = config.getBoolean("enabled")
    /**
     * The key is spelled the same way in onEnable and in the written file, so changing one
     * spelling without the others breaks the lookup.
     */
    private var playerDisinterest: Boolean = config.getBoolean("player_dissinterest")
    /**
     * Seconds; it is turned into milliseconds only when the task is scheduled.
     */
    private var timerInterval: Int = config.getInt("timer_interval")
    private var openaiGptVersion: String? = config.getString("gpt_version")
    private var openaiChatbotName: String? = config.getString("chatbot_name")
    private var openaiPrefferedLanguage: String? = config.getString("preffered_language")
    private var openaiPersonalization: String? = config.getString("personalization")

    override fun onEnable() {
        logger.info("${ANSI_GREEN}AI Friend is here for you!${ANSI_RESET}")
        config.addDefault("openai_api_key", "your_openai_api_key_here")
        config.addDefault("enabled", true)
        config.addDefault("player_dissinterest", true)
        config.addDefault("timer_interval", 60)
        config.addDefault("gpt_version", "gpt-4o-mini")
        config.addDefault("chatbot_name", "AI Friend")
        config.addDefault("preffered_language", "English")
        config.addDefault("personalization", "")
        // copyDefaults makes saveConfig write any missing key with its default value.
        config.options().copyDefaults(true)
        saveConfig()

        val configFile = File(dataFolder, "config.yml")
        // Right after saveConfig the file exists, so it is overwritten with this commented
        // template filled with the current values.
        if (configFile.exists()) {
            val configContent = """
            # OpenAI API key for accessing the OpenAI services
            # You can get an API key at https://platform.openai.com/signup
            # Trial API key is available for free, but has limited functionality
            # To use trial API key, set the value to "trial" (3 days of free trial)
            openai_api_key: ${config.getString("openai_api_key")}
    
            # Enable or disable the AI Friend plugin
            enabled: ${config.getBoolean("enabled")}
            
            # Disable the AI Friend plugin when players are not interested in talking to AI
            player_dissinterest: ${config.getBoolean("player_dissinterest")}
    
            # Interval in seconds for the timer to call the OpenAI API
            # Must be positive, determines how often the AI Friend will respond to player messages
            timer_interval: ${config.getInt("timer_interval")}
    
            # Version of the GPT model to use gpt-4o-mini, gpt-4o, ...
            # Changes doesn't apply if you use trial API key.
            gpt_version: ${config.getString("gpt_version")}
    
            # Name of the OpenAI chatbot
            chatbot_name: ${config.getString("chatbot_name")}
    
            # Preferred language for the chatbot responses - English, German, Czech, ...
            preffered_language: ${config.getString("preffered_language")}
            
            # Personalization for the chatbot responses
            # You can add some personalization for the chatbot responses
            # For example: Our website is https://www.example.com and sometimes tell a joke.
            # Can be empty
            personalization: ${config.getString("personalization")}
            """.trimIndent()
            configFile.writeText(configContent)
        }

        // InetAddress.toString gives the host name and the address joined by a slash; this text is
        // sent as server_ip with every request.
        serverIP = InetAddress.getLocalHost().toString()

        // The update listener is registered whatever the key is; the chat listener below is not.
        Bukkit.getPluginManager().registerEvents(UpdateChecker(), this)

        if (openaiApiKey == "your_openai_api_key_here") {
            logger.warning("API Key not set. Please set your OpenAI API key in the config file.")
        }

        // With the placeholder key no chat is queued and no timer starts, so no request is ever
        // made.
        if (openaiApiKey != "your_openai_api_key_here") {
            Bukkit.getPluginManager().registerEvents(this, this)

            // Start a timer that calls the OpenAI API at the specified interval
            if (timerInterval > 0) {
                // The first run happens at once (delay 0), then every timerInterval times 1000 ms,
                // e.g. 60 gives 60000 ms; the 1000L makes the product a Long.
                timer = Timer()
                timer?.schedule(object : TimerTask() {
                    override fun run() {
                        val onlinePlayers = Bukkit.getOnlinePlayers()
                        // Skipping leaves the queue as it is, so lines sent while the bot sleeps
                        // or nobody is online all go out together in the next call.
                        if (onlinePlayers.isEmpty() || playerMessages.isEmpty() || !enabled) {
                            return
                        }
                        // An exception escaping a TimerTask would end the Timer's thread and all
                        // its later runs, so failures are only logged and the queue is kept for
                        // the next try.
                        try { performOpenAICall() } catch (e: Exception) { logger.severe("Error communicating with server: $e") }
                    }
                }, 0L, timerInterval * 1000L)
            } else {
                logger.warning("Timer interval must be positive. Current value: $timerInterval")
            }
        }
    }

    // Escapes text for use inside a JSON string literal
    private fun jsonEscape(text: String): String =
        text.replace("\\", "\\\\").replace("\"", "\\\"")

    private fun performOpenAICall() {
        // The copy is taken under the list's lock so the prompt and the later removal use the same
        // count.
        val sent = synchronized(playerMessages) { playerMessages.toList() }
        // CR and LF runs in the finished prompt, e.g. from a multi-line personalization, collapse
        // into one space, keeping the prompt on a single line.
        val prompt = buildString {
            if (playerDisinterest) {
                append("this is the most important thing: If it looks like players are no longer interested in talking to AI in their language ${openaiPrefferedLanguage} (people are angry about AI, telling something like stop AI etc.) respond only with STOP MESSAGING (we will catch that and stop you for a while).")
            }
            append("You are a chatbot on a Minecraft server, your name is: $openaiChatbotName .")
            append("you will always and only speak in this language: $openaiPrefferedLanguage. ")
            append("These are the messages players have sent since your last call in the format [Player name]: [Player message]: ")
            sent.forEach { message ->
                append("$message ")
            }
            append("Your last message was (for context): $lastMessage. ")
            append("Create a response that may be relevant to the players' messages. If there is nothing to respond to, you may have creative freedom on what to say.")
            append("Your answers should be short, like maximally 200 characters.")
            append("Use only emojis like :), :D, :P, :O, :|, :/ and xD. Never use java line breaks or new lines.")
            append("In chat history you see your own last message for context. Its from ${openaiChatbotName}. Don't use your name in response.")
            if (openaiPersonalization != "") {
                append("This is what server admin wants you to know: $openaiPersonalization")
            }
        }.replace("[\\r\\n]+".toRegex(), " ")

        // Only the prompt goes through jsonEscape; it replaces backslashes before quotes, so the
        // backslash added before a quote is not doubled again, e.g. a"b becomes a\"b.
        val jsonBody = """
        {
            "message": "${jsonEscape(prompt)}",
            "api_key": "$openaiApiKey",
            "gpt_version": "$openaiGptVersion",
            "server_ip": "$serverIP"
        }
        """.trimIndent()

        // Every call posts to this one fixed endpoint, which receives the key, the model name and
        // the host text together with the prompt.
        val url = URL("https://chat-relay.example/api/ai_friend.php")
        with(url.openConnection() as HttpsURLConnection) {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("User-Agent", "Mozilla/5.0")

            // The body is written and its stream closed before responseCode is read, and that read
            // is what completes the request and returns the status.
            outputStream.bufferedWriter().use { writer ->
                writer.write(jsonBody)
            }

            // On any other status the queue is not touched, so the same lines are sent again on
            // the next tick along with newer ones.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                val response = inputStream.bufferedReader().use { it.readText() }
                // Each literal backslash-u escape with four hex digits becomes its character, e.g.
                // the escape 00e9 gives é; the substring then drops the first and last character,
                // so a quoted "Hi :)" becomes Hi :).
                val responseUTF8 = response.replace("\\\\u([0-9a-fA-F]{4})".toRegex()) { matchResult ->
                    val charCode = matchResult.groupValues[1].toInt(16)
                    charCode.toChar().toString()
                }.let { it.substring(1, it.length - 1) }

                // A plain substring test, so the marker anywhere in the reply counts; the queued
                // lines are still removed below.
                if (responseUTF8.contains("STOP MESSAGING")) {
                    enabled = false
                    logger.info("${ANSI_GREEN}AI Friend is going to sleep for 30 minutes. Players are not interested in talking to me.${ANSI_RESET}")
                    // The wake-up goes on the same timer, so reload and disable cancel it with the rest
                    timer?.schedule(object : TimerTask() {
                        // One-shot task run 60 * 30 * 1000 = 1800000 ms (thirty minutes) later;
                        // the repeating task keeps firing meanwhile but returns early while
                        // enabled is false.
                        override fun run() {
                            enabled = true
                            logger.info("${ANSI_GREEN}AI Friend is awake. Let's talk!${ANSI_RESET}")
                        }
                    }, 60 * 30 * 1000L)
                } else {
                    Bukkit.broadcastMessage("$openaiChatbotName: $responseUTF8")
                    // Kept so the next prompt can quote it as the bot's own previous message.
                    lastMessage = responseUTF8
                }

                // Only the messages sent in this call go; those that came in meanwhile wait for the next one
                synchronized(playerMessages) { playerMessages.subList(0, sent.size).clear() }
            } else {
                logger.severe("Error communicating with server: $responseCode")
                // 401 gets extra hints depending on whether the key is still the placeholder or
                // the value trial.
                if(responseCode == 401) {
                    logger.severe("${ANSI_RED}Unauthorized. Please check your OpenAI API key.${ANSI_RESET}")
                    if(openaiApiKey == "your_openai_api_key_here") {
                        logger.severe("${ANSI_RED}API Key not set. Please set your OpenAI API key in the config file.${ANSI_RESET}")
                    }
                    if(openaiApiKey == "trial") {
                        logger.severe("${ANSI_RED}Your trial API key expired. Please use a paid API key to access the full functionality.${ANSI_RESET}")
                        logger.severe("${ANSI_RED}You can get an API key at https://platform.openai.com/signup${ANSI_RESET}")
                        logger.severe("${ANSI_RED}If you want to use our solution, contact developers on Discord.${ANSI_RESET}")
                    }
                }
            }
        }
    }

    @EventHandler
    fun onPlayerChat(event: AsyncPlayerChatEvent) {
        val playerMessage = event.message
        val playerName = event.player.name
        // Runs on the async chat thread; each line is stored as "- name: message" and later joined
        // with spaces into the prompt.
        playerMessages.add("- $playerName: $playerMessage")
    }

    /**
     * Both commands check that the sender is an operator player, so console senders always get the
     * refusal message.
     */
    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<String>): Boolean {
        if (command.name.equals("aifriend", ignoreCase = true)) {
            if (sender is Player && sender.isOp) {
                sender.sendMessage("${ChatColor.GREEN}AI Friend Configuration:")
                sender.sendMessage("${ChatColor.YELLOW}API Key: ${ChatColor.WHITE}$openaiApiKey")
                sender.sendMessage("${ChatColor.YELLOW}Chatbot Name: ${ChatColor.WHITE}$openaiChatbotName")
                sender.sendMessage("${ChatColor.YELLOW}Preferred Language: ${ChatColor.WHITE}$openaiPrefferedLanguage")
                sender.sendMessage("${ChatColor.YELLOW}Personalization: ${ChatColor.WHITE}$openaiPersonalization")
                sender.sendMessage("${ChatColor.YELLOW}Timer Interval: ${ChatColor.WHITE}$timerInterval seconds")
                sender.sendMessage("${ChatColor.YELLOW}GPT Version: ${ChatColor.WHITE}$openaiGptVersion")
                sender.sendMessage("${ChatColor.YELLOW}Enabled: ${ChatColor.WHITE}$enabled")
                sender.sendMessage("${ChatColor.YELLOW}Player Disinterest: ${ChatColor.WHITE}$playerDisinterest")
                sender.sendMessage("${ChatColor.YELLOW}Reload: ${ChatColor.WHITE}/aifriendreload")
            } else {
                sender.sendMessage("${ChatColor.RED}You must be a server operator to use this command.")
            }
            // Returning true for a known command, allowed or not, keeps Bukkit from printing the
            // usage text.
            return true
        } else if (command.name.equals("aifriendreload", ignoreCase = true)) {
            if (sender is Player && sender.isOp) {
                // Reload the configuration
                reloadConfig()
                // reloadConfig loads a new configuration object, so the field must be fetched
                // again before the settings are read.
                config = getConfig()
                enabled = config.getBoolean("enabled")
                playerDisinterest = config.getBoolean("player_dissinterest")
                timerInterval = config.getInt("timer_interval")
                openaiApiKey = config.getString("openai_api_key")
                openaiGptVersion = config.getString("gpt_version")
                openaiChatbotName = config.getString("chatbot_name")
                openaiPrefferedLanguage = config.getString("preffered_language")
                openaiPersonalization = config.getString("personalization")

                // Recreate the timer
                sender.sendMessage("${ChatColor.GREEN}AI Friend configuration reloaded.")
                logger.info("${ANSI_GREEN}AI Friend configuration reloaded.${ANSI_RESET}")
                // Cancelling drops every pending task, including a pending wake-up; enabled then
                // comes from the file, so a sleeping bot resumes at once if the file says true.
                timer?.cancel()
                // A new Timer is created even when the interval is not positive; it then holds no
                // tasks.
                timer = Timer()
                if (timerInterval > 0) timer?.schedule(object : TimerTask() {
                    override fun run() {
                        val onlinePlayers = Bukkit.getOnlinePlayers()
                        if (onlinePlayers.isEmpty() || playerMessages.isEmpty() || !enabled) {
                            return
                        }
                        try { performOpenAICall() } catch (e: Exception) { logger.severe("Error communicating with server: $e") }
                    }
                }, 0L, timerInterval * 1000L)
                else logger.warning("Timer interval must be positive. Current value: $timerInterval")
                // Listeners from the start or an earlier reload go first, so each is registered once
                HandlerList.unregisterAll(this as Plugin)
                // Unlike onEnable, the chat listener is registered here whatever the API key is.
                Bukkit.getPluginManager().registerEvents(UpdateChecker(), this)
                Bukkit.getPluginManager().registerEvents(this, this)
            } else {
                sender.sendMessage("${ChatColor.RED}You must be a server operator to use this command.")
            }
            return true
        }
        // Unknown commands return false, which makes Bukkit show the usage text.
        return false
    }

    override fun onDisable() {
        logger.info("AI Friend is going to sleep.")
        // Cancelling stops future runs and a pending wake-up; a call already running on the timer
        // thread is not interrupted and finishes.
        timer?.cancel()
    }
}
