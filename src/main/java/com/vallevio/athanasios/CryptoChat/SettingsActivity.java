/*
 * Ties each control directly to one key of the "CryptoChat" preferences and writes it on every
 * change, so the screen has no save step and leaving it keeps what was last picked. Stored values
 * are read only once, in onCreate, to set the controls' starting states.
 */
package com.vallevio.athanasios.CryptoChat;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.vallevio.athanasios.CryptoChat.actionbar.SimpleActionBar;

/**
 * Edits the "CryptoChat" preferences: the text encoding (an index into MainActivity's encodings
 * and flags), whether the password is kept across starts, and the radios to switch on before
 * sending. Bluetooth is offered only where the device has it.
 */
public class SettingsActivity extends AppCompatActivity {

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SimpleActionBar actionBarHelper = new SimpleActionBar(this);
        actionBarHelper.setTitle("Settings");
        actionBarHelper.showActionBar();
        setContentView(R.layout.activity_settings);
        preferences = getSharedPreferences("CryptoChat", MODE_PRIVATE);

        Spinner encodingSpinner = findViewById(R.id.spinner_encoding);
        encodingSpinner.setAdapter(ArrayAdapter.createFromResource(this, R.array.languages, android.R.layout.simple_spinner_dropdown_item));
        // The stored spinner position is the encoding index; with nothing stored, 0 selects the
        // first entry of the languages array.
        encodingSpinner.setSelection(preferences.getInt("encoding_data", 0));
        encodingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Android may fire this once when the spinner first lays out its selection; that
                // call only writes back the index just read.
                preferences.edit().putInt("encoding_data", position).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        bindCheckBox(R.id.check_store_password, "store_password");
        bindCheckBox(R.id.check_wifi, "send_wifi");
        CheckBox bluetoothCheck = bindCheckBox(R.id.check_bluetooth, "send_bluetooth");
        // The Bluetooth box is bound before it is hidden, so a stored value stays as it was while
        // the box is out of sight.
        if (!getIntent().getBooleanExtra("supports_bluetooth", false))
            bluetoothCheck.setVisibility(View.GONE);

        // MainActivity rebuilds its engine from the stored encoding on this result
        setResult(Activity.RESULT_OK);
    }

    /**
     * Sets a box from its key, with false for a key not yet stored, and writes each toggle back;
     * the box is returned so a caller can hide it.
     */
    private CheckBox bindCheckBox(int id, final String key) {
        CheckBox checkBox = findViewById(id);
        checkBox.setChecked(preferences.getBoolean(key, false));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit writes at once, so the value is in the file before another activity reads
                // the preferences.
                preferences.edit().putBoolean(key, isChecked).commit();
            }
        });
        return checkBox;
    }
}
