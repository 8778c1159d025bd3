/*
 * Modal chooser that picks an existing .json file on external storage or, with createNew, names a
 * new one in a chosen folder. All state is static: show and the adapter share the current folder,
 * the file-name field and the adapter. Only one dialog should be open at a time, and the next
 * dialog starts in the last folder visited. Tapping an entry either navigates or fills in the name
 * field, and OK passes the folder plus the typed name to the listener.
 */
package rs.core;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

public class FileBrowseDialog {

	public interface OnFileSelectedListener {
		void onFileSelected(File file, boolean newFile);
	}

	/**
	 * Current folder. It starts at external storage, changes on every update, and is combined with
	 * the file name when OK is pressed.
	 */
	private static File _folder = Environment.getExternalStorageDirectory();

	private static final String ROOT = "/";

	private static TextView file;

	private static FileAdapter ADAPTER;

	/**
	 * Lists the current folder and handles taps on its own entries.
	 */
	private static class FileAdapter extends ArrayAdapter<File> implements AdapterView.OnItemClickListener {

		public FileAdapter(Context ctx_) {
			super(ctx_, android.R.layout.simple_list_item_1);
			update(_folder);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final File f = getItem(position);
			// ".." is a placeholder entry recognised by its name; tapping it moves to the parent
			// of the current folder.
			if (f.getName().equals("..")) {
				update(_folder.getParentFile());
			} else {
				if (f.isDirectory()) {
					update(f);
				} else file.setText(f.getName());
			}
		}

		/**
		 * Rebuilds the list in this order: a ".." entry unless the folder is the root "/", then
		 * writable subfolders, then files ending in .json. When listFiles returns null, only ".."
		 * is shown.
		 */
		public void update(File folder) {
			_folder = folder;

			clear();

			if (!ROOT.equals(folder.getPath()))
				add(new File(".."));

			if (folder.listFiles() != null) {
				for (File f : folder.listFiles())
					if (f.isDirectory() && f.canWrite())
						add(f);
				for (File f : folder.listFiles())
					if (!f.isDirectory() && f.getName().endsWith(".json"))
						add(f);
			}

			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// ArrayAdapter would show File.toString, the full path, so the text is replaced with
			// just the name.
			final View view = super.getView(position, convertView, parent);
			((TextView) view).setText(getItem(position).getName());
			return view;
		}

	}

	@SuppressLint("InflateParams")
	public static void show(final Context ctx_, final OnFileSelectedListener listener, final boolean createNew) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx_);
		final View view = LayoutInflater.from(ctx_).inflate(rs.corelibrary.R.layout.file_browser, null);

		file = (TextView) view.findViewById(rs.corelibrary.R.id.ed_filename);
		// The name field is editable only when creating a file; otherwise it is filled by tapping
		// a file in the list.
		file.setEnabled(createNew);
		if (createNew) file.setText("settings.json");

		builder.setView(view);
		// The real listener for the positive button is attached in onShow, once the button exists;
		// that is also where it gets enabled and disabled.
		builder.setPositiveButton(android.R.string.ok, null);

		final ListView list = (ListView) view.findViewById(rs.corelibrary.R.id.lv_folders);
		ADAPTER = new FileAdapter(ctx_);
		list.setAdapter(ADAPTER);
		list.setOnItemClickListener(ADAPTER);

		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {			
			@Override
			public void onShow(DialogInterface arg0) {
				final View ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				ok.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// The file is the current folder plus the typed name, whether or not that
						// name was picked from the list.
						listener.onFileSelected(new File(_folder, file.getText().toString()), createNew);
					}
				});

				// OK is disabled whenever the name field becomes empty, and enabled again once it
				// has text.
				file.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) { }
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
					
					@Override
					public void afterTextChanged(Editable s) { ok.setEnabled(!s.toString().isEmpty()); }
				});
			}
		});
		
		dialog.show();		
	}
}
