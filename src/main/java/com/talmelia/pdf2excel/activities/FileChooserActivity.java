/*
 * Lets the user pick one or more documents from external storage and turns each choice into a
 * conversion job. onCreate starts LoadFilesTask, which scans storage in the background, groups the
 * results into directory headers followed by their files, stores the list in AppDataStore and
 * keeps a copy in allFiles. Back on the main thread it sets up search and calls refreshFileList.
 * refreshFileList builds a FileAdapter over the files field and attaches tap and multi-select
 * handlers that fill the shared jobs list, set RESULT_OK and finish. Typing in the search bar runs
 * SearchFilesTask, which filters allFiles into files and rebuilds the list.
 */
package com.talmelia.pdf2excel.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talmelia.pdf2excel.R;
import com.talmelia.pdf2excel.models.AppDataStore;
import com.talmelia.pdf2excel.models.AppPreferences;
import com.talmelia.pdf2excel.models.ConversionJob;
import com.talmelia.pdf2excel.models.FileItem;
import com.talmelia.pdf2excel.models.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The selection reaches the caller only through the jobs list held by AppDataStore; the activity
 * result carries no data.
 */
public class FileChooserActivity extends AppCompatActivity {

	private FirebaseCrashlytics crashlytics;

	/**
	 * List the adapter actually reads. It is swapped for search matches or for allFiles, so
	 * FileAdapter uses whichever list is current rather than the one it was built with.
	 */
	private ArrayList<FileItem> files;
	/**
	 * Full grouped list, headers included, copied once by LoadFilesTask; search filters it and
	 * closing search restores it.
	 */
	private ArrayList<FileItem> allFiles = new ArrayList<FileItem>();

	private ListView listView;
	private FileAdapter adapter;

	private LinearLayout progressBar;
	private LinearLayout searchBar;
	private ImageView searchIcon;
	private ImageView closeSearchIcon;
	private TextView titleText;
	private EditText searchEditText;
	private TextView emptyText;

	/**
	 * Written on the main thread by the TextWatcher and read by SearchFilesTask in the background.
	 */
	private String searchQuery;
	/**
	 * Guards hideKeyboard so the keyboard is dismissed only after the search bar was opened, and
	 * is reset whenever it is dismissed.
	 */
	private boolean searchActive;

	/**
	 * Shared list owned by AppDataStore; each selection clears it and adds new RUNNING jobs, which
	 * is how the picked files reach the caller.
	 */
	private ArrayList<ConversionJob> jobs;

	/**
	 * Only read for isAllConversionsPurchase, which decides whether the scan looks for all
	 * document types or only PDFs.
	 */
	private AppPreferences permissions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		crashlytics = FirebaseCrashlytics.getInstance();
		crashlytics.log("FileChooserActivity onCreate()");

		setContentView(R.layout.activity_list_file_chooser);

		this.permissions = new AppPreferences(this);

		progressBar = findViewById(R.id.filechooser_progress_bar);
		// Stays visible until LoadFilesTask finishes.
		progressBar.setVisibility(View.VISIBLE);

		searchBar = findViewById(R.id.search_bar);
		searchIcon = findViewById(R.id.search_icon);
		closeSearchIcon = findViewById(R.id.search_bar_close_icon);
		titleText = findViewById(R.id.toolbar_title);
		searchEditText = findViewById(R.id.search_bar_edittext);
		emptyText = findViewById(R.id.no_pdf_files_found);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if(getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}

		listView = findViewById(R.id.filechooser_activity_list_view);
		// jobs is assigned below before any click can use it, because onPostExecute, which
		// installs the click handlers, runs on the main thread only after onCreate returns.
		new LoadFilesTask().execute();

