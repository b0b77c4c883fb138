/*
 * Reads Maven coordinates from the bundled libraries.txt resource and gives them to Paper's
 * library resolver, which fetches them from Maven Central and adds them to the plugin's classpath
 * before the plugin class loads. classloader first calls readLibraries. An empty list skips the
 * resolver entirely, and a missing resource stops loading with an exception.
 */
package me.fennoto.aifriend;

import io.papermc.paper.plugin.loader.PluginClasspathBuilder;
import io.papermc.paper.plugin.loader.PluginLoader;
import io.papermc.paper.plugin.loader.library.impl.MavenLibraryResolver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.graph.Exclusion;
import org.eclipse.aether.repository.RemoteRepository;
import org.jspecify.annotations.NullMarked;

/**
 * Resolves the runtime dependencies listed in libraries.txt from Maven Central at server start.
 */
@NullMarked
public final class AIFriendLoader implements PluginLoader {

    @Override
    public void classloader(PluginClasspathBuilder classpathBuilder) {
        List<String> libraries = readLibraries();
        // With no coordinates listed, no repository or resolver is added to the classpath builder.
        if (libraries.isEmpty()) return;

        MavenLibraryResolver resolver = new MavenLibraryResolver();
        resolver.addRepository(new RemoteRepository.Builder("central", "default",
                MavenLibraryResolver.MAVEN_CENTRAL_DEFAULT_MIRROR).build());
        // slf4j-api is excluded from every library.
        List<Exclusion> excluded = List.of(new Exclusion("org.slf4j", "slf4j-api", "*", "*"));
        for (String coordinates : libraries) {
            // Each stripped line is parsed as a coordinate such as "group:artifact:version", so a
            // malformed line fails here rather than being skipped.
            resolver.addDependency(new Dependency(new DefaultArtifact(coordinates), null, null, excluded));
        }
        classpathBuilder.addLibrary(resolver);
    }

    /** One maven coordinate per line; comment lines begin with '#'. */
    private static List<String> readLibraries() {
        try (InputStream in = AIFriendLoader.class.getResourceAsStream("/libraries.txt")) {
            if (in == null) throw new IllegalStateException("libraries.txt missing from the jar");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                // Lines are stripped before filtering, so "  # note" is dropped, but a "#" after a
                // coordinate on the same line stays in the string.
                return reader.lines().map(String::strip)
                        .filter(l -> !l.isEmpty() && !l.startsWith("#")).toList();
            }
        } catch (IOException e) {
            // Wrapped unchecked because the loader callback cannot throw IOException.
            throw new UncheckedIOException(e);
        }
    }
}
