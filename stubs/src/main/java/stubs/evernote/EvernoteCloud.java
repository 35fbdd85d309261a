// Stand-in for the Evernote service behind the SDK stand-in: the run gives it the user, notebooks
// and notes; it issues the tokens that log a session in.
package stubs.evernote;

import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.User;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class EvernoteCloud {
    public static User user = new User();
    public static List<Notebook> notebooks = new ArrayList<>();
    public static List<Note> notes = new ArrayList<>();

    public static String login() {
        return "S=" + UUID.randomUUID();
    }
}
