package com.braletec.android.richmedia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import tdp.app.col.R;

public class ErrorNotifier extends Activity implements View.OnClickListener
{
	/**
	 * Shows an error message.
	 * 
	 * @param caller The activity from which to display the message.
	 * @param requestCode The code to specify in the call to startActivityForResult.
	 * @param msg The message to display.
	 */
	public static void showError(Activity caller, int requestCode, String msg)
	{
		Intent intent = new Intent(caller, ErrorNotifier.class);
		Bundle bundle = new Bundle();
		bundle.putString("message", msg);
		intent.putExtras(bundle);
		caller.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onClick(View v)
	{
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.error_notifier);

		Button button = (Button) findViewById(R.id.ok);
		if (button != null)
		{
			button.setText(AppContext.strings.ok);
			button.setOnClickListener(this);
		}

		TextView text = (TextView) findViewById(R.id.text);
		if (text != null)
		{
			Bundle bundle = getIntent().getExtras();
			if (bundle != null)
			{
				text.setText(bundle.getString("message"));
			}
		}
	}
}
