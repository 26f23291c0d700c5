/*
 * Collects feedback text and hands it to a mail app through an ACTION_SENDTO mailto intent, then
 * closes. The subject joins the app label, VersionManager's version name and HhcApp's serial
 * number, separated by spaces.
 */
package com.quamevan.hhc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Feedback form: the text is handed to a mail app, addressed to the company's e-mail.
 */
public class ReportActivity extends MyBaseActivity {

    private EditText mEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setUpFinishes();
        setTitle(R.string.screens_report_title);

        setContentView(R.layout.report_activity);

        mEditText = (EditText) findViewById(R.id.report_text);
        Button send = (Button) findViewById(R.id.report_send);
        send.setOnClickListener(mOnSend);
    }

    private View.OnClickListener mOnSend = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String text = mEditText.getText().toString().trim();
            // Because the text is trimmed first, input that is only whitespace shows a toast and
            // keeps the form open.
            if (text.length() == 0) {
                Toast.makeText(ReportActivity.this, R.string.screens_report_empty, Toast.LENGTH_SHORT).show();
                return;
            }

            // Subject: app name, version and this app's serial number
            String subject = getApplicationInfo().loadLabel(getPackageManager())
                    + " " + VersionManager.getVersionName()
                    + " " + HhcApp.getSerialNo();

            // A mailto uri with ACTION_SENDTO offers only apps that handle mailto. The screen
            // finishes right after starting it, so the typed text is not kept here.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + HhcApp.getCompanyEmail()));
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            finish();
        }
    };

}
