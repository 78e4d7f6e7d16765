/*
 * Registers one helper so Android's backup service saves and restores three shared-preferences
 * files, including the app's default preferences.
 */
package pl.net.vallato.hrzones.util.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Backup agent for application configuration.
 */
public class MyBackupAgentHelper extends BackupAgentHelper {

	@Override
	public void onCreate() {
		// The third name follows the package-name-plus-"_preferences" pattern used for the default
		// shared preferences file.
		SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, "custom_names", "default_names", getApplicationContext().getPackageName() + "_preferences");
		addHelper("preferencesBackup", helper);
	}

}
