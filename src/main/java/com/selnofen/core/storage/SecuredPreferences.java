/*
 * Stores key-value pairs in an Android SharedPreferences file, passing every value through the
 * given ISecureUtility. Each put method turns its value into a string, encrypts the key when key
 * encryption is on, and hands both to storeValue, which encrypts the string and commits it. Each
 * get method encrypts the key the same way, checks that the entry exists, decrypts it and parses
 * it back to the requested type, falling back to the caller's default. Reads and writes must use
 * the same key-encryption flag and a utility that encrypts a key to the same text each time, or
 * stored entries will not be found.
 */
package com.selnofen.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.Exceptions.SecurePreferencesException;
import com.selnofen.core.log.Logger;
import com.selnofen.core.security.ISecureUtility;
import com.selnofen.core.security.SecureUtility;

/**
 * Provides methods for secure reading/writing of pairs key-value in
 * SharedPreferences. Operated encryption of keys and encryption of values by
 * given ISecureUtility. When the object of this class is being created the
 * parameter
 * <i>encryptKey</i> is responsible for deciding whether the given key will be
 * stored unencrypted or not. The value will be always encrypted during
 * writing/reading.
 */
public class SecuredPreferences implements ISharedPreferences {
	/**
	 * Character table and multiplier that decodeString combines to rebuild the messages passed to
	 * exceptions.
	 */
	private static char[] encodedChars = new char[]{};
	private static long decodeKey = -1743077453895547436L;
	private final SharedPreferences prefs;
	private final ISecureUtility secureUtility;
	/**
	 * When true, each key is passed through secureUtility.encrypt before any lookup, write or
	 * removal; values are encrypted either way.
	 */
	private final boolean encrypted;
	private static final Logger logger = new Logger();

	/**
	 * Constructor of SecuredPreferences.
	 *
	 * @param context
	 *            (Context of Application)
	 * @param fileName
	 *            (SharedPreferences file)
	 * @param secureUtility
	 *            (used to secure values)
	 * @param secureKey
	 *            (decides whether secure key or not)
	 *
	 */

	public SecuredPreferences(final Context context, final String fileName, final ISecureUtility secureUtility, final boolean secureKey) {
		// A null context, file name or utility is rejected before any preferences file is opened.
		if (context == null || secureUtility == null || fileName == null) {
			throw new SecurePreferencesException(decodeString(14, '\u3512', 0).intern());
		}

		// MODE_PRIVATE keeps the file private to the calling application.
		prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		this.secureUtility = secureUtility;
		encrypted = secureKey;
	}

	/**
	 * Constructor of SecuredPreferences
	 * 
	 * @param sharedPreferences
	 *            (SharedPreferences the SharedPreferences to be secured)
	 * @param secureUtility
	 *            (SecureUtility used to secure values)
	 * @param encryptKey
	 *            (decides whether secure key or not)
	 */
	public SecuredPreferences(final SharedPreferences sharedPreferences, final SecureUtility secureUtility, final boolean encryptKey) {
		// Unlike the context constructor, this one takes the preferences object and the utility as
		// given, with no null check.
		prefs = sharedPreferences;
		this.secureUtility = secureUtility;
		encrypted = encryptKey;
	}

	@Override
	public void putString(String key, String value) throws NullPointerException {
		decodeString(31, '\0', 14).intern();
		// A null value is refused before the key is touched, so nothing is written.
		if (value == null) {
			throw new NullPointerException(decodeString(22, '\u141b', 45).intern());
		} else {
			// The key is replaced by its encrypted form so that containsKey and the getters, which
			// encrypt the same way, find this entry.
			if (encrypted) {
				key = secureUtility.encrypt(key);
			}

			storeValue(key, value);
		}
	}

	@Override
	public void putInt(String key, Integer value) throws NullPointerException {
		decodeString(34, '\u277f', 67).intern();
		if (value == null) {
			throw new NullPointerException(decodeString(22, '\u141b', 45).intern());
		} else {
			if (encrypted) {
				key = secureUtility.encrypt(key);
			}

			// Numbers and booleans are stored as their text form, so 42 becomes "42" and true
			// becomes "true" before storeValue encrypts it.
			storeValue(key, String.valueOf(value));
		}
	}

