/*
 * Main screen of the sample: it fills in a server URL, and its two buttons open the import and
 * export activities with that URL as the "edit_xcsurl" extra. Each activity is started for a
 * result under its own request code, 11000 for import and 10000 for export. onActivityResult logs
 * success or failure, taking the error code and message from a new XCSError. Back asks for
 * confirmation before ending the process.
 */
package com.nortevia.xecurecertshare.sample;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.nortevia.XSXKXCS_Sample.R;
import com.nortevia.xecurecertshare.util.XCSError;

public class XCSMain extends Activity
{
	EditText edit_xcsurl;
	private XCSError mError = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.xcs_main);

		edit_xcsurl = (EditText)findViewById(R.id.edit_xcsurl);
		// Default server URL, which the user can edit before pressing either button.
		edit_xcsurl.setText("http://203.0.113.10:8888/xcs");

		Button aImportCertificate = (Button)findViewById(R.id.ImportCertificate);
		Button aExportCertificate = (Button)findViewById(R.id.ExportCertificate);

		aImportCertificate.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				importCertificate();
			}
		});

		aExportCertificate.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				exportCertificate();
			}
		});
	}
	
	@Override
	public void onBackPressed()
	{
		new AlertDialog.Builder(this).setTitle("종료하시겠습니까?").setPositiveButton("YES", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Killing the process ends the whole app, not just this activity.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}).setNegativeButton("NO", null).show();
	}

	private void importCertificate()
	{
		Intent aIntent = new Intent(XCSMain.this, XCSTestImportCertificate.class);

		// The field is read when the button is pressed, so any edit made before then is what the
		// next screen receives.
		aIntent.putExtra("edit_xcsurl", edit_xcsurl.getText().toString());

		// onActivityResult matches 11000 to choose the import branch.
		startActivityForResult(aIntent, 11000);
	}

	private void exportCertificate()
	{
		Intent aIntent = new Intent(XCSMain.this, XCSExportSelectCertificate.class);

		aIntent.putExtra("edit_xcsurl", edit_xcsurl.getText().toString());

		startActivityForResult(aIntent, 10000);
	}

	@Override
	protected void onActivityResult(int pRequestCode, int pResultCode, Intent pIntent)
	{
		// A new XCSError is built on every result, success included, and its last code and message
		// are read before the request code is checked.
		mError = new XCSError();

		int aErrorCode = mError.getLastErrorCode();
		String aErrorMessage = mError.getLastErrorMessage();

		// Result codes differ between branches: 12000 means import failure but 11000 means export
		// failure, and 100000 marks a failed authentication code fetch in both. Any other result
		// code, such as RESULT_CANCELED, is not logged.
		switch(pRequestCode)
		{
			// import request
			case 11000:
			{
				if(pResultCode == Activity.RESULT_OK)
				{
					Log.d("XecureCertShare", "[Import Certificate Success]");
				}
				else if(pResultCode == 12000)
				{
					Log.e("XecureCertShare", "[Import Certificate Fail]");
					Log.e("XecureCertShare", "[ErrorCode : " + aErrorCode + ", ErrorMessage : " + aErrorMessage + "]");
				}
				else if(pResultCode == 100000)
				{
					Log.e("XecureCertShare", "[Get EnticateCode Fail]");
					Log.e("XecureCertShare", "[ErrorCode : " + aErrorCode + ", ErrorMessage : " + aErrorMessage + "]");
				}
			}
			break;

			// export request
			case 10000:
			{
				if(pResultCode == Activity.RESULT_OK)
				{
					Log.d("XecureCertShare", "[Export Certificate Success]");
				}
				else if(pResultCode == 11000)
				{
					Log.e("XecureCertShare", "[Export Certificate Fail]");
					Log.e("XecureCertShare", "[ErrorCode : " + aErrorCode + ", ErrorMessage : " + aErrorMessage + "]");
				}
				else if(pResultCode == 100000)
				{
					Log.e("XecureCertShare", "[Get EnticateCode Fail]");
					Log.e("XecureCertShare", "[ErrorCode : " + aErrorCode + ", ErrorMessage : " + aErrorMessage + "]");
				}
			}
			break;
		}
	}
}
