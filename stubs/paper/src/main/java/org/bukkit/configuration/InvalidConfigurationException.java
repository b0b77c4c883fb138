// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