	@Override
	public void putBoolean(String key, Boolean value) throws NullPointerException {
		decodeString(38, '\0', 101).intern();
		if (value == null) {
			throw new NullPointerException(decodeString(22, '\u141b', 45).intern());
		} else {
			if (encrypted) {
				key = secureUtility.encrypt(key);
			}

			storeValue(key, String.valueOf(value));
		}
	}

	@Override
	public void putLong(String key, Long value) throws NullPointerException {
		decodeString(35, '\u14d6', 139).intern();
		if (value == null) {
			throw new NullPointerException(decodeString(22, '\u141b', 45).intern());
		} else {
			if (encrypted) {
				key = secureUtility.encrypt(key);
			}

			storeValue(key, String.valueOf(value));
		}
	}

	@Override
	public void putDouble(String key, Double value) throws NullPointerException {
		decodeString(37, '\uf53c', 174).intern();
		if (value == null) {
			throw new NullPointerException(decodeString(22, '\u141b', 45).intern());
		} else {
			if (encrypted) {
				key = secureUtility.encrypt(key);
			}

			storeValue(key, String.valueOf(value));
		}
	}

	@Override
	public boolean containsKey(String key) {
		if (encrypted) {
			key = secureUtility.encrypt(key);
		}

		// With key encryption on, the lookup uses the encrypted form, so an entry written while
		// the flag was off is not found.
		return prefs.contains(key);
	}

	@Override
	public void removeValue(String key) {
		final SharedPreferences.Editor editor = prefs.edit();
		if (encrypted) {
			key = secureUtility.encrypt(key);
		}

		// commit writes the removal synchronously before returning.
		editor.remove(key).commit();
	}

	@Override
	public String getString(final String key, String defaultValue) throws SecurePreferencesException {
		decodeString(37, '\u1e78', 211).intern();
		String securedKey;

		// The key is encrypted the same way as in the put methods so that the lookup matches the
		// stored entry.
		if (encrypted) {
			securedKey = secureUtility.encrypt(key);
		} else {
			securedKey = key;
		}

		// Only an existing entry is decrypted; a missing key returns defaultValue unchanged.
		if (prefs.contains(securedKey)) {
			securedKey = (encrypted ? secureUtility.encrypt(key) : key);
			final String encryptedData = prefs.getString(securedKey, defaultValue);
			try {
				// The decrypted text replaces defaultValue. If decrypt throws, the assignment
				// never happens, so the catch-all branch below returns the caller's default.
				defaultValue = secureUtility.decrypt(encryptedData);
			} catch (final SecurePreferencesException e) {
				CaughtExceptionManager.handleException(e);
				decodeString(27, '\0', 248).intern();
				// Decryption failures and null errors are reported first and then rethrown to the
				// caller.
				throw e;
			} catch (final NullPointerException e) {
				CaughtExceptionManager.handleException(e);
				decodeString(27, '\0', 248).intern();
				throw e;
			} catch (final Throwable e) {
				CaughtExceptionManager.handleException(e);
				decodeString(27, '\0', 248).intern();
			}
		}

		return defaultValue;
	}

	@Override
	public Integer getInt(final String key, Integer defaultValue) throws SecurePreferencesException {
		decodeString(34, '\0', 275).intern();
		String securedKey;
		if (encrypted) {
			securedKey = secureUtility.encrypt(key);
		} else {
			securedKey = key;
		}

		if (prefs.contains(securedKey)) {
			securedKey = (encrypted ? secureUtility.encrypt(key) : key);
			final String encryptedData = prefs.getString(securedKey, String.valueOf(defaultValue));
			try {
				// Example: stored text that decrypts to "42" yields 42. Text that decrypts to "4x"
				// makes Integer.valueOf throw NumberFormatException, which lands in the Throwable
				// branch and returns defaultValue.
				defaultValue = Integer.valueOf(secureUtility.decrypt(encryptedData));
			} catch (final SecurePreferencesException e) {
				CaughtExceptionManager.handleException(e);
				decodeString(24, '\0', 309).intern();
				throw e;
			} catch (final NullPointerException e) {
				CaughtExceptionManager.handleException(e);
				decodeString(24, '\0', 309).intern();
				throw e;
			} catch (final Throwable e) {
				CaughtExceptionManager.handleException(e);
				decodeString(24, '\0', 309).intern();
			}
		}
		return defaultValue;
	}

