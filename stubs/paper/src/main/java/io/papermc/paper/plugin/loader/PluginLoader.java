// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package io.papermc.paper.plugin.loader;

/** The class named as loader in paper-plugin.yml: it adds libraries before the plugin is created. */
public interface PluginLoader {
    void classloader(PluginClasspathBuilder classpathBuilder);
}
