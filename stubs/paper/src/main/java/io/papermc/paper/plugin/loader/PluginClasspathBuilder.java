// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package io.papermc.paper.plugin.loader;

import io.papermc.paper.plugin.loader.library.ClassPathLibrary;

public interface PluginClasspathBuilder {
    PluginClasspathBuilder addLibrary(ClassPathLibrary classPathLibrary);
}
