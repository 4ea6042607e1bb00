/*
 * Checks the installed app version against a minimum from the server and, if allowed, lists the
 * device's Gmail accounts to pick from. The server call runs in AsyncControlVersion's background
 * method. Its onPostExecute, on the UI thread, hands the minimum to controlVersion, which either
 * shows a dialog whose button closes the screen or loads the account list. Tapping an account
 * passes its name to OnlineLogin2 and closes this screen.
 */
package es.privotix.david.cardtute;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import es.privotix.david.library.UserFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineLogin1 extends Activity {
	private static String KEY_SUCCESS = "success";
	private static String KEY_VERSION = "version";

    /**
     * Assigned in loadGoogleAccounts. The list has no items before then, so selectAccount always
     * runs after that assignment.
     */
    ListView lstAccounts;
    ArrayAdapter<String> mArrayAdapter;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginonline1);

		final ListView lstAccounts = (ListView) findViewById(R.id.lstUsers);
        lstAccounts.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
				selectAccount(position);
			}
       });

       new AsyncControlVersion().execute();
   }

	class AsyncControlVersion extends AsyncTask<String, String, String> {
		/**
		 * Written on the background thread and read in onPostExecute, which AsyncTask runs after
		 * doInBackground returns.
		 */
		int minVersion;
		String result;

        @Override
        protected void onPreExecute() {
        	}

	    @Override
	    protected String doInBackground(final String... params) {
	    	   minVersion = getMinVersion();

		    	if (minVersion > 0) {
		    		result = "ok";
		    		}
		    	else {
		    		result = "err";
		    		}

	   		return result;
		    	}

	        @Override
	        protected void onPostExecute(final String result) {
	        	controlVersion(minVersion);
	        	}
	    }

	private void loadGoogleAccounts() {
		final AccountManager manager = AccountManager.get(getApplicationContext()); 
		final Account[] accounts = manager.getAccounts();
		mArrayAdapter = new ArrayAdapter<String>(getApplicationContext(),android.R.layout.simple_list_item_1);
		String previousAccount = "";

	    for (int i = 0; i < accounts.length; i++) {
	    	final Account account = accounts[i];
	    	final String possibleEmail = account.name;

	    	// Only names containing "@gmail" are listed. A name equal to the one just before it is
	    	// skipped, so only back-to-back duplicates are removed.
	    	if(possibleEmail.contains("@gmail")) {
	    		if (!previousAccount.equals(possibleEmail)) mArrayAdapter.add(possibleEmail);
	    		previousAccount = possibleEmail;
	    		}

	    	}

        lstAccounts= (ListView) findViewById(R.id.lstUsers);
        lstAccounts.setAdapter(mArrayAdapter);
	}

	private void selectAccount(final int position) {
	      final String accountName = lstAccounts.getItemAtPosition(position).toString();

	      final Intent intent = new Intent(this, OnlineLogin2.class);
	      intent.putExtra("user", accountName);
	      startActivity(intent);
	      finish();
	}
	
	private void controlVersion(final int minVersion) {
		final int currentVersion = getCurrentVersion();

		// getMinVersion gives -1 for no reply, 0 for a failed or unreadable reply, and otherwise
		// the server minimum. A 0 passes for any installed version, so accounts load, and only -1
		// shows the connection error. Example: minimum 5 with installed 4 shows the update dialog,
		// while installed 5 loads the accounts.
		if (minVersion >= 0) {
			if (currentVersion < minVersion) {
				final AlertDialog.Builder alert = new AlertDialog.Builder(OnlineLogin1.this);
		        alert.setMessage(getResources().getString(R.string.youneedtoupdateyourversion));
		        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		            public void onClick(final DialogInterface dialog, final int which) {
		            	finish();
		            	}
		        	});
		        alert.show();
			}
			else loadGoogleAccounts();
		}

		else {
	      	final AlertDialog.Builder alert = new AlertDialog.Builder(OnlineLogin1.this);
	    	alert.setMessage(getResources().getString(R.string.connectionerrortrylater));
	        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(final DialogInterface dialog, final int which) {
	            	finish();
	            	}
	        	});
	        alert.show();
		}
	}

	@SuppressWarnings("deprecation")
	private int getCurrentVersion() {
		// Stays 0 if the package lookup fails, which is below any positive minimum.
		int version = 0;
		try {
			final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionCode;
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				}
		return version;
	}

	@SuppressWarnings("deprecation")
	private int getMinVersion() {
		int result = 0;

		String res = "";
        final UserFunctions userFunction = new UserFunctions();
    	final JSONObject json = userFunction.getMinVersion();
    	// A null reply maps to -1 so controlVersion can tell it apart from a failed reply, which
    	// maps to 0.
    	if (json != null) {
	    	try {
				if (json.getString(KEY_SUCCESS) != null) {
					res = json.getString(KEY_SUCCESS);
					if(Integer.parseInt(res) == 1) result = Integer.parseInt(json.getString(KEY_VERSION));
					else result = 0;
	    			} // if
				} // try
	    	catch (final JSONException e) {
					e.printStackTrace();
					result = 0;
	    			} // catch
    		} // if json not null
    	else result = -1;

		return result;
	}
}
