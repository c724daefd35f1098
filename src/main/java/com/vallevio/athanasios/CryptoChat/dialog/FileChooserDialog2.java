/*
 * Lets the user walk the storage tree from the given file's parent and, on OK, hands a move
 * request to FileOperations for that file into the directory being shown. onCreateDialog builds
 * the dialog, a FileBrowser backed by a CryptoEngine, and the list; tapping a directory row
 * changes currentDir, rebuilds the adapter and refreshes the path label. currentDir, file,
 * rootDir, encoding and password go into the saved state, so a recreated dialog can rebuild the
 * same listing.
 */
package com.vallevio.athanasios.CryptoChat.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.vallevio.athanasios.CryptoChat.CryptoEngine;
import com.vallevio.athanasios.CryptoChat.FileOperations;
import com.vallevio.athanasios.CryptoChat.R;
import com.vallevio.athanasios.CryptoChat.files.FileBrowser;

import java.io.File;
import java.util.List;

/* Picks a target directory in a simple file browser dialog and moves the file there */
public class FileChooserDialog2 extends DialogFragment {
	private LayoutInflater inflater;
	private Dialog dialog;
	private View dialogView;
	private ListView listView;

	/**
	 * Built from password and encoding in onCreateDialog and passed to the FileBrowser that
	 * produces the row entries.
	 */
	private CryptoEngine cryptoEngine;
	private FileOperations fileOps;

	private FileListAdapter adapter;
	private FileBrowser fileBrowser;

	private String password,encoding;
	/**
	 * Directory now listed, and also the destination folder used when OK is tapped.
	 */
	private File currentDir;
	/**
	 * File being moved; its name is kept unchanged in the destination path.
	 */
	private File file;
	/**
	 * Storage root from FileOperations, passed to FileBrowser.loadDirectory on every listing.
	 */
	private String rootDir;
	/**
	 * Text colours for file names, chosen per row by whether the entry is encrypted.
	 */
	private int plainColor;
	private int encryptedColor;

	private TextView dirText;
	private TextView okText;
	private TextView cancelText;


	/**
	 * Callers must call setFileOperations and setFile before the dialog is shown, because
	 * onCreateDialog reads rootDir, currentDir and file without null checks. A dialog rebuilt by
	 * the system reads them from its saved state, and its FileOperations from the target fragment.
	 */
	public static FileChooserDialog2 newInstance() {
		return new FileChooserDialog2();
	}


	/**
	 * A new adapter is built on every reload, and the click listener reads the adapter field, so a
	 * row position always refers to the list now on screen.
	 */
	private void reloadList(File dir) {
		fileBrowser.loadDirectory(dir, rootDir);
		adapter = new FileListAdapter(getActivity(), R.layout.file_browser_row2, fileBrowser.getItems());
		listView.setAdapter(adapter);
	}


