package me.fennoto.aifriend.ai;

import com.google.gson.JsonObject;

/** What the bot decided to do when the model was asked for a reply. */
public record Reply(Action action, String text) {

    public enum Action {
        /** Send the text to the chat. */
        SAY,
        /** Stay quiet for a while. */
        SLEEP,
        /** Nothing to do this time. */
        NONE
    }

    /**
     * Only SAY carries text. These shared instances always hold "".
     */
    public static final Reply NONE = new Reply(Action.NONE, "");
    public static final Reply SLEEP = new Reply(Action.SLEEP, "");

    /** A "say" decision with the given text as a JSON object. */
    public static String asJson(String text) {
        // Built as a JsonObject so quotes and newlines in the text are escaped.
        JsonObject o = new JsonObject();
        o.addProperty("action", "say");
        o.addProperty("text", text);
        return o.toString();
    }

    public static Reply say(String text) {
        return new Reply(Action.SAY, text);
    }
}
