/*
 * One list view serves two modes, told apart by mShownFile: the sorted names of the log files
 * whose name starts with mLogType, or the lines of one chosen file. showFileList and showFile each
 * set a new ArrayAdapter and title. Item clicks only act in file-list mode. Back or Up first leave
 * file mode and only then leave the screen.
 */
package com.quamevan.hhc;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the log files of one type (extra "logType", e.g. "op") under the user dir's log folder;
 * a tapped file shows its lines, newest first. Back returns to the file list.
 */
public class LogListActivity extends MyBaseActivity {

    private static final String TAG = "LogListActivity";

    private String mLogType;
    private ListView mListView;
    private ArrayList<String> mFileNames = new ArrayList<String>();
    // File being shown, null while the file list is shown
    private String mShownFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.log_list_activity);

        mLogType = getIntent().getStringExtra("logType");
        // Without the extra, the operation log is listed.
        if (mLogType == null) {
            mLogType = "op";
        }

        mListView = (ListView) findViewById(R.id.log_list);
        mListView.setEmptyView(findViewById(R.id.log_empty));
        mListView.setOnItemClickListener(mOnItemClickListener);

        showFileList();
    }

    private File getLogDir() {
        return new File(HhcApp.getUserDir() + "/log");
    }

    private void showFileList() {
        mShownFile = null;
        setTitle(R.string.screens_log_title);

        mFileNames.clear();
        // listFiles gives null when the log folder is missing or unreadable. The list then stays
        // empty and the empty view shows.
        File[] files = getLogDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().startsWith(mLogType)) {
                    mFileNames.add(file.getName());
                }
            }
        }
        // Plain string order, because listFiles returns names in no fixed order.
        Collections.sort(mFileNames);

        mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mFileNames));
    }

    private void showFile(String name) {
        mShownFile = name;
        setTitle(name);

        ArrayList<String> lines = new ArrayList<String>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(new File(getLogDir(), name)));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        // Newest line first
        Collections.reverse(lines);

        mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In file mode, position indexes the shown lines and not mFileNames, so those clicks
            // are ignored.
            if (mShownFile == null) {
                showFile(mFileNames.get(position));
            }
        }
    };

    @Override
    public void onBackPressed() {
        if (mShownFile != null) {
            showFileList();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes through onBackPressed, so from a shown file it returns to the list instead of
        // closing; this screen does not call setUpFinishes.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
