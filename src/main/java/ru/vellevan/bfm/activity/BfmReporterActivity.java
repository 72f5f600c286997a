/*
 * Activity that declares fields for a message body, a title and a recipient.
 */
package ru.vellevan.bfm.activity;

import android.app.Activity;

public class BfmReporterActivity extends Activity{
    private StringBuilder body;
    private static final String TAG = "[BFM] BfmReporterActivity";
    private String title;
    private String recipient;
}
