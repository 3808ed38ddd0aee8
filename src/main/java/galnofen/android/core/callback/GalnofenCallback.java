package galnofen.android.core.callback;

/**
 * Marker of every interface through which Galnofen calls back the application and its plugins.
 */
public interface GalnofenCallback {
}
