package com.ixravio.ion.security;

import android.content.DialogInterface;

import com.ixravio.ion.log.Logger;

/**
 * This class exists to allow for management of show state, title and label for a system error message.
 */
class SystemMessage {
	private static final String TAG = "SystemMessage";

	static String systemTitle;
	static String systemMessage;
	static String systemOkLabel;

	/**
	 * If a system message is present, show it and clear variables
	 *
	 * @param activity Activity to reload on message click
	 */
	public static synchronized boolean displaySystemMessage(final IonActivity activity) {
		// Logs null when no message is pending.
		Logger.i(TAG, systemMessage);

		if (systemMessage != null) {
			// Acknowledging the dialog re-runs the activity's onResume so the screen reloads.
			DialogInterface.OnClickListener okOnClick = (dialog, id) -> activity.onResume();

			activity.getDialogs().showError(
				systemTitle,
				systemMessage,
				systemOkLabel,
				okOnClick,
				null,
				null,
				null,
				null,
				null);

			// Cleared after showing so each configured message is displayed once; synchronized
			// keeps a concurrent configure from being lost between show and clear.
			systemTitle = null;
			systemOkLabel = null;
			systemMessage = null;
			return true;
		}

		return false;
	}

	/**
	 * Only the message decides whether anything shows; a null title or label with a non-null
	 * message is still displayed.
	 */
	public static synchronized void configureSystemMessage(String title, String message, String label) {
		systemTitle = title;
		systemMessage = message;
		systemOkLabel = label;
	}
}
