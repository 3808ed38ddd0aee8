package galnofen.android.core.plugin.interfaces;

/**
 * A plugin that Galnofen loads by its name in the settings.
 */
public interface Plugin {

	/**
	 * Called once the plugin has its envars; a plugin that throws here is left out.
	 */
	void init();
}
