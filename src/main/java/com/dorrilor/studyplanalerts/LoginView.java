/*
 * Asks for an e-mail address and stores it, trimmed, as the user name in the preferences file that
 * WebViewActivity names. It then replaces itself with SignOffScreen.
 */
package com.dorrilor.studyplanalerts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class LoginView extends Activity {

	SharedPreferences sharedpreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		sharedpreferences = getSharedPreferences(WebViewActivity.MyPREFERENCES,
				Context.MODE_PRIVATE);
	}

	public void onClickSignIn(View V)
	{
		EditText email = (EditText) findViewById(R.id.email);
		String username = email.getText().toString().trim();
		// The check runs after trimming, so input of only spaces gets this toast, saves nothing,
		// starts nothing and keeps the screen open.
		if(username.length()==0){
			Toast.makeText(this, "Enter your e-mail to sign in", Toast.LENGTH_SHORT).show();
			return;
		}
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString(WebViewActivity.usernameKey, username);
		editor.commit();

		startActivity(new Intent(this, SignOffScreen.class));
		// Finishing takes this screen off the back stack.
		finish();
	}
}
