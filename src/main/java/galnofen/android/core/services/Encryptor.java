package galnofen.android.core.services;

/**
 * Turns values into the form they are stored in, and back.
 */
public interface Encryptor {

	String encrypt(String plain);

	String decrypt(String encrypted);
}