	@Override
	public Boolean getBoolean(final String key, Boolean defaultValue) throws SecurePreferencesException {
		decodeString(38, '\0', 333).intern();
		String securedKey;
		if (encrypted) {
			securedKey = secureUtility.encrypt(key);
		} else {
			securedKey = key;
		}

		if (prefs.contains(securedKey)) {
			securedKey = (encrypted ? secureUtility.encrypt(key) : key);
			final String encryptedData = prefs.getString(securedKey, String.valueOf(defaultValue));
			try {
				// Boolean.valueOf does not throw on bad text: anything other than "true" in any
				// letter case, such as "yes", yields false rather than defaultValue.
				defaultValue = Boolean.valueOf(secureUtility.decrypt(encryptedData));
			} catch (final SecurePreferencesException e) {
				CaughtExceptionManager.handleException(e);
				decodeString(28, '\0', 371).intern();
				throw e;
			} catch (final NullPointerException e) {
				CaughtExceptionManager.handleException(e);
				decodeString(28, '\0', 371).intern();
				throw e;
			} catch (final Throwable e) {
				CaughtExceptionManager.handleException(e);
				decodeString(28, '\0', 371).intern();
			}
		}

		return defaultValue;
	}

	@Override
	public Long getLong(final String key, Long defaultValue) throws SecurePreferencesException {
		decodeString(35, '\0', 399).intern();
		String securedKey;
		if (encrypted) {
			securedKey = secureUtility.encrypt(key);
		} else {
			securedKey = key;
		}

		if (prefs.contains(securedKey)) {
			securedKey = (encrypted ? secureUtility.encrypt(key) : key);
			final String encryptedData = prefs.getString(securedKey, String.valueOf(defaultValue));
			try {
				// Parses the decrypted text as a long; as in getInt, unparsable text falls through
				// to the catch-all branch and returns defaultValue.
				defaultValue = Long.valueOf(secureUtility.decrypt(encryptedData));
			} catch (final SecurePreferencesException e) {
				CaughtExceptionManager.handleException(e);
				decodeString(25, '\uc0aa', 434).intern();
				throw e;
			} catch (final NullPointerException e) {
				CaughtExceptionManager.handleException(e);
				decodeString(25, '\uc0aa', 434).intern();
				throw e;
			} catch (final Throwable e) {
				CaughtExceptionManager.handleException(e);
				decodeString(25, '\uc0aa', 434).intern();
			}
		}

		return defaultValue;
	}

	@Override
	public Double getDouble(final String key, Double defaultValue) {
		decodeString(37, '\0', 459).intern();
		String securedKey;
		if (encrypted) {
			securedKey = secureUtility.encrypt(key);
		} else {
			securedKey = key;
		}

		if (prefs.contains(securedKey)) {
			securedKey = (encrypted ? secureUtility.encrypt(key) : key);
			final String encryptedData = prefs.getString(securedKey, String.valueOf(defaultValue));
			try {
				// Here every throwable, including decryption errors, is reported and swallowed, so
				// this getter returns defaultValue instead of throwing.
				defaultValue = Double.valueOf(secureUtility.decrypt(encryptedData));
			} catch (final Throwable e) {
				CaughtExceptionManager.handleException(e);
				decodeString(27, '\uf38c', 496).intern();
			}
		}
		return defaultValue;
	}

	@Override
	public void clear() {
		decodeString(68, '\0', 523).intern();
		// Removes every entry in the file, whether or not its key was encrypted.
		prefs.edit().clear().commit();
	}

	/**
	 * Shared by all put methods: the value string is encrypted here, while the key arrives already
	 * encrypted when the flag is on.
	 */
	private void storeValue(final String key, final String value) throws SecurePreferencesException {
		final String encryptedData = secureUtility.encrypt(value);
		prefs.edit().putString(key, encryptedData).commit();
	}

	/**
	 * Decodes an obfuscated string constant from the encoded character table.
	 */
	private static String decodeString(int length, char key, int offset) {
		// Reads length characters starting at offset. Each one is XORed with i times decodeKey and
		// with key in long arithmetic, then narrowed to its low 16 bits as a char.
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			chars[i] = (char) (int) (encodedChars[offset + i] ^ i * decodeKey ^ key);
		}
		return new String(chars);
	}

}
