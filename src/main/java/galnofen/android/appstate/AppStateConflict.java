/*
 * Wraps one owner's server app state payload and settles a conflict in one of two ways. restore()
 * copies the server data into the shared cache and the SQLite store. replace() merges the locally
 * stored state with its journal and sends the result to the server with replace set. Both first
 * signal restore start on the system-channel status callback and report results to
 * AppStateCallback listeners on the owner, default and system channels. After a successful send,
 * replace makes neither the finish call nor the next-backup call.
 */
package galnofen.android.appstate;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.appstate.exception.AppStateException;
import galnofen.android.appstate.exception.AppStateRestoreException;
import galnofen.android.appstate.impl.AppStateSQLiteOpenHelper;
import galnofen.android.appstate.impl.AppStateStatusCallback;
import galnofen.android.appstate.impl.Key;
import galnofen.android.appstate.impl.ValueHolder;
import galnofen.android.core.api.ApiManager;
import galnofen.android.core.api.exception.ApiException;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.Channel;
import galnofen.android.core.services.Encryptor;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;
import galnofen.android.util.annotations.AsurClass;

import org.json.JSONException;
import org.json.JSONObject;

@AsurClass
public class AppStateConflict {
	private static final Logger log = new Logger(AppStateConflict.class);
	private final AppStateSQLiteOpenHelper openHelper;
	/**
	 * The map comes from the caller, so clearing and refilling it in restore changes it for every
	 * other holder.
	 */
	private final ConcurrentHashMap<Key, ValueHolder> cache;
	/**
	 * May be null; owner is then empty.
	 */
	private final JSONObject appstate; 
	private final ApiManager apiManager;
	private final String owner;
	private final CallbackCenter callbackCenter;
	private final Encryptor encryptor;
	
	public AppStateConflict(JSONObject appState, 
						CallbackCenter callbackCenter,
						AppStateSQLiteOpenHelper openHelper,
						ApiManager apiManager,
						ConcurrentHashMap<Key, ValueHolder> cache,
						Encryptor encryptor) {
		this.appstate = appState;
		this.openHelper = openHelper;
		this.cache = cache;
		this.apiManager = apiManager;
		this.callbackCenter = callbackCenter;
		this.encryptor = encryptor;
		if(appState != null){
			owner = appState.optString("owner", "");
		}else{
			owner = "";
		}
	}
	
	public String getDeviceName(){return JsonHelper.traverse(appstate, "appState", "header", "deviceName").asString("");}
	
	public Date getLastModified(){ 
		// A missing or non-positive timestamp yields null instead of the epoch.
		long ts = JsonHelper.traverse(appstate, "appState", "header", "lastModified").asLong(0);
		return ts <= 0 ? null : new Date(ts);
	}
	
	public boolean hasData(){ return JsonHelper.traverse(appstate, "appState", "data").asJSONObject() != null;}
	
	public JSONObject getData(){ return JsonHelper.traverse(appstate, "appState", "data").asJSONObject(); }
	
	public void restore(){
		AppStateStatusCallback appStateStatusCallback =  callbackCenter.getCallback(AppStateStatusCallback.class, callbackCenter.getChannelManager().getSystemChannel());
		appStateStatusCallback.onRestoreStart();
		boolean opSuccess = false;
		try {
			// The cache is cleared before the data check, so a server state without data leaves
			// the cache empty.
			cache.clear();
			if(hasData()){
				JSONObject data = getData();
				Iterator<String> keys = data.keys();
				// Entries are collected in a local map first, so the cache and the database
				// receive the same set.
				HashMap<Key, ValueHolder> map = new HashMap<Key, ValueHolder>();
				while(keys.hasNext()){
					final String k = keys.next();
					// optString gives the string form of non-string values, so a nested object is
					// stored as its JSON text.
					final String v = data.optString(k);
					map.put(new Key(owner, k), new ValueHolder(v, encryptor, false));
				}
				cache.putAll(map);
				// Success depends only on the database write; the cache is already refilled even
				// if that write fails.
				opSuccess = openHelper.replaceAppState(owner, map);
			}else{
				opSuccess = openHelper.clearJournal(owner);
			}
		}catch(AppStateException e){
			log.d(e);
		}
		if(opSuccess){
			getCallback(owner).onAppStateRestore(owner, null);
		}else{
			getCallback(owner).onAppStateRestore(owner, new AppStateRestoreException("Restore fail"));
		}
		// The finish call and the next-backup call run on both the success and the failure path.
		appStateStatusCallback.onRestoreFinish();
		appStateStatusCallback.handleNextBackup();
	}
	
	public void replace(){
		AppStateStatusCallback appStateStatusCallback =  callbackCenter.getCallback(AppStateStatusCallback.class, callbackCenter.getChannelManager().getSystemChannel());
		appStateStatusCallback.onRestoreStart();
		if(hasData()){
			JSONObject app = openHelper.getAppState(owner);
			JSONObject jnl = openHelper.getJournals(owner);
			JSONObject tmp = null; 
			// The stored state and the journal are merged when both exist; otherwise whichever
			// exists is used, or an empty object.
			if(app != null && jnl != null){
				tmp = JsonHelper.mergeJSONObject(app, jnl);
			}else if(app != null){
				tmp = app;
			}else if(jnl != null){
				tmp = jnl;
			}else{
				tmp = new JSONObject();
			}
			try{
				final JSONObject data = tmp;
				JSONObject params = new JSONObject();
				// The owner key is sent only when it is not blank.
				if(owner != null && owner.trim().length() > 0){
					params.put("owner", owner);
				}
				// The anonymous subclass builds {"data": merged} inline.
				params.put("appState", new JSONObject(){{put("data", data);}});
				params.put("appChecksum", openHelper.getLastBackupChecksum(owner));
				params.put("replace" ,true);
				apiManager.execute("setAppState", params);
			}catch(JSONException e){
				log.d(e);
				getCallback(owner).onAppStateRestore(owner, new AppStateRestoreException(e));
				appStateStatusCallback.onRestoreFinish();
				appStateStatusCallback.handleNextBackup();
			}catch(ApiException e){
				log.d(e);
				getCallback(owner).onAppStateRestore(owner, new AppStateRestoreException(e));
				appStateStatusCallback.onRestoreFinish();
				appStateStatusCallback.handleNextBackup();
			}
		}else{
			// When the server copy holds no data, success is reported without any request.
			getCallback(owner).onAppStateRestore(owner, null);
			appStateStatusCallback.onRestoreFinish();
			appStateStatusCallback.handleNextBackup();
		}
	}
	
	/**
	 * Resolves listeners from the named channels, followed by the default and system channels.
	 */
	private AppStateCallback getCallback(String...channel){
		// The two extra slots hold the default and system channels. i ends at channel.length, so
		// getCallback(owner) gives [owner channel, default, system].
		Channel[] channels = new Channel[channel.length + 2];
		int i=0;
		for(i=0; i<channel.length; i++){
			channels[i] = callbackCenter.getChannel(channel[i]);
		}
		channels[i] = callbackCenter.getChannelManager().getDefaultChannel();
		channels[i+1] = callbackCenter.getChannelManager().getSystemChannel();
		return callbackCenter.getCallback(AppStateCallback.class, channels);
	}
	
}