	/**
	 * The window is sized to wrap its content, dimmed at 0.7 and given the border background only
	 * once the dialog is shown.
	 */
	public void styleWindow(Dialog d, int col) {
		d.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Window window = ((AlertDialog) dialog).getWindow();
				window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

				window.getDecorView().setAlpha(1.0f);

				window.setDimAmount(0.7f);
				window.setBackgroundDrawableResource(R.drawable.custom_border1);
			}
		});
	}


	public void setFileOperations(FileOperations fileOps) {
		this.fileOps=fileOps;
		// rootDir is read here at once, so the FileOperations passed in must not be null.
		rootDir=this.fileOps.getStorageRootPath();
	}


	public void setFile(File myfile) {
		file=myfile;
		// Browsing starts in the file's parent directory; a file with no parent component makes
		// the File constructor throw NullPointerException.
		currentDir= new File(myfile.getParent());
	}


	/**
	 * Shows the path from the last occurrence of the app name onward, e.g. "/a/<app name>/docs"
	 * becomes "<app name>/docs".
	 */
	private void updatePathText() {
		String sDir= currentDir.getAbsolutePath();

		int appNameIndex=sDir.lastIndexOf(getActivity().getString(R.string.app_name));
		String sDir2=sDir.substring(appNameIndex);

		dirText.setText(sDir2);
	}


	/**
	 * Both currentDir and file must be set by now, since their paths are read without checks.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("encoding", encoding);
		outState.putString("password", password);
		outState.putString("current", currentDir.getPath());
		outState.putString("file", file.getPath());
		outState.putString("root", rootDir);
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		inflater = getActivity().getLayoutInflater();
		dialogView = inflater.inflate(R.layout.dialog_file_fragment, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity(), R.style.AlertDialogCustom);
		builder.setView(dialogView);
		dialog = builder.create();

		FileErrorDialog.newInstance();

		// A fresh dialog takes fixed defaults for encoding and password, while a recreated one
		// restores every field saved in onSaveInstanceState.
		if (savedInstanceState == null) {
			encoding = "UTF-16";
			password = "";
		} else {
			encoding = savedInstanceState.getString("encoding");
			password = savedInstanceState.getString("password");

			String currentPath=savedInstanceState.getString("current");
			currentDir = new File(currentPath);
			file = new File(savedInstanceState.getString("file"));
			rootDir = savedInstanceState.getString("root");
			// On recreation, the target fragment must implement FileOperations or this cast throws
			// ClassCastException.
			fileOps = (FileOperations) getTargetFragment();
		}

		// A failure while building the engine or browser only dismisses the dialog.
		try {
			cryptoEngine = new CryptoEngine(password);
			cryptoEngine.setCharsetName(encoding);

			fileBrowser = new FileBrowser(cryptoEngine);
		} catch (Exception e) {
			dialog.dismiss();
		}

		listView = (ListView) dialogView.findViewById(R.id.filechooser_listView);
		// Only directory rows react to a tap; tapping a file row does nothing.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FileBrowser.FileEntry entry = adapter.getItem(position);
				if (entry.isDirectory()) {
					currentDir = new File(entry.getPath());
					reloadList(currentDir);
					updatePathText();
				}
			}
		});

		reloadList(currentDir);

		dirText=(TextView)dialogView.findViewById(R.id.dir_textView);
		okText=(TextView)dialogView.findViewById(R.id.textView);
		cancelText=(TextView)dialogView.findViewById(R.id.textView2);

		okText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Destination comes first, then source: for file /x/a/n.txt with currentDir /x/b,
				// this calls moveItem("/x/b/n.txt", "/x/a/n.txt").
				fileOps.moveItem(currentDir.getAbsolutePath()+"/"+file.getName(),file.getAbsolutePath());
				dialog.dismiss();
			}
		});

		cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		styleWindow(dialog, R.color.alert_dialog1);

		dialog.setCanceledOnTouchOutside(true);

		plainColor = Color.parseColor("#eeeeee");
		encryptedColor = Color.parseColor("#ffd700");

		// Called only after dirText has been looked up above.
		updatePathText();

		return dialog;
	}


	/**
	 * Keeps its own reference to the entry list, and getItem reads from it by position.
	 */
	private class FileListAdapter extends ArrayAdapter<FileBrowser.FileEntry> {
		private int layoutRes;
		private Context context;
		private List<FileBrowser.FileEntry> items;

		public FileListAdapter(Context context, int layoutResourceId, List<FileBrowser.FileEntry> objects) {
			super(context, layoutResourceId, objects);
			this.context = context;
			this.layoutRes = layoutResourceId;
			this.items = objects;
		}

		@Override
		public FileBrowser.FileEntry getItem(int position) {
			return items.get(position);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;

			// A recycled row view is reused, and a new one is inflated only when none is passed
			// in.
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(layoutRes, null);
			}

			FileBrowser.FileEntry fileEntry = items.get(position);
			if (fileEntry != null) {
				TextView fileName = (TextView) row.findViewById(R.id.fb_TextView01);
				TextView fileSize = (TextView) row.findViewById(R.id.fb_TextView02);
				TextView fileDate = (TextView) row.findViewById(R.id.fb_TextViewDate);

				ImageView icon = (ImageView) row.findViewById(R.id.fb_fd_Icon1);
				int iconRes=fileEntry.getIconRes();
				icon.setImageResource(iconRes);

				if (fileName != null)
					fileName.setText(fileEntry.getName());

				if (fileSize != null)
					fileSize.setText(fileEntry.getSizeText());

				if (fileDate != null)
					fileDate.setText(fileEntry.getDateText());

				// Encrypted entries get the gold colour and all others the light grey.
				if (fileEntry.isEncrypted()) {
					fileName.setTextColor(encryptedColor);
				} else {
					fileName.setTextColor(plainColor);
				}
			}

			return row;
		}
	}
}
