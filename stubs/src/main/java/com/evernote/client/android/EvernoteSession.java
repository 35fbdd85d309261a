// Stand-in for the Evernote Android SDK 1.x session, its client factory and async user and note
// store clients. The stores answer from stubs.evernote.EvernoteCloud, calling back at once.
package com.evernote.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.User;
import com.evernote.thrift.transport.TTransportException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import stubs.evernote.EvernoteCloud;

/**
 * Login is only a token in private SharedPreferences, with no OAuth exchange or network access,
 * and every store client reads the shared static data in EvernoteCloud.
 */
public class EvernoteSession {
    public static final int REQUEST_CODE_OAUTH = 14390;

    public enum EvernoteService { PRODUCTION }

    private final Context mContext;

    private EvernoteSession(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Ignores the key, secret and service and builds a new session on every call, unlike the SDK,
     * which keeps one shared instance.
     */
    public static EvernoteSession getInstance(Context context, String consumerKey, String consumerSecret, EvernoteService service) {
        return new EvernoteSession(context);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("EvernoteSession", Context.MODE_PRIVATE);
    }

    public boolean isLoggedIn() {
        return prefs(mContext).getString("token", null) != null;
    }

    public void authenticate(Context context) {
        ((Activity) context).startActivityForResult(new Intent(context, EvernoteOAuthActivity.class), REQUEST_CODE_OAUTH);
    }

    public void logOut(Context context) throws InvalidAuthenticationException {
        if (!isLoggedIn()) {
            throw new InvalidAuthenticationException("Must not call when already logged out");
        }
        prefs(mContext).edit().remove("token").apply();
    }

    public ClientFactory getClientFactory() {
        return new ClientFactory();
    }

    public class ClientFactory {
        public AsyncUserStoreClient createUserStoreClient() throws TTransportException {
            checkLoggedIn();
            return new AsyncUserStoreClient();
        }

        public AsyncNoteStoreClient createNoteStoreClient() throws TTransportException {
            checkLoggedIn();
            return new AsyncNoteStoreClient();
        }

        private void checkLoggedIn() {
            if (!isLoggedIn()) {
                throw new IllegalStateException("not logged in");
            }
        }
    }

    public static class AsyncUserStoreClient {
        public void getUser(OnClientCallback<User> callback) {
            callback.onSuccess(EvernoteCloud.user);
        }
    }

    public static class AsyncNoteStoreClient {
        public void listNotebooks(OnClientCallback<List<Notebook>> callback) {
            callback.onSuccess(new ArrayList<>(EvernoteCloud.notebooks));
        }

        public void findNotesMetadata(NoteFilter filter, int offset, int maxNotes, NotesMetadataResultSpec spec,
                                      OnClientCallback<NotesMetadataList> callback) {
            List<Note> notes = new ArrayList<>(EvernoteCloud.notes);
            // Always sorts by update time and ignores the filter's notebook, words and order
            // field, unlike the service, which applies them.
            Comparator<Note> order = Comparator.comparingLong(Note::getUpdated);
            notes.sort(filter.isAscending() ? order : order.reversed());
            NotesMetadataList result = new NotesMetadataList(offset, notes.size(), new ArrayList<>());
            for (Note note : notes.subList(Math.min(offset, notes.size()), Math.min(offset + maxNotes, notes.size()))) {
                NoteMetadata meta = new NoteMetadata(note.getGuid());
                if (spec.isIncludeTitle()) meta.setTitle(note.getTitle());
                if (spec.isIncludeUpdated()) meta.setUpdated(note.getUpdated());
                if (spec.isIncludeNotebookGuid()) meta.setNotebookGuid(note.getNotebookGuid());
                if (spec.isIncludeAttributes()) meta.setAttributes(note.isSetAttributes() ? note.getAttributes() : new NoteAttributes());
                result.addToNotes(meta);
            }
            callback.onSuccess(result);
        }
    }
}
