/*
 * Declares the AppState operations, each keyed by an owner and most by a name as well, plus short
 * default aliases and a static lookup of the implementation Galnofen has loaded. saveChanges,
 * backupChanges and restore act on everything one owner holds rather than on a single name.
 */
package galnofen.android.extensions;

import java.util.Iterator;

import galnofen.android.Galnofen;
import galnofen.android.appstate.exception.AppStateException;

/**
 * The AppState service as the loaded <code>appstate</code> plugin gives it.
 */
public interface AppStateModule {

	String getState(String owner, String name) throws AppStateException;

	void setState(String owner, String name, String value) throws AppStateException;

	void removeState(String owner, String name) throws AppStateException;

	Iterator<String> getNames(String owner) throws AppStateException;

	boolean containsName(String owner, String name) throws AppStateException;

	void saveChanges(String owner) throws AppStateException;

	void backupChanges(String owner) throws AppStateException;

	void restore(String owner) throws AppStateException;

	/**
	 * Each default method below only forwards to its longer-named counterpart, so an
	 * implementation has only the abstract methods to write.
	 */
	default String get(String owner, String name) throws AppStateException {
		return getState(owner, name);
	}

	default void set(String owner, String name, String value) throws AppStateException {
		setState(owner, name, value);
	}

	default void unset(String owner, String name) throws AppStateException {
		removeState(owner, name);
	}

	default void save(String owner) throws AppStateException {
		saveChanges(owner);
	}

	default void backup(String owner) throws AppStateException {
		backupChanges(owner);
	}

	/**
	 * @return the loaded appstate plugin
	 * @throws AppStateException when Galnofen has not loaded it
	 */
	static AppStateModule getModule() throws AppStateException {
		// Checking getInstance for null first makes a Galnofen not yet created end in the same
		// AppStateException as a missing plugin, rather than a NullPointerException.
		AppStateModule module = Galnofen.getInstance() == null ? null : Galnofen.getInstance().getPlugin(AppStateModule.class);
		if (module == null) {
			throw new AppStateException("AppState plugin is not loaded");
		}
		return module;
	}
}
