package galnofen.android.appstate;

import java.util.Iterator;

import galnofen.android.Galnofen;
import galnofen.android.appstate.exception.AppStateException;
import galnofen.android.core.exception.ApplicationNotAuthorizedException;
import galnofen.android.extensions.AppStateModule;
import galnofen.android.util.KeyValidation;
import galnofen.android.util.Logger;
import galnofen.android.util.annotations.AsurClass;

/**
 * <code>AppState</code> is use to store data to be retain even beyond application termination 
 * <code>AppState</code> can stored primitive, array/collection and dictionary/hashmap/nested dictionary
 */
@AsurClass(generateIOSBridge = false)
public class AppState {
	private static final Logger log = new Logger(AppState.class);
	
	/**
	 * This variable is used when you need to stored anonymous data. Note: you are discourage to use this
	 */
	public static final String AnonymousOwner = "";
	
	/**
	 * Get data from storage
	 * @param owner owner of the data
	 * @param name identity of the data
	 * @return data
	 * @throws AppStateException Any of the exceptions related to <code>AppState</code> system 
	 */
	public static String get(String owner, String name) throws AppStateException{
		// Every exception, including the authorization failure thrown below, is wrapped in a new
		// AppStateException, so callers see the original only as its cause.
		try {
			// isReady() is tested first so that getInstance() is never reached while Galnofen is
			// not ready.
			if(!Galnofen.isReady() || !Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()){
				log.e("Application is not Authorized or Galnofen is not ready");
				throw new ApplicationNotAuthorizedException("Application is not Authorized or Galnofen is not ready");
			}
			AppStateModule appStateModule = AppStateModule.getModule();
			return appStateModule.get(owner, name);
		} catch (Exception e) {
			throw new AppStateException(e);
		}
	}
	/**
	 * To set/store data 
	 * @param owner owner of the data
	 * @param name identity of the data
	 * @param value the data itself, only accept primary data type or JSON
	 * @throws AppStateException Any of the exceptions related to <code>AppState</code> system
	 * @see galnofen.android.appstate.AppState
	 */
	public static void set(String owner, String name, String value) throws AppStateException{
		try {
			// The validated values replace the arguments. This runs before the readiness check, so
			// a reserved owner or name fails even when Galnofen is not ready.
			owner = KeyValidation.validateReservedNamespace(owner);
			name = KeyValidation.validateReservedNamespace(name);
			// A null value is rejected but an empty string is accepted. This AppStateException is
			// itself rewrapped by the catch below.
			if(value == null)
				throw new AppStateException(String.format("Invalid argument %s", "value"));

			if(!Galnofen.isReady() || !Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()){
				log.e("Application is not Authorized or Galnofen is not ready");
				throw new ApplicationNotAuthorizedException("Application is not Authorized or Galnofen is not ready");
			}
			AppStateModule appStateModule = AppStateModule.getModule();
			appStateModule.set(owner, name, value);
		} catch (Exception e) {
			throw new AppStateException(e);
		}
	}
	
	/**
	 * Revert back the data(value) back to original 
	 * @param owner owner of the data
	 * @param name identity of the data
	 * @throws AppStateException Any of the exceptions related to <code>AppState</code> system
	 */
	public static void unset(String owner, String name) throws AppStateException{
		try {
			// Validated the same way as in set, before the readiness check.
			owner = KeyValidation.validateReservedNamespace(owner);
			name = KeyValidation.validateReservedNamespace(name);
			if(!Galnofen.isReady() || !Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()){
				log.e("Application is not Authorized or Galnofen is not ready");
				throw new ApplicationNotAuthorizedException("Application is not Authorized or Galnofen is not ready");
			}

			AppStateModule appStateModule = AppStateModule.getModule();
			appStateModule.unset(owner, name);
		} catch (Exception e) {
			throw new AppStateException(e);
		}
	}
	
