package galnofen.android.appstate.impl;

import galnofen.android.core.services.Encryptor;

/**
 * A value of the app state. <code>value</code> holds its stored (encrypted) form, null when the
 * name is removed; {@link #getValue()} gives the plain value.
 */
public class ValueHolder {
	public final String value;
	public boolean dirty = false;
	private final Encryptor encryptor;

	/**
	 * @param value the value, plain or in its stored form
	 * @param encrypted true when <code>value</code> is in its stored form
	 */
	public ValueHolder(String value, Encryptor encryptor, boolean encrypted) {
		this.encryptor = encryptor;
		this.value = encrypted ? value : encryptor.encrypt(value);
	}

	public String getValue() {
		return encryptor.decrypt(value);
	}
}
