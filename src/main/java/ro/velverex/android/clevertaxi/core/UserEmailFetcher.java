/*
 * Asks AccountManager for the device's accounts of type com.google and returns the first one's
 * name, or null when that array is empty.
 */
package ro.velverex.android.clevertaxi.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * The e-mail address of the device's Google account.
 */
public class UserEmailFetcher {

	/**
	 * The name of the first Google account, or null when the device has none.
	 */
	public static String getEmail(Context context) {
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		if (accounts.length == 0)
			return null;
		return accounts[0].name;
	}
}
