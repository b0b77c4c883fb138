// Stand-in for the Paper API (stubs/paper): only what the plugin and the stand-in server use.
package io.papermc.paper.plugin.loader.library.impl;

import io.papermc.paper.plugin.loader.library.ClassPathLibrary;
import io.papermc.paper.plugin.loader.library.LibraryLoadingException;
import io.papermc.paper.plugin.loader.library.LibraryStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.repository.RemoteRepository;

/**
 * Finds each dependency's jar in the local Maven repository that the build filled
 * ({@code maven.repo.local}, else ~/.m2/repository). Nothing is downloaded: the repositories
 * added are recorded only, and only the listed coordinates are taken (no transitive ones).
 */
public class MavenLibraryResolver implements ClassPathLibrary {
    /** The local repository, so that no remote host is named. */
    public static final String MAVEN_CENTRAL_DEFAULT_MIRROR = localRepository().toUri().toString();

    private final List<Dependency> dependencies = new ArrayList<>();
    private final List<RemoteRepository> repositories = new ArrayList<>();

    public void addDependency(Dependency dependency) {
        dependencies.add(dependency);
    }

    public void addRepository(RemoteRepository remoteRepository) {
        repositories.add(remoteRepository);
    }

    @Override
    public void register(LibraryStore store) {
        for (Dependency dependency : dependencies) {
            Artifact a = dependency.getArtifact();
            Path jar = localRepository().resolve(a.getGroupId().replace('.', '/')).resolve(a.getArtifactId())
                    .resolve(a.getVersion()).resolve(a.getArtifactId() + "-" + a.getVersion()
                            + (a.getClassifier().isEmpty() ? "" : "-" + a.getClassifier()) + "." + a.getExtension());
            if (!Files.isRegularFile(jar)) {
                throw new LibraryLoadingException("Library " + a + " is not in the local Maven repository (" + jar
                        + "); build the project first");
            }
            store.addLibrary(jar);
        }
    }

    static Path localRepository() {
        String local = System.getProperty("maven.repo.local");
        return local != null && !local.isBlank() ? Path.of(local).toAbsolutePath()
                : Path.of(System.getProperty("user.home"), ".m2", "repository");
    }
}
