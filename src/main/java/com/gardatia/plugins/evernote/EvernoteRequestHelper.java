/*
 * Fetches the signed-in account's notes for a widget and stores them as cached widget rows.
 * sendRequests checks the shared Evernote session, and then listNotebooks fills a notebook
 * guid-to-name map. That callback starts findNotesMetadata for the most recently updated notes.
 * Both calls are asynchronous, so sendRequests returns before anything is cached. The note
 * callback writes the rows with a count of today's pending reminders, while any failure or an
 * expired session writes a single error row under the same cache key.
 */
package com.gardatia.plugins.evernote;

import android.content.Context;
import android.content.SharedPreferences;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.OnClientCallback;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.type.NoteSortOrder;
import com.evernote.edam.type.Notebook;
import com.evernote.thrift.transport.TTransportException;
import com.gardatia.R;
import com.gardatia.local.utils.CachedDataMulti;
import com.gardatia.local.utils.Constants;
import com.gardatia.local.utils.SerializableIntent;
import com.gardatia.local.utils.WidgetDataMulti;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class EvernoteRequestHelper {

	private EvernoteSession mEvernoteSession;
	/**
	 * Filled by the notebook callback before the note query starts, so each note row can look up
	 * its notebook name.
	 */
	private HashMap<String, String> mNoteBooksMap = new HashMap<String, String>();
	
	SharedPreferences config;
	Context mContext;
	int appWidgetId;
	
	/**
	 * Number of cache slots; returnGlobalError writes one error entry per slot, with keys running
	 * from evernote0 up to evernote(REQUEST_TOTAL - 1).
	 */
	public final static int REQUEST_TOTAL = 1; 

	public EvernoteRequestHelper(Context context, int appWidgetId) {
		this.appWidgetId = appWidgetId;
		this.mContext = context;
		config = context.getSharedPreferences(ConfigActivityEvernote.PREFS_NAME, 0);
		// Uses the same key, secret and service as the config screen, so both see the same login
		// state.
		mEvernoteSession = EvernoteSession.getInstance(mContext, ConfigActivityEvernote.CONSUMER_KEY, ConfigActivityEvernote.CONSUMER_SECRET,
				ConfigActivityEvernote.EVERNOTE_SERVICE);
	}
	
	public void sendRequests() {
		config = mContext.getSharedPreferences(ConfigActivityEvernote.PREFS_NAME, 0);
		// When logged out, checkSession has already written the session-expired error.
		if (checkSession()) {
			try {
				readNoteBooks();
			} catch (TTransportException e) {
				e.printStackTrace();
				returnGlobalError(mContext.getString(R.string.error_connection_not_avaible));
			}
		}
	}
	
	private void readNoteBooks() throws TTransportException {
		mEvernoteSession.getClientFactory().createNoteStoreClient().listNotebooks(
				new OnClientCallback<List<Notebook>>() {

					public void onSuccess(List<Notebook> data) {
						mNoteBooksMap.clear();
						for (Notebook notebook: data) {
							mNoteBooksMap.put(notebook.getGuid(), notebook.getName());
						}
						try {
							// Notebook names are appended to titles only when there are two or
							// more notebooks.
							readAllNotes(mNoteBooksMap.size() <= 1 ? false : true);
						} catch (TTransportException e) {
							e.printStackTrace();
							returnGlobalError(mContext.getString(R.string.error_connection_not_avaible));
						}
					}

					public void onException(Exception exception) {
						exception.printStackTrace();
						returnGlobalError(mContext.getString(R.string.error_connection_not_avaible));
					}
				});
	}
	
	private void readAllNotes(final boolean addNoteBook) throws TTransportException {
		int offset = 0;
		// Only the first page is read: offset 0 and at most Constants.MAX_ROWS notes, newest
		// update first.
		int pageSize = Constants.MAX_ROWS;
		
		NoteFilter filter = new NoteFilter();
		filter.setOrder(NoteSortOrder.UPDATED.getValue());
		
		// Requests only the fields used below: the title, the update time, the attributes for
		// reminders and the notebook guid.
		NotesMetadataResultSpec spec = new NotesMetadataResultSpec();
		spec.setIncludeTitle(true);
		spec.setIncludeUpdated(true);
		spec.setIncludeAttributes(true);
		spec.setIncludeNotebookGuid(true);

		mEvernoteSession.getClientFactory().createNoteStoreClient().findNotesMetadata(filter,
				offset, pageSize, spec,
				new OnClientCallback<NotesMetadataList>() {
					// Counts today's pending reminders. Each readAllNotes call creates a new
					// callback, so the count starts at 0 per request, and getNoteIcon fills it
					// during the loop.
					private int mNumberNotify = 0;
					
					public void onSuccess(NotesMetadataList data) {
						ArrayList<WidgetDataMulti> dataList = new ArrayList<WidgetDataMulti>();
						for (NoteMetadata note: data.getNotes()) {
							WidgetDataMulti widgetData = new WidgetDataMulti();
							widgetData.res_str = note.getTitle();
							if (addNoteBook) {
								// With notebooks Work and Home, a note titled Plan in Work shows
								// as Plan - Work.
								widgetData.res_str += " - " + mNoteBooksMap.get(note.getNotebookGuid());
							}
							widgetData.data = note.getUpdated();
							widgetData.iconResourceName = getNoteIcon(note);
							widgetData.onClickIntent = addIntent(note);
							dataList.add(widgetData);
						}
						// Goes to slot 0, which is cache key evernote0.
						saveTmpResult(0, dataList, mNumberNotify);
					}

					private SerializableIntent addIntent(NoteMetadata note) {
						SerializableIntent intent = new SerializableIntent("com.evernote.action.VIEW_NOTE");
						intent.putExtra("NOTE_GUID", note.getGuid());
						return intent;
					}
					
					private String getNoteIcon(NoteMetadata note) {
						String ret = null;
						final long reminderTime = note.getAttributes().getReminderTime();
						final long reminderDoneTime = note.getAttributes().getReminderDoneTime();

						// A reminder counts only when it is set, not marked done, dated today and
						// still ahead. At 15:00, a reminder for 18:00 today gets the active icon
						// and raises the count, while one for 09:00 today or one for tomorrow gets
						// neither.
						if (reminderTime > 0 && reminderDoneTime <= 0)	{
							Calendar timeNow = Calendar.getInstance();
							Calendar timeReminder = Calendar.getInstance();
							timeReminder.setTimeInMillis(reminderTime);
							if (timeNow.get(Calendar.DAY_OF_YEAR) == timeReminder.get(Calendar.DAY_OF_YEAR) && 
									timeNow.get(Calendar.YEAR) == timeReminder.get(Calendar.YEAR)) {
								if (reminderTime > System.currentTimeMillis()) {
									mNumberNotify += 1;
									ret = "mark_listdata_active";
								}
							}
						}
							
						// Null means the row gets no icon.
						return ret;
					}

					public void onException(Exception exception) {
						exception.printStackTrace();
						returnGlobalError(mContext.getString(R.string.error_connection_not_avaible));
					}
				});
	}
	
	/**
	 * Writes the session-expired error itself when logged out, so callers only need to check the
	 * result.
	 */
	private boolean checkSession() {
		boolean ret = mEvernoteSession.isLoggedIn();
		if (!ret) {
			returnGlobalError(mContext.getString(R.string.error_session_expired));
		}
		return ret;
	}
	
	/**
	 * Replaces the cached rows with one row that has error_code 1 and a notification count of 0.
	 */
	private void returnGlobalError(String errorMessage) {
		ArrayList<WidgetDataMulti> result = new ArrayList<WidgetDataMulti>();
		WidgetDataMulti tmpWidgetData = new WidgetDataMulti();
		tmpWidgetData.res_str = errorMessage;
		tmpWidgetData.error_code = 1;
		result.add(tmpWidgetData);

		CachedDataMulti cachedData;
		for (int i = 0; i < REQUEST_TOTAL; ++i) {
			cachedData = new CachedDataMulti(result, 0, "evernote" + i, REQUEST_TOTAL);
			CachedDataMulti.saveData(cachedData, mContext, 0);
		}
	}
	
	/**
	 * The whole list replaces slot request_number, with numberOfNotify stored alongside it.
	 */
	private void saveTmpResult(int request_number, ArrayList<WidgetDataMulti> data, int numberOfNotify) {
        CachedDataMulti cachedData;
        cachedData = new CachedDataMulti(data, numberOfNotify, "evernote" + request_number, REQUEST_TOTAL);
        CachedDataMulti.saveData(cachedData, mContext, 0);
	}
}
