// Stand-in for the repository host: the start step that imports the start-up data file (setting repo.import).
package stubs.repo;

/** Implemented by a bean of the host's importer; RepoHost calls it once at start when repo.import is set. */
public interface StartupImporter {

    void importFile(String location) throws Exception;
}
