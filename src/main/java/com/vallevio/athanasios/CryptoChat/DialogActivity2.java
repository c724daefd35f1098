/*
 * Shows a list of database files by name only and returns the full path of the one tapped. The
 * paths arrive under "databases" in the launching intent, and a parallel list holds their last
 * path segments for display. A tap sends the path at the same position back under "database" with
 * RESULT_OK, then finishes.
 */
package com.vallevio.athanasios.CryptoChat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

// DialogActivity
public class DialogActivity2 extends FragmentActivity {

	private ListView listView;
	private ArrayList<String> databaseNames;
	private ArrayList<String> databasePaths;

	@Override
	protected void onCreate(Bundle bundle) {

        // Get the full path names
		this.databasePaths = new ArrayList<String>();
		this.databasePaths.addAll(this.getIntent().getStringArrayListExtra("databases"));

        // Strip out file names(user-friendly only)
        this.databaseNames = new ArrayList<String>();
        for(String path : this.databasePaths) {

            // Keeps the text after the last slash, so "/data/x/chat.db" becomes "chat.db"; a path
            // with no slash gives index -1 and stays whole.
            int index = path.lastIndexOf('/');
            this.databaseNames.add(path.substring(index + 1));
        }

        // Continue with default
		super.onCreate(bundle);

        // Set layout
		this.setContentView(R.layout.activity_dialog3);

        // Get the list view
		this.listView = (ListView) findViewById(R.id.dialog3_listView);

        // Create adaptor
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, this.databaseNames);

        // Set handler
        this.listView.setAdapter(adapter);

        // Set the click handler
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Send result
                Intent output = new Intent();
                // Positions match between the two lists because the names were built from the
                // paths in the same order.
                output.putExtra("database", DialogActivity2.this.databasePaths.get(position));
                DialogActivity2.this.setResult(Activity.RESULT_OK, output);
                DialogActivity2.this.finish();
			}

		});
    }

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {

		return super.onCreateView(name, context, attrs);
    }

} // DialogActivity
