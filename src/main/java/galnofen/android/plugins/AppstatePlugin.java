package galnofen.android.plugins;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import galnofen.android.appstate.AppStateCallback;
import galnofen.android.appstate.exception.AppStateBackupException;
import galnofen.android.appstate.exception.AppStateException;
import galnofen.android.appstate.exception.AppStateRestoreException;
import galnofen.android.appstate.exception.AppStateTimeoutException;
import galnofen.android.appstate.impl.AppStateSQLiteOpenHelper;
import galnofen.android.appstate.impl.AppStateStatusCallback;
import galnofen.android.appstate.impl.GetAppStateApiHandler;
import galnofen.android.appstate.impl.Key;
import galnofen.android.appstate.impl.SetAppStateApiHandler;
import galnofen.android.appstate.impl.ValueHolder;
import galnofen.android.core.api.exception.ApiException;
import galnofen.android.core.callback.Channel;
import galnofen.android.core.plugin.BaseSystemPlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.core.plugin.interfaces.SystemPlugin;
import galnofen.android.core.services.AESEncryptor;
import galnofen.android.extensions.AppStateModule;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Plugin for providing and interfacing with AppState service
 *
 */
@Plugin(preload = true, version = "1.0")
public class AppstatePlugin extends BaseSystemPlugin implements galnofen.android.core.plugin.interfaces.Plugin,
		EnvarsLifecycleCallback,SystemPlugin, AppStateStatusCallback, AppStateModule {

	private static final Logger log = new Logger(AppstatePlugin.class);

	private SetAppStateApiHandler setAppStateApiHandler;
	private GetAppStateApiHandler getAppStateApiHandler;
	
	/**
	 * Internal lock to allow concurrent reading
	 */
	private ReentrantReadWriteLock rwlock = new ReentrantReadWriteLock();
	/**
	 * Allow concurrent reading
	 */
	private ReentrantReadWriteLock.ReadLock rlock = rwlock.readLock();
	/**
	 * Prevent concurrent writing
	 */
	private ReentrantReadWriteLock.WriteLock wlock = rwlock.writeLock();
	/**
	 * Lock used to ensure only one write transaction is executed
	 */
	private ReentrantLock slock = new ReentrantLock();
	/**
	 * Timeout before transaction is given up
	 */
	private static final long lockTimeoutSeconds = 3;

	/**
	 * Storage for caching AppState data
	 */
	private ConcurrentHashMap<Key, ValueHolder> cache = new ConcurrentHashMap<Key, ValueHolder>();

	private static final String KEY_LIMITS = "limits";
	private static final String KEY_ROW_COUNT = "rowCount";
	private static final String KEY_NAME_SIZE = "nameSize";
	private static final String KEY_VALUE_SIZE = "valueSize";

	/**
	 * Value to used if envars does not exists
	 */
	private static final int defaultRowCount = 1000;
	private static final int defaultValueSize = 250;
	private static final int defaultNameSize = 50;

	/**
	 * Cached values of limits to prevent overhead from accessing envars
	 */
	private static int rowCountLimit;
	/**
	 * Static, so every instance shares one set of limits; all three stay 0 until updateSettings()
	 * first runs.
	 */
	private static int valueSizeLimit;
	private static int nameSizeLimit;

	private AppStateSQLiteOpenHelper openHelper;
	private AESEncryptor encryptor;

	/**
	 * Owners waiting for backup, in order. The head is the backup in flight and stays in the list
	 * until handleNextBackup() removes it.
	 */
	private CopyOnWriteArrayList<String> backupActions = new CopyOnWriteArrayList<String>();
	/**
	 * True between onRestoreStart() and onRestoreFinish(); executeBackupApi() refuses to run while
	 * it is set.
	 */
	private AtomicBoolean isRestoring = new AtomicBoolean(false);

	@Override
	public void init() {
		try {
			// One encryptor, keyed with the API key, is shared by the open helper, both API
			// handlers and the ValueHolders created here.
			encryptor = new AESEncryptor(this.getGalnofenContext().getApiKey());

			openHelper = new AppStateSQLiteOpenHelper(this.getGalnofenContext()
					.getContext(), encryptor);

			// initialize SetAppStateApiHandler
			setAppStateApiHandler = new SetAppStateApiHandler(
					this.getCallbackCenter(), openHelper, encryptor);
			this.getGalnofenServices().getApiHandlerRegistry()
					.registerApiHandler(setAppStateApiHandler);
			
			// initialize GetAppStateApiHandler
			getAppStateApiHandler = new GetAppStateApiHandler(
					this.getCallbackCenter(), this.getGalnofenServices()
							.getHandler(), openHelper, this
							.getGalnofenServices().getApiManager(), cache, encryptor);
			// GetAppStateApiHandler is given this plugin's cache map itself, so both work on the
			// same map object.
			this.getGalnofenServices().getApiHandlerRegistry()
					.registerApiHandler(getAppStateApiHandler);
			
			// If an earlier step throws, this is skipped and the limits keep their previous values
			// until an envars callback arrives.
			updateSettings();
		} catch (Exception e) {
			// Failures are only logged; fields assigned after the failing step stay null.
			log.d(e);
		}
	}

	@Override
	public JSONObject getDefaultEnvars() throws JSONException {
		// Produces {"limits":{"rowCount":1000,"nameSize":50,"valueSize":250}}, the same keys
		// updateSettings() reads.
		JSONObject defaultEnvars = new JSONObject();
		JSONObject limits = new JSONObject();
		limits.put(KEY_ROW_COUNT, defaultRowCount);
		limits.put(KEY_NAME_SIZE, defaultNameSize);
		limits.put(KEY_VALUE_SIZE, defaultValueSize);
		defaultEnvars.put(KEY_LIMITS, limits);
		return defaultEnvars;
	}

	/**
	 * Removes a state from the AppState in the cache. The change will not be
	 * saved onto disk until saveChanges() is called
	 * 
	 * @param owner
	 *            Owner of the data
	 * @param name
	 *            Name of the data
	 * @throws AppStateException
	 *             AppStateException thrown if owner or name is null
	 */
	public void removeState(String owner, String name) throws AppStateException {
		removeState(new Key(owner, name));
	}

	/**
	 * Removes a state from the AppState in the cache. The change will not be
	 * saved onto disk until saveChanges() is called
	 * 
	 * @param key
	 *            Key of the data
	 * @throws AppStateException
	 *             AppStateException thrown if owner or name is null
	 */
	private void removeState(Key key) throws AppStateException {
		// a null value marks the state as removed
		setState(key, null);
	}

	/**
	 * Sets a state to the AppState inside the cache. The change will not be
	 * saved onto disk until saveChanges() is called
	 * 
	 * @param owner
	 *            Owner of the data
	 * @param name
	 *            Name of the data
	 * @param value
	 *            Value of the data
	 * @throws AppStateException
	 *             Name is null or the length of value exceeds limit
	 * @throws AppStateTimeoutException
	 */
	public void setState(String owner, String name, String value) throws AppStateException {
		setState(new Key(owner, name), value);
	}

	/**
	 * Sets a state to the AppState inside the cache. The change will not be
	 * saved onto disk until saveChanges() is called
	 * 
	 * @param key
	 *            Key of the data
	 * @param value
	 *            Value of the data
	 * @throws AppStateException
	 *             Name is null or the length of value exceeds limit
	 * @throws AppStateTimeoutException
	 */
	private void setState(Key key, String value) throws AppStateException {
		// Validation runs before the write lock is taken: getNames() and containsName() take and
		// release the locks themselves, and the write lock covers only the cache update.
		ValueHolder vh;
		try {
			if (key.name == null) {
				throw new AppStateException("Missing name");
			}

			// A null value is a removal, so it skips the size check. With valueSizeLimit 250, a
			// 251-character value is rejected.
			if (value != null && value.length() > valueSizeLimit) {
				throw new AppStateException(String.format(
						"Size of %s cannot be longer than %d", key.name,
						valueSizeLimit));
			}

			// Counts the owner's current names, stored or cached, minus cached removals;
			// getNames() also throws for a null owner.
			Iterator<String> names = getNames(key.owner);
			// loops through the record count of the particular owner
			int count = 0;
			while (names.hasNext()) {
				count++;
				names.next();
			}

			// only a new name needs the insert checks
			if (!containsName(key.owner, key.name)) {

				// if data value is null, there's no point in adding to db
				if (value == null) {
					// No removal marker is cached for an absent name, so saveChanges() has nothing
					// to write for it.
					return;
				}
				// insert
				if (key.name.length() > nameSizeLimit) {
					// Reached only for a new name; stored names are not rechecked when the limit
					// changes.
					throw new AppStateException(String.format(
							"Size of %s cannot be longer than %d", key.name,
							nameSizeLimit));
				}

				if (value != null) {
					// Existing names skip this, so updates and removals never fail on the row
					// limit. With the default 1000, the 1001st distinct name is rejected.
					if (count >= rowCountLimit) {
						throw new AppStateException(String.format(
								"Size of %s cannot be longer than %d",
								"record", rowCountLimit));
					}
				}

			}

			// allow only one thread to write at a time
			if (!wlock.tryLock(lockTimeoutSeconds, TimeUnit.SECONDS)) {
				throw new AppStateTimeoutException(
						"Unable to lock for reading / writing");
			}
			log.d("set wlock locked");
			try {
				// Each call stores a new holder instead of changing the old one, so a
				// saveChanges() that already copied the old holder clears only that holder's dirty
				// flag.
				vh = new ValueHolder(value, encryptor, false);
				// dirty marks the entry for saveChanges(). A null value stays cached as a removal
				// marker, so getNames() drops the name and saveChanges() passes it to
				// openHelper.save().
				vh.dirty = true;
				cache.put(key, vh);

			} finally {
				wlock.unlock();
				log.d("set wlock unlocked");
			}

		} catch (InterruptedException e) {
			log.d("set wlock unable to lock for writing");
			// An interrupt is reported with the same timeout exception as a failed tryLock.
			throw new AppStateTimeoutException(
					"Unable to lock for reading / writing");
		}
	}

	/**
	 * Gets a state from the AppState
	 * 
	 * @param owner
	 *            Owner of the data
	 * @param name
	 *            Name of the data
	 * @return Value of the data
	 * @throws AppStateException
	 */
	public String getState(String owner, String name) throws AppStateException {
		return getState(new Key(owner, name));
	}

	/**
	 * Gets a state from the AppState
	 * 
	 * @param key
	 *            Key of the data
	 * @return Value of the data
	 * @throws AppStateTimeoutException
	 */
	public String getState(Key key) throws AppStateTimeoutException {

		ValueHolder vh = getStateVH(key);

		// null when neither the cache nor the database has the key.
		return vh != null ? vh.getValue() : null;
	}

	/**
	 * Cache-first lookup. A miss is filled from the database under the write lock and cached, so
	 * later reads need only the read lock. Keys absent from the database are not cached, so each
	 * lookup of them reaches the database again.
	 */
	private ValueHolder getStateVH(Key key) throws AppStateTimeoutException {
		try {
			ValueHolder vh = null;
			// Acquire the read lock
			if (rlock.tryLock(lockTimeoutSeconds, TimeUnit.SECONDS)) {
				log.d("getStateVH rlock locked");
				try {
					// Retrieve from cache
					vh = cache.get(key);
					String value;
					if (vh == null) {
						// A ReentrantReadWriteLock read lock cannot be upgraded; asking for the
						// write lock while holding it would only wait out the timeout, so it is
						// released first.
						rlock.unlock();
						log.d("getStateVH rlock unlocked");
						if (!wlock.tryLock(lockTimeoutSeconds,
								TimeUnit.SECONDS)) {
							throw new AppStateTimeoutException(
									"Unable to lock for reading / writing");
						}
						log.d("getStateVH wlock locked");
						try {
							// Double check again if cache is empty or not.
							// Another thread might have added it
							vh = cache.get(key);

							if (vh == null) {

								// Retrieve from Db
								value = openHelper.getAppStateByKey(key);

								if (value != null) {
									vh = new ValueHolder(value,
											encryptor, true);
									cache.put(key, vh);
								}
							}
						} finally {
							// The read lock is taken back before the write lock is released (a
							// permitted downgrade), so the outer finally has a read hold to
							// release.
							rlock.lock();
							log.d("getStateVH rlock locked");
							wlock.unlock();
							log.d("getStateVH wlock unlocked");
						}
					}
				} finally {
					// not held again when the write lock could not be had
					if (rwlock.getReadHoldCount() > 0) {
						rlock.unlock();
						log.d("getStateVH rlock unlocked");
					}
				}
			} else {
				throw new AppStateTimeoutException(
						"Unable to lock for reading / writing");
			}
			return vh;
		} catch (InterruptedException e) {
			log.d("getStateVH rlock unable to lock for reading");
			throw new AppStateTimeoutException(
					"Unable to lock for reading / writing");
		}
	}

	/**
	 * Gets all the names for a particular owner
	 * 
	 * @param owner
	 * @return Iterator of names
	 * @throws AppStateException
	 */
	public Iterator<String> getNames(String owner) throws AppStateException {
		// The owner is trimmed before it is compared with cached keys.
		String resolvedOwner = getOwner(owner);
		HashSet<String> names = openHelper.getAppStateNames(resolvedOwner);
		// Cached entries override the database: a non-null value adds the name and a null value
		// removes it. Example: database {a, b} with cache b=null and c="x" gives {a, c}.
		for (Map.Entry<Key, ValueHolder> entry : cache.entrySet()) {
			if (entry.getKey().owner.equals(resolvedOwner)) {
				if (entry.getValue().getValue() != null) {
					names.add(entry.getKey().name);
				} else {
					// Key has been removed
					names.remove(entry.getKey().name);
				}
			}
		}
		return names.iterator();
	}

	/**
	 * Checks for the existence of a particular name for a particular owner
	 * 
	 * @param owner
	 *            Owner of the data
	 * @param name
	 *            Name of the data
	 * @return True if name exists; false otherwise
	 * @throws AppStateException
	 *             Owner is null
	 */
	public boolean containsName(String owner, String name)
			throws AppStateException {
		// A cached removal counts as absent; a miss may load the value from the database into the
		// cache.
		ValueHolder vh = getStateVH(new Key(owner, name));
		return vh != null && vh.getValue() != null;
	}

	/**
	 * Save all the changes made in the AppState cache to disk
	 * 
	 * @param owner
	 *            Owner of the data
	 * @throws AppStateException
	 *             AppStateException thrown if owner is null
	 */
	public void saveChanges(String owner) throws AppStateException {
		String resolvedOwner = getOwner(owner);
		Iterator<Map.Entry<Key, ValueHolder>> iter;
		// Three steps: copy the owner's dirty entries under the write lock, write them under
		// slock, then clear their dirty flags. The buffer holds the cache's own holder objects, so
		// the last step clears the flags in the cache.
		HashMap<Key, ValueHolder> editBuffer = new HashMap<Key, ValueHolder>();
		try {
			// Allow only one writer at a time
			if (wlock.tryLock(lockTimeoutSeconds, TimeUnit.SECONDS)) {
				log.d("save wlock locked");
				try {
					Key key;
					ValueHolder value;
					// create copy of cache for editing
					Map.Entry<Key, ValueHolder> entry;
					for (iter = cache.entrySet().iterator(); iter.hasNext();) {
						entry = iter.next();
						key = entry.getKey();
						value = entry.getValue();
						if (resolvedOwner.equals(key.owner) && value.dirty) {
							editBuffer.put(key, entry.getValue());
						}
					}
				} finally {
					wlock.unlock();
					log.d("save wlock unlocked");
				}

			} else {
				throw new AppStateTimeoutException(
						"Unable to lock for reading / writing");
			}
		} catch (InterruptedException e) {
			log.d("save wlock unable to lock for writing");
			throw new AppStateTimeoutException(
					"Unable to lock for reading / writing");
		}

		try {
			// If slock can't be had in time, this stays false and the caller gets "Save fail"
			// rather than a timeout exception.
			boolean txSuccessful = false;
			// Only allow one write transaction
			if (slock.tryLock(lockTimeoutSeconds, TimeUnit.SECONDS)) {

				log.d("save slock locked");
				try {
					if (editBuffer.size() > 0) {
						// SQLite is atomic; either the entire transaction will
						// be saved to disk or no records will be saved to disk
						txSuccessful = openHelper.save(resolvedOwner,
								editBuffer);
					} else {
						// With nothing dirty, the database is not touched; the finally still
						// releases slock.
						return;
					}

				} finally {
					slock.unlock();
					log.d("save slock unlocked");
				}
			}
			// If cannot execute transaction
			if (!txSuccessful) {
				// On failure the entries stay dirty, so the next saveChanges() for this owner
				// sends them again.
				throw new AppStateException("Save fail");
			} else {
				// If successful, clear the dirty flag
				wlock.lock();
				log.d("save wlock locked");
				try {
					// Only the copied holders are cleared; a value set after the copy is a new
					// holder in the cache and stays dirty.
					for (Map.Entry<Key, ValueHolder> entry : editBuffer
							.entrySet()) {
						entry.getValue().dirty = false;
					}
					editBuffer.clear();
				} finally {
					wlock.unlock();
					log.d("save wlock unlocked");
				}
			}
		} catch (InterruptedException e) {
			log.d("save slock unable to lock for writing");
			throw new AppStateTimeoutException(
					"Unable to lock for reading / writing");
		}
	}

	/**
	 * Add an AppState backup operation to the queue for API backup
	 * 
	 * @param owner
	 *            Owner of the data
	 * @throws AppStateException
	 *             AppStateException thrown if owner is null
	 */
	public void backupChanges(String owner) throws AppStateException {
		// add action in queue
		backupActions.add(owner);
		//get latest changes (latest entries) for backup
		JSONObject journals = openHelper.getJournals(owner);
		log.d("backupActions: " + backupActions.toString());
		// if first action
		if (backupActions.size() == 1) {
			try {
				executeBackupApi(owner, journals);
			} catch (AppStateException e) {
				// executeBackupApi() reports JSON and API errors through the callback. An
				// exception that reaches here, such as a running restore, drops the owner so it
				// does not block the queue.
				backupActions.remove(owner);
				throw e;
			}
		}
	}

	/**
	 * Sends owner, {"data": journals} under "appState" and "appChecksum" to the setAppState API. A
	 * null or empty owner is left out, and unlike restore() the owner is not trimmed. JSON and API
	 * errors go to the owner's callback instead of being thrown.
	 */
	public void executeBackupApi(String owner, JSONObject journals)
			throws AppStateException {
		if (isRestoring()) {
			// backup cannot be performed while a restore is running
			throw new AppStateException("AppState restore in progress");
		}
		try {
			JSONObject appstate = new JSONObject();
			if (owner != null && owner.length() > 0) {
				appstate.put("owner", owner);
			}
			appstate.put("appState", new JSONObject() {
				{
					put("data", journals);
				}
			});
			appstate.put("appChecksum",
					openHelper.getLastBackupChecksum(owner));
			this.getGalnofenServices().getApiManager().execute("setAppState", appstate);
		} catch (JSONException e) {
			log.d(e);
			getCallback(owner).onAppStateBackup(owner,
					new AppStateBackupException(e));
		} catch (ApiException e) {
			log.d(e);
			getCallback(owner).onAppStateBackup(owner,
					new AppStateBackupException(e));
		}
	}

	/**
	 * Execute the API call to retrieve AppState for an owner
	 * 
	 * @param owner
	 *            Owner of the data
	 * @throws AppStateException
	 *             Owner is null
	 */
	public void restore(String owner) throws AppStateException {
		// Only a null owner throws, from getOwner(). API and JSON errors go to the owner's
		// callback as AppStateRestoreException.
		try {
			owner = getOwner(owner);
			JSONObject json = new JSONObject();
			// The owner is non-null and trimmed here, so this only leaves out an empty owner.
			if (owner != null && owner.trim().length() > 0) {
				json.put("owner", owner);
			}
			json.put("appChecksum", openHelper.getCurrentAppstateChecksum(owner));
			this.getGalnofenServices().getApiManager().execute("getAppState", json);
		} catch (ApiException e) {
			log.d(e);
			getCallback(owner).onAppStateRestore(owner,
					new AppStateRestoreException(e));
		} catch (JSONException e) {
			log.d(e);
			getCallback(owner).onAppStateRestore(owner,
					new AppStateRestoreException(e));
		}
	}

	/**
	 * Discards the unsaved changes of an owner from the cache.
	 * 
	 * @param owner
	 * @throws AppStateException
	 */
	private void undo(String owner) throws AppStateException {
		try {
			// Allow only one writer at a time
			if (wlock.tryLock(lockTimeoutSeconds, TimeUnit.SECONDS)) {
				String resolvedOwner = getOwner(owner);
				for (Map.Entry<Key, ValueHolder> entry : cache.entrySet()) {
					if (entry.getKey().owner.equals(resolvedOwner)
							&& entry.getValue().dirty) {
						cache.remove(entry.getKey());
					}
				}
			}
		} catch (InterruptedException e) {
			log.d("clearChanges unable to lock for writing");
			throw new AppStateTimeoutException(
					"Unable to lock for reading / writing");
		} finally {
			wlock.unlock();
			log.d("clearChanges wlock unlocked");
		}
	}
	
	/**
	 * Discards all unsaved changes from the cache.
	 * 
	 * @throws AppStateTimeoutException
	 */
	private void undoAll() throws AppStateTimeoutException {
		try {
			// Allow only one writer at a time
			if (wlock.tryLock(lockTimeoutSeconds, TimeUnit.SECONDS)) {
				for (Map.Entry<Key, ValueHolder> entry : cache.entrySet()) {
					if (entry.getValue().dirty) {
						cache.remove(entry.getKey());
					}
				}
			}
		} catch (InterruptedException e) {
			log.d("clearChanges unable to lock for writing");
			throw new AppStateTimeoutException(
					"Unable to lock for reading / writing");
		} finally {
			wlock.unlock();
			log.d("clearChanges wlock unlocked");
		}
	}

	/**
	 * The given channels come first in order, then default and system; getCallback("a") builds
	 * [channel a, default, system].
	 */
	private AppStateCallback getCallback(String... channel) {
		// The other 2 channels are the defaultChannel and systemChannel
		Channel[] channels = new Channel[channel.length + 2];
		int i = 0;
		for (; i < channel.length; i++) {

			channels[i] = this.getCallbackCenter().getChannel(channel[i]);
		}
		channels[i] = this.getCallbackCenter().getChannelManager()
				.getDefaultChannel();
		channels[i + 1] = this.getCallbackCenter().getChannelManager()
				.getSystemChannel();
		return this.getCallbackCenter().getCallback(AppStateCallback.class,
				channels);
	}

	/**
	 * Trims, so " a " becomes "a"; a blank owner passes as "".
	 */
	private String getOwner(String owner) throws AppStateException {
		if (owner == null) {
			throw new AppStateException("Missing owner");
		}
		return owner.trim();
	}

	/**
	 * Called from init(), onEnvarsLoad() and onEnvarsUpdate(), with each default constant passed
	 * as the fallback. New limits apply only to later setState() calls; cached and stored entries
	 * are not rechecked.
	 */
	private void updateSettings() {
		rowCountLimit = JsonHelper.traverse(getEnvars(), KEY_LIMITS,
				KEY_ROW_COUNT).asInt(defaultRowCount);
		nameSizeLimit = JsonHelper.traverse(getEnvars(), KEY_LIMITS,
				KEY_NAME_SIZE).asInt(defaultNameSize);
		valueSizeLimit = JsonHelper.traverse(getEnvars(), KEY_LIMITS,
				KEY_VALUE_SIZE).asInt(defaultValueSize);
	}

	@Override
	public void onEnvarsUpdate() {

		updateSettings();
	}

	@Override
	public void onEnvarsLoad() {
		updateSettings();
	}
	
	public boolean isRestoring() {
		return isRestoring.get();
	}

	@Override
	public void onRestoreStart() {
		isRestoring.set(true);
	}

	@Override
	public void onRestoreFinish() {
		isRestoring.set(false);
	}

	@Override
	public void handleNextBackup() {
		// Drops the head of backupActions and starts the backup for the new head, if there is one.
		if (backupActions.size() > 0) {
			// remove the queue after it finished
			backupActions.remove(0);
			log.d("backupActions finsihed: " + backupActions.toString());
			//retrieve the latest change from journals table to backup
			String nextOwner = null;
			try {
				if (backupActions.size() > 0) {
					nextOwner = backupActions.get(0);
					JSONObject journals = openHelper
							.getJournals(nextOwner);
					executeBackupApi(nextOwner, journals);
	
				}
			} catch (Exception e) {
				// A thrown failure is reported and the call repeats, dropping that owner too, so
				// one failing owner doesn't stall the rest; the depth is at most the queue length.
				// Errors that executeBackupApi() reports itself don't land here, and that owner
				// stays at the head.
				log.d(new AppStateException(e));
				getCallback(nextOwner).onAppStateBackup(nextOwner,
						new AppStateBackupException(e));
				handleNextBackup();
			}
		}
	}
}