	/**
	 * Retrieve data identity base on owner. Note: name and owner are together 
	 * @param owner owner of data
	 * @return All identity for this owner
	 * @throws AppStateException Any of the exceptions related to <code>AppState</code> system
	 */
	public static Iterator<String> getNames(String owner) throws AppStateException{
		// As in get, owner is passed on without reserved-namespace validation.
		try {
			if(!Galnofen.isReady() || !Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()){
				log.e("Application is not Authorized or Galnofen is not ready");
				throw new ApplicationNotAuthorizedException("Application is not Authorized or Galnofen is not ready");
			}
			AppStateModule appStateModule = AppStateModule.getModule();
			return appStateModule.getNames(owner);
		} catch (Exception e) {
			throw new AppStateException(e);
		}
	}
	
	/**
	 * Try to find the existence of this owner and name combain
	 * @param owner owner that you search
	 * @param name identity that you search
	 * @return true is this owner and name combain exist otherwise false
	 * @throws AppStateException Any of the exceptions related to <code>AppState</code> system
	 */
	public static boolean containsName(String owner, String name) throws AppStateException{
		try {
			// Both parts are validated, so a lookup with a reserved name throws instead of
			// returning false.
			owner = KeyValidation.validateReservedNamespace(owner);
			name = KeyValidation.validateReservedNamespace(name);
			if(!Galnofen.isReady() || !Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()){
				log.e("Application is not Authorized or Galnofen is not ready");
				throw new ApplicationNotAuthorizedException("Application is not Authorized or Galnofen is not ready");
			}
			AppStateModule appStateModule = AppStateModule.getModule();
			return appStateModule.containsName(owner, name);
		} catch (Exception e) {
			throw new AppStateException(e);
		}
	}
	
	/**
	 * You can used this API to save all the cache data for this owner 
	 * @param owner you want to save 
	 * @throws AppStateException Any of the exceptions related to <code>AppState</code> system
	 */
	public static void save(String owner) throws AppStateException{
		try {
			owner = KeyValidation.validateReservedNamespace(owner);
			if(!Galnofen.isReady() || !Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()){
				log.e("Application is not Authorized or Galnofen is not ready");
				throw new ApplicationNotAuthorizedException("Application is not Authorized or Galnofen is not ready");
			}
			AppStateModule appStateModule = AppStateModule.getModule();
			appStateModule.save(owner);
		} catch (Exception e) {
			throw new AppStateException(e);
		}
	}
	
	/**
	 * You can use this method forced backup regardless of whether the data is change or not
	 * @param owner you want to backup/sync into remote server 
	 * @throws AppStateException Any of the exceptions related to <code>AppState</code> system
	 */
	public static synchronized void backup(String owner) throws AppStateException{
		// The method is synchronized on AppState.class, so concurrent backup calls run one at a
		// time. No other AppState method takes this lock.
		try {
			owner = KeyValidation.validateReservedNamespace(owner);
			if(!Galnofen.isReady() || !Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()){
				log.e("Application is not Authorized or Galnofen is not ready");
				throw new ApplicationNotAuthorizedException("Application is not Authorized or Galnofen is not ready");
			}
			AppStateModule appStateModule = AppStateModule.getModule();
			appStateModule.backup(owner);
		} catch (Exception e) {
			throw new AppStateException(e);
		}
	}
	/**
	 * You can use this method to auto restore the data from remote server if same user use in difference device
	 * @param owner you used to identify different group, usually is user-id
	 * @throws AppStateException Any of the exceptions related to <code>AppState</code> system
	 */
	public static void restore(String owner) throws AppStateException{
		// The owner is validated the same way as for backup before the module restores it.
		try{
			owner = KeyValidation.validateReservedNamespace(owner);
			if(!Galnofen.isReady() || !Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()){
				log.e("Application is not Authorized or Galnofen is not ready");
				throw new ApplicationNotAuthorizedException("Application is not Authorized or Galnofen is not ready");
			}
			AppStateModule appStateModule = AppStateModule.getModule();
			appStateModule.restore(owner);
		}catch(Exception e){
			throw new AppStateException(e);
		}
	}
}