		jobs = AppDataStore.getInstance(this).getJobs();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returns true without inflating a menu, so the toolbar shows no option items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId()) {
			case android.R.id.home:
				// The up arrow behaves like Back; the call still falls through to super below.
				onBackPressed();
				break;

			default:
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter("com.talmelia.pdf2excel.ACTION_SHOW_NOTIFICATION");
		// Registered only while started, and only broadcasts from senders holding the named
		// permission are delivered; onStop must undo it or the receiver leaks.
		registerReceiver(resultReceiver, filter, "com.talmelia.pdf2excel.PRIVATE", null);
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterReceiver(resultReceiver);
	}

	/**
	 * Does nothing but set RESULT_CANCELED as the result code, which an ordered broadcast hands
	 * back to its sender while this screen is started.
	 */
	private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setResultCode(Activity.RESULT_CANCELED);
		}
	};

	/**
	 * Rebuilds the adapter from files and re-attaches the listeners. It is called after loading
	 * and after every search, so each call replaces the previous adapter. An empty list hides the
	 * ListView and shows the empty message instead.
	 */
	private void refreshFileList() {

		adapter = new FileAdapter(files);
		if(files.size() >= 1) {
			listView.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.GONE);
			listView.setAdapter(adapter);

			listView.setDivider(null);
			listView.setDividerHeight(0);

			// Without the purchase only single taps work; with it a long press starts a modal
			// selection with convert and deselect actions.
			if(FileUtils.hasPurchased(this)) {
				//allow multiselect for convert all menu
				listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
				listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
					@Override
					public boolean onCreateActionMode(ActionMode mode, Menu menu) {
						MenuInflater inflater = mode.getMenuInflater();
						inflater.inflate(R.menu.menu_action_mode, menu);
						getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
						return true;
					}

					@Override
					public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
						// Returning false tells the framework the menu was not changed.
						return false;
					}

					@Override
					public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
						switch(item.getItemId()) {
							case R.id.action_mode_convert_deselect_all:
								// Unchecks every checked row, header rows included.
								for(int i = 0; i < adapter.getCount(); i++) {
									if(listView.isItemChecked(i)) {
										listView.setItemChecked(i, false);
									}
								}
								return true;
							case R.id.action_mode_convert:

								ArrayList<FileItem> all_files = new ArrayList<FileItem>();
								for(int i = 0; i < adapter.getCount(); i++) {
									// Header rows are skipped, so a checked directory contributes
									// only through the file rows it checked.
									if(listView.isItemChecked(i) && !adapter.getItem(i).isHeader()) {
										FileItem copy = new FileItem();
										FileUtils.copyDocument(adapter.getItem(i), copy);
										all_files.add(copy);
									}
								}

								// More than 100 files keeps the selection open and shows a toast;
								// jobs is not touched.
								if(all_files.size() > 100) {
									Toast.makeText(FileChooserActivity.this, getString(R.string.one_hundred_files_max), Toast.LENGTH_LONG).show();
									return true;
								}

								//test if they're all of the same file format.
								String lastFormat = null;
								// Compares each extension with the first one. For a.pdf, b.pdf,
								// c.docx the loop stops at j = 2 and shows a toast. If the first
								// extension is null, the check is skipped entirely.
								if(all_files.size() > 0 && all_files.get(0).getExtension() != null) {
									lastFormat = all_files.get(0).getExtension();

									for(int j = 1; j < all_files.size(); j++) {
										String ext = all_files.get(j).getExtension();
										if(!lastFormat.equals(ext)) {
											Toast.makeText(FileChooserActivity.this, getString(R.string.only_one_type), Toast.LENGTH_LONG).show();
											return true;
										}
									}
								}

								// jobs is cleared only after both checks pass, so a rejected
								// selection leaves the previous jobs in place.
								jobs.clear();
								for(int i = 0; i < all_files.size(); i++) {

									String parentPath = all_files.get(i).getDirectory();

									ConversionJob job = new ConversionJob();
									job.setFileName(all_files.get(i).getName());
									job.setType(1);
									job.setStatus("RUNNING");
									job.setId(FileUtils.generateCompositeId());
									job.setFilePath(parentPath + File.separator + all_files.get(i).getName());
									// The extension is the text after the last dot: for
									// report.pdf, lastIndexOf gives 6 and substring(7, 10) yields
									// pdf.
									job.setExtension(all_files.get(i).getName().substring(all_files.get(i).getName().lastIndexOf(".")+1, all_files.get(i).getName().length()));
									// The size is read from disk now, using the joined directory
									// and name, and is stored as formatted text.
									job.setFileSize(FileUtils.formatFileSize(new File(job.getFilePath()).length()));
									jobs.add(job);
								}

								if(searchActive) { FileChooserActivity.hideKeyboard(FileChooserActivity.this); searchActive = false; }

								setResult(RESULT_OK);
								finish();
								return true;
							default:
								break;
						}
						return false;
					}

					@Override
					public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
						// Checking a header checks every following row up to the next header, that
						// is, all files of that directory. Unchecking a header leaves its files as
						// they are.
						if(adapter.getItem(position).isHeader()) {
							for(int i = position + 1; i < adapter.getCount(); i++) {
								if(adapter.getItem(i).isHeader()) break;
								listView.setItemChecked(i, true);
							}
						}
					}

					@Override
					public void onDestroyActionMode(ActionMode mode) {}
				});
			}

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

					// Header rows are not selectable.
					if(files.get(position).isHeader()) return;

					String parentPath = files.get(position).getDirectory();
					String fileName = files.get(position).getName().substring(0, files.get(position).getName().lastIndexOf('.'));

					// The result is set before the job is built; the caller reads the job from the
					// shared jobs list.
					setResult(RESULT_OK);

					ConversionJob job = new ConversionJob();
					job.setFileName(files.get(position).getName());
					job.setType(1);
					job.setStatus("RUNNING");
					job.setId(FileUtils.generateCompositeId());
					job.setFilePath(parentPath + File.separator + files.get(position).getName());
					job.setFileSize(FileUtils.formatFileSize(new File(job.getFilePath()).length()));
					job.setExtension(files.get(position).getName().substring(files.get(position).getName().lastIndexOf(".")+1, files.get(position).getName().length()));

					// A single tap replaces any earlier jobs with exactly one.
					jobs.clear();
					jobs.add(job);

					if(searchActive) { FileChooserActivity.hideKeyboard(FileChooserActivity.this); searchActive = false; }

					finish();
				}
			});
		}
		else {
			listView.setVisibility(View.GONE);
			emptyText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Is the storage mounted?
	 *
	 * @return If the storage is mounted.
	 */
	public boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		// Read-only media counts as mounted, since the scan only reads files.
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	public void touchSearchField() {
		long when = SystemClock.uptimeMillis();
		// Builds an ACTION_UP at (0, 0) spanning 100 ms and dispatches it to the search field, so
		// the field reacts as if it were tapped.
		MotionEvent motionEvent = MotionEvent.obtain(when, when + 100, MotionEvent.ACTION_UP, 0, 0, 0);
		searchEditText.dispatchTouchEvent(motionEvent);
	}

	public static void hideKeyboard(Activity activity) {
		// Uses the window token of the currently focused view, so it acts on whichever view holds
		// focus.
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	}

	/**
	 * Filters allFiles by a case-insensitive substring match on names, so the query PDF matches
	 * report.pdf; an empty query matches every item.
	 */
	private class SearchFilesTask extends AsyncTask<Void, Void, Void> {
		ArrayList<FileItem> matches;

		public SearchFilesTask() {
			this.matches = new ArrayList<FileItem>();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Runs off the main thread and reads allFiles and searchQuery directly. Searches
			// started in quick succession each run, and each replaces files when it finishes, so
			// the last to finish wins.
			for(int i = 0; i < allFiles.size(); i++) {
				if(allFiles.get(i).getName().toLowerCase().contains(searchQuery.toLowerCase())) {
					FileItem item = new FileItem();
					FileUtils.copyDocument(allFiles.get(i), item);
					matches.add(item);
				}
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			FileChooserActivity.this.progressBar.setVisibility(View.VISIBLE);
			FileChooserActivity.this.listView.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(Void result) {
			FileChooserActivity.this.progressBar.setVisibility(View.INVISIBLE);
			// The matches replace files; notifyDataSetChanged on the old adapter picks them up
			// because the adapter reads the files field.
			FileChooserActivity.this.files = matches;

			if(FileChooserActivity.this.files == null || FileChooserActivity.this.files.size() <=0) {
				FileChooserActivity.this.emptyText.setVisibility(View.VISIBLE);
			}
			else {
				adapter.notifyDataSetChanged();
				FileChooserActivity.this.listView.setVisibility(View.VISIBLE);
				FileChooserActivity.this.emptyText.setVisibility(View.GONE);
			}
			// The list is rebuilt once the matches are in, and hidden when there are none.
			refreshFileList();
		}
	}

	/**
	 * Scans external storage, builds the grouped list and publishes it through AppDataStore;
	 * onPostExecute then shows it and installs the search controls.
	 */
	private class LoadFilesTask extends AsyncTask<Void, Void, Void> {

		private boolean storageReady;

		@Override
		protected Void doInBackground(Void... params) {

			ArrayList<FileItem> fileList = new ArrayList<FileItem>();

			storageReady = isStorageMounted();
			if(storageReady) {

				// The purchase flag widens the scan from PDFs to every supported document type;
				// either way the flat result is stored first.
				if(FileChooserActivity.this.permissions.isAllConversionsPurchase()) {
					AppDataStore dataStore = AppDataStore.getInstance(FileChooserActivity.this);
					FileUtils.findDocuments(Environment.getExternalStorageDirectory(), fileList);
					dataStore.setFiles(fileList);
				}
				else {
					AppDataStore dataStore = AppDataStore.getInstance(FileChooserActivity.this);
					FileUtils.findPdfDocuments(Environment.getExternalStorageDirectory(), fileList);
					dataStore.setFiles(fileList);
				}

				// build the document path hierarchy
				ArrayList<FileItem> tree = FileUtils.buildGroupedList(fileList);
				// The grouped list replaces, in the data store, the flat list stored just above.
				AppDataStore.getInstance(FileChooserActivity.this).setFiles(tree);

				// allFiles keeps its own copy, so search can filter it and closing search can
				// restore it.
				FileUtils.copyDocumentList(AppDataStore.getInstance(FileChooserActivity.this).getFiles(), allFiles);
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			FileChooserActivity.this.progressBar.setVisibility(View.VISIBLE);
			FileChooserActivity.this.listView.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(Void result) {
			FileChooserActivity.this.progressBar.setVisibility(View.GONE);

			files = AppDataStore.getInstance(FileChooserActivity.this).getFiles();
			// A null or empty list shows only the empty message; search is not offered and
			// refreshFileList is not called.
			if(files == null || files.size() <= 0) {
				FileChooserActivity.this.emptyText.setVisibility(View.VISIBLE);
			}
			else {

				searchIcon.setVisibility(View.VISIBLE);

				searchIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						searchBar.setVisibility(View.VISIBLE);
						searchEditText.setVisibility(View.VISIBLE);
						searchEditText.requestFocus();
						// A new TextWatcher is added on each tap of the search icon. Each change
						// of text starts a search, which rebuilds the adapter when it finishes.
						searchEditText.addTextChangedListener(new TextWatcher() {
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
								searchQuery = s.toString();
								new SearchFilesTask().execute();
							}

							@Override
							public void afterTextChanged(Editable s) {}
						});

						// Raises the keyboard on the field through a synthetic tap, then swaps the
						// title and search icon for the close icon.
						touchSearchField();

						searchActive = true;

						closeSearchIcon.setVisibility(View.VISIBLE);

						titleText.setVisibility(View.GONE);
						searchIcon.setVisibility(View.GONE);

						closeSearchIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(searchActive) { FileChooserActivity.hideKeyboard(FileChooserActivity.this); searchActive = false; }

								titleText.setVisibility(View.VISIBLE);
								searchIcon.setVisibility(View.VISIBLE);

								// Restores the full list. setText("") also fires the text
								// watchers, which start a search with an empty query that matches
								// everything.
								files = allFiles;
								searchEditText.setText("");
								searchEditText.setVisibility(View.GONE);
								closeSearchIcon.setVisibility(View.GONE);
								searchBar.setVisibility(View.GONE);
								adapter.notifyDataSetChanged();
							}
						});
					}
				});

				refreshFileList();
			}
		}
	}

	/**
	 * Shows header rows with the directory layout and file rows with the item layout, reading from
	 * the files field.
	 */
	private class FileAdapter extends ArrayAdapter<FileItem> {

		public FileAdapter(ArrayList<FileItem> files) {
			super(FileChooserActivity.this, 0, files);
		}

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public FileItem getItem(int position) {
			return files.get(position);
		}

		@Override
		public int getItemViewType(int position) {
			// Headers are type 0 and files are type 1.
			if(files.get(position).isHeader()) {
				return 0;
			}
			return 1;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			// getViewTypeCount is not overridden, so a recycled view may have either layout. The
			// checks below tell them apart by whether directory_path exists, and inflate a new
			// view when the layout does not match the row.
			if(view == null) {
				if(getItemViewType(position) == 0) {
					view = getLayoutInflater().inflate(R.layout.filechooser_directory_item, null);
				}
				else {
					view = getLayoutInflater().inflate(R.layout.filechooser_item, null);
				}
			}

			ImageView fileImageView;
			TextView filenameTextView, filesizeTextView, directoryTextView;

			directoryTextView = view.findViewById(R.id.directory_path);
			if(directoryTextView != null) {
				if(files.get(position).isHeader()) {
					directoryTextView.setText(files.get(position).getDirectory());
				}
				else {
					// A recycled header view is not reused for a file row; a fresh item view is
					// inflated.
					view = getLayoutInflater().inflate(R.layout.filechooser_item, null);

					filenameTextView = view.findViewById(R.id.filename_textview);
					filesizeTextView = view.findViewById(R.id.filesize_textview);

					// The name is shown without its extension, for example report for report.pdf;
					// the icon comes from the extension after the last dot.
					filenameTextView.setText(files.get(position).getName().substring(0, files.get(position).getName().lastIndexOf('.')));
					filesizeTextView.setText(files.get(position).getSize());

					fileImageView = view.findViewById(R.id.file_icon);
					fileImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), FileUtils.getExtensionIconRes(files.get(position).getName().substring(files.get(position).getName().lastIndexOf(".")+1, files.get(position).getName().length()))));

				}
			}
			else if(!files.get(position).isHeader()) {
				filenameTextView = view.findViewById(R.id.filename_textview);
				filesizeTextView = view.findViewById(R.id.filesize_textview);

				filenameTextView.setText(files.get(position).getName().substring(0, files.get(position).getName().lastIndexOf('.')));
				filesizeTextView.setText(files.get(position).getSize());

				fileImageView = view.findViewById(R.id.file_icon);
				fileImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), FileUtils.getExtensionIconRes(files.get(position).getName().substring(files.get(position).getName().lastIndexOf(".")+1, files.get(position).getName().length()))));

			}
			else {
				// A recycled file view cannot show a header, so the directory layout is inflated
				// fresh.
				view = getLayoutInflater().inflate(R.layout.filechooser_directory_item, null);

				directoryTextView = view.findViewById(R.id.directory_path);
				directoryTextView.setText(files.get(position).getDirectory());

			}

			return view;
		}
	}
}
