// Stand-in for the repository host: the start step that applies the module's patches.
package stubs.repo;

/** Implemented by a bean of the host's patch service; RepoHost calls it once at start, after the import. */
public interface PatchRunner {

    void applyPatches() throws Exception;
}
