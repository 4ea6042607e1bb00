package es.privotix.david.cardtute;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import es.privotix.david.library.UserFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineLogin2 extends Activity {

	private static String KEY_SUCCESS = "success";

	private static String KEY_ALIAS = "usuAlias";
	private static String KEY_USERID = "usuId";
	private static String KEY_GANADAS = "usuGanadas";
	private static String KEY_PERDIDAS = "usuPerdidas";
	private static String KEY_EMPEZADAS = "usuEmpezadas";

	JSONObject jsonUser = null;

	TextView lblUserInfo;
	TextView lblGamesPlayed;
	TextView lblGamesWon;
	TextView lblGamesLost;
	TextView lblNick;
	EditText txtAlias;
	LinearLayout layoutAlias;
	LinearLayout layoutGamesPlayed;
	LinearLayout layoutGamesWon;
	LinearLayout layoutGamesLost;
	Button btnLogin;

	String user;
	int userId;
	int userCreated;
	String alias;
	String oldAlias;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginonline2);

		// Obtenemos los datos pasados por la activity anterior
		Bundle extras = getIntent().getExtras();
		user = extras.getString("user");

		layoutGamesPlayed = (LinearLayout) findViewById(R.id.linearGamesPlayed);
		layoutGamesWon = (LinearLayout) findViewById(R.id.linearGamesWon);
		layoutGamesLost = (LinearLayout) findViewById(R.id.linearGamesLost);
		layoutAlias = (LinearLayout) findViewById(R.id.linearNick);
		lblGamesPlayed = (TextView) findViewById(R.id.lblGamesPlayed);
		lblGamesWon = (TextView) findViewById(R.id.lblGamesWon);
		lblGamesLost = (TextView) findViewById(R.id.lblGamesLost);
		lblNick = (TextView) findViewById(R.id.lblNick);
		txtAlias = (EditText) findViewById(R.id.editAlias);
		lblUserInfo = (TextView) findViewById(R.id.lblUserInfo);
		lblUserInfo.setText(getResources().getString(R.string.loginin));
		btnLogin = (Button) findViewById(R.id.btnContinueLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startTablesOrCreateUser();
			}
		});

		// Iniciamos el login
		new AsyncLogin().execute();

	}

	/**
	 * Runs from the button. A nonzero userId means AsyncLogin found an account, so the nick is
	 * saved and the tables open. Zero means no account was found, so one is created and the login
	 * runs again.
	 */
	private void startTablesOrCreateUser() {
		// Si el usuario ya existe
		if (this.userId != 0) {
			// Cogemos el texto introducido en el nick como alias del jugador
			if (!txtAlias.getText().toString().equals("")) {
				alias = txtAlias.getText().toString();
			}
			// Si ha cambiado el texto del nick actualizamos el usuario en la bd
			if (!oldAlias.equals(alias)) {
				new AsyncUpdateUserNick().execute(alias);
				// Esperamos 2 segundo por si acaso
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Pasamos al las mesas de juego
			startTables();
			// Si el usuario no existe
		} else {
			// Creamos al usuario; the button stays off until AsyncCreateUser has the answer, and
			// its onPostExecute goes on from there.
			btnLogin.setEnabled(false);
			new AsyncCreateUser().execute();
		}
	}

	private void startTables() {
		// Creamos un intent y pasamos el id del usuario y representante a la
		// activity de las listas de mesas
		Intent intent = new Intent(OnlineLogin2.this, OnlineListaMesas.class);
		// OnlineListaMesas gets the id found by login() and the alias the user confirmed.
		intent.putExtra("userId", this.userId);
		intent.putExtra("alias", this.alias);
		OnlineLogin2.this.startActivity(intent);
		// This screen is finished so that Back from the tables does not return to the login.
		finish();
	}

	/**
	 * Función para actualizar el nick del usuario
	 */
	private boolean updateUserNick(String newAlias) {
		boolean result = false;
		UserFunctions userFunction = new UserFunctions();
		alias = newAlias;
		JSONObject json = userFunction.updateUserNick(String.valueOf(userId),
				alias);
		try {
			// getString throws JSONException when the key is missing, so a reply without "success"
			// ends in the catch and returns false.
			if (json.getString(KEY_SUCCESS) != null) {
				String res = json.getString(KEY_SUCCESS);
				if (Integer.parseInt(res) == 1) {
					result = true;
				} else {
					result = false;
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * Función para crear al usuario
	 */
	private int createUser() {
		int result = 0;
		String user = this.user;
		String newAlias;
		// Cogemos el usuario de la cadena
		try {
			newAlias = this.user.split("@")[0];
		} catch (Exception e) {
			newAlias = this.user;
		}
		UserFunctions userFunction = new UserFunctions();
		JSONObject json = userFunction.createUser(user, newAlias);
		try {
			if (json.getString(KEY_SUCCESS) != null) {
				String res = json.getString(KEY_SUCCESS);
				if (Integer.parseInt(res) == 1) {
					// Reading "user" forces a JSONException when the object is missing, so a
					// success reply without it is reported as -1.
					json.getJSONObject("user");
					result = 1;
				} else {
					result = 0;
				}
				
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}

	/**
	 * Función para hacer el login de usuario contra la BD
	 */
	private int login() {
		int result = 0;
		UserFunctions userFunction = new UserFunctions();
		JSONObject json = userFunction.loginUser(user);
		if (json == null) {
			result = -1;
		} else {

			try {
				if (json.getString(KEY_SUCCESS) != null) {
					String res = json.getString(KEY_SUCCESS);
					if (Integer.parseInt(res) == 1) {
						// jsonUser is kept so setUserData() can fill the alias and stats on the UI
						// thread later.
						jsonUser = json.getJSONObject("user");
						result = Integer.parseInt(jsonUser
								.getString(KEY_USERID));
					} else {
						result = 0;
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
				result = -1;
			}
		}
		return result;
	}

	// Función de postEjecución ejecutada desde el onPostExecute del login
	private void setUserData() {
		// Si existe el usuario
		if (userId > 0) {
			lblUserInfo.setText(getResources().getString(R.string.statisticsof)
					+ " " + user);
			btnLogin.setText(getResources().getString(R.string.ok));
			layoutAlias.setVisibility(View.VISIBLE);
			try {
				btnLogin.setVisibility(View.VISIBLE);
				lblNick.setVisibility(View.VISIBLE);
				txtAlias.setVisibility(View.VISIBLE);
				txtAlias.setText(jsonUser.getString(KEY_ALIAS));
				layoutGamesPlayed.setVisibility(View.VISIBLE);
				layoutGamesWon.setVisibility(View.VISIBLE);
				layoutGamesLost.setVisibility(View.VISIBLE);
				lblGamesPlayed.setText(jsonUser.getString(KEY_EMPEZADAS));
				lblGamesWon.setText(jsonUser.getString(KEY_GANADAS));
				lblGamesLost.setText(jsonUser.getString(KEY_PERDIDAS));
				// oldAlias holds the nick as it came from the server. startTablesOrCreateUser()
				// compares the edited text against it and sends an update only when they differ.
				oldAlias = txtAlias.getText().toString();
				// A nick left empty keeps this one.
				alias = oldAlias;
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Si no existe el usuario creamos el botón para crearlo
		} else if (userId == 0) {
			lblUserInfo.setText(getResources().getString(R.string.youareabouttocreateanewuser)
					+ " " + user);
			btnLogin.setVisibility(View.VISIBLE);
			btnLogin.setText(getResources().getString(R.string.createuser));
			layoutAlias.setVisibility(View.VISIBLE);
			lblNick.setVisibility(View.GONE);
			txtAlias.setVisibility(View.GONE);
			layoutGamesPlayed.setVisibility(View.GONE);
			layoutGamesWon.setVisibility(View.GONE);
			layoutGamesLost.setVisibility(View.GONE);
			// Mostramos un mensaje por conexión fallida con el servidor
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(getResources().getString(R.string.connectionerrortrylater));
			alert.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});

			alert.show();
		}
	}

	/**************************************************************************/
	/************************* CLASES ASINCRONAS *****************************/
	/*************************************************************************/
	// ///
	// CLASE ASINCRONA PARA CREAR AL USUARIO
	// //
	class AsyncCreateUser extends AsyncTask<String, String, String> {

		String result;
		int resInt;

		// /
		// FUNCIÓN PREEJECUCIÓN
		// //
		@Override
		protected void onPreExecute() {
		}

		// /
		// FUNCIÓN EJECUCIÓN PRINCIPAL EN BACKGROUND
		// //
		@Override
		protected String doInBackground(String... params) {
			// The result goes into the shared field, which onPostExecute reads.
			OnlineLogin2.this.userCreated = OnlineLogin2.this.createUser();
			resInt = OnlineLogin2.this.userCreated;
			if (resInt > 0) {
				result = "ok";
			} else {
				result = "err";
			}

			return result;
		}

		// /
		// FUNCIÓN POSEJECUCIÓN
		// //
		@Override
		protected void onPostExecute(String result) {
			btnLogin.setEnabled(true);
			// A positive value means the account was made. Logging in again loads its id and stats
			// and calls setUserData(). Zero or -1 shows nothing, and the button can be tapped again.
			if (OnlineLogin2.this.userCreated > 0) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.usercreatedsuccessfully),
						Toast.LENGTH_SHORT).show();
				// Volvemos a halizar el login
				new AsyncLogin().execute();
			}
		}

	}

	// ///
	// CLASE ASINCRONA PARA HACER EL LOGIN DE USUARIO CONTRA LA BD
	// //
	class AsyncLogin extends AsyncTask<String, String, String> {

		String result;

		// /
		// FUNCIÓN PREEJECUCIÓN
		// //
		@Override
		protected void onPreExecute() {
		}

		// /
		// FUNCIÓN EJECUCIÓN PRINCIPAL EN BACKGROUND
		// //
		@Override
		protected String doInBackground(String... params) {
			// Iniciamos sesion
			OnlineLogin2.this.userId = OnlineLogin2.this.login();
			// The id is written on the background thread before onPostExecute runs. setUserData()
			// therefore sees the final value.
			if (OnlineLogin2.this.userId > 0) {
				result = "ok";
			} else {
				result = "err";
			}

			return result;
		}

		// /
		// FUNCIÓN POSEJECUCIÓN
		// //
		@Override
		protected void onPostExecute(String result) {
			// Colocamos los datos en la página
			OnlineLogin2.this.setUserData();
		}

	}

	// ///
	// CLASE ASINCRONA PARA ACTUALIZAR EL NICK DEL USUARIO
	// //
	class AsyncUpdateUserNick extends AsyncTask<String, String, String> {

		String result;
		boolean resBo;

		// /
		// FUNCIÓN PREEJECUCIÓN
		// //
		@Override
		protected void onPreExecute() {
		}

		// /
		// FUNCIÓN EJECUCIÓN PRINCIPAL EN BACKGROUND
		// //
		@Override
		protected String doInBackground(String... params) {
			// The single parameter is the nick that was passed to execute().
			String newAlias = params[0];
			resBo = OnlineLogin2.this.updateUserNick(newAlias);

			if (resBo) {
				result = "ok";
			} else {
				result = "err";
			}

			return result;
		}

		// /
		// FUNCIÓN POSEJECUCIÓN
		// //
		@Override
		protected void onPostExecute(String result) {

		}

	}

}
