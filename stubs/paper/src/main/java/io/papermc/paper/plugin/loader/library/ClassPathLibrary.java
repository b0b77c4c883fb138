// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package io.papermc.paper.plugin.loader.library;

public interface ClassPathLibrary {
    void register(LibraryStore store) throws LibraryLoadingException;
}
