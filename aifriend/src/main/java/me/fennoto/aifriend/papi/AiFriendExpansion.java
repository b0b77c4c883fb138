package me.fennoto.aifriend.papi;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.fennoto.aifriend.AIFriend;
import me.fennoto.aifriend.Context;
import me.fennoto.aifriend.ai.ChatBot;

import org.bukkit.OfflinePlayer;
import org.jspecify.annotations.Nullable;

/**
 * PlaceholderAPI integration: exposes {@code %aifriend_…%} placeholders by querying the live
 * {@link Context#bot} for state, so scoreboards and holograms can show the bot's state and the
 * player's own bucket of the relationship system.
 *
 * <p>Everything below is a pure read of {@link ChatBot} accessors.
 */
public final class AiFriendExpansion extends PlaceholderExpansion {

    private final AIFriend plugin;

    public AiFriendExpansion(AIFriend plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        // Placeholders take the form %aifriend_<params>%, with params resolved in onRequest.
        return "aifriend";
    }

    @Override
    public String getAuthor() {
        return "plugin-author";
    }

    @Override
    public String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    /** Keep the expansion registered across PlaceholderAPI reloads. */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public @Nullable String onRequest(@Nullable OfflinePlayer player, String params) {
        Context ctx = plugin.context();
        if (ctx == null) {
            return "";   // not enabled — blank beats an error tag
        }
        ChatBot.Status st = ctx.bot.status();
        // Params are lowercased first, so %aifriend_STATE% resolves the same as state.
        return switch (params.toLowerCase(java.util.Locale.ROOT)) {
            // For example NO_KEY becomes no-key.
            case "state" -> st.state().name().toLowerCase(java.util.Locale.ROOT).replace('_', '-');
            // The bot's own mood is shown only while running; any other state, or no mood, maps to
            // a fixed word.
            case "mood" -> st.state() == ChatBot.State.RUNNING && ctx.bot.mood().isPresent()
                    ? ctx.bot.mood().get().id()
                    : switch (st.state()) {
                        case RUNNING -> "happy";
                        case SLEEPING -> "sleepy";
                        case BACKOFF -> "confused";
                        case DISABLED, NO_KEY -> "off";
                    };
            // The player's own relationship bucket: tab/sidebar builders can render a
            // different surface per bucket without re-implementing the scoring math.
            case "relationship" -> player == null || !ctx.bot.relationshipsEnabled() ? ""
                    : ctx.bot.relationshipOf(player.getUniqueId()).level().name()
                            .toLowerCase(java.util.Locale.ROOT);
            // A null player and disabled relationships both give an empty string, as for
            // relationship above.
            case "nickname" -> {
                if (player == null || !ctx.bot.relationshipsEnabled()) {
                    yield "";
                }
                String nick = ctx.bot.relationshipOf(player.getUniqueId()).nickname();
                yield nick == null ? "" : nick;
            }
            case "lastmessage" -> ctx.bot.lastMessage();
            case "provider" -> st.provider();
            case "queued" -> Integer.toString(st.queued());
            // With no player there is no mute to look up, so this reports false rather than an
            // empty string.
            case "muted" -> player == null ? "false" : Boolean.toString(ctx.bot.isMuted(player.getUniqueId()));
            case "calls_left" -> {
                if (player == null) {
                    yield "";
                }
                // A negative count means unlimited.
                long left = ctx.bot.remaining(player.getUniqueId()).playerCalls();
                yield left < 0 ? "unlimited" : Long.toString(left);
            }
            default -> null;   // unknown identifier -> leave the placeholder untouched
        };
    }
}
