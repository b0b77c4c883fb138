// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package io.papermc.paper.plugin.loader.library;

import java.nio.file.Path;

public interface LibraryStore {
    void addLibrary(Path library);
}
