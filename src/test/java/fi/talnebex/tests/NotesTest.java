/*
 * Tests of how the entry points that Qt calls store its JSON in the "notes" database: saving in
 * each of its cases, spreading sharing to comments, deletion tombstones, private indicators and
 * attachments. setUp builds the activity, takes its database through Support and starts sync so
 * that its views exist. The tests then read documents straight from the database instead of
 * through Qt callbacks.
 */
package fi.talnebex.tests;

import static fi.talnebex.qtside.ShadowNativeInterface.callsOf;
import static fi.talnebex.tests.Support.json;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fi.talnebex.qtside.ShadowNativeInterface;
import fi.talnebex.viewup.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class NotesTest
{
    /**
     * The activity's own database, read directly to check what each call stored.
     */
    private Database database;

    @Before
    public void setUp() throws Exception
    {
        Support.assumeDatabase();
        ShadowNativeInterface.calls.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        database = Support.database(activity);
        // sync creates the views; no note server answers on this port
        MainActivity.qtStartSync("site", "me@example.com", "user", "secret", "http://127.0.0.1:9/notes");
    }

    private Map<String, Object> properties(String id)
    {
        // getExistingDocument gives null for an absent id, so this is only called for ids a test
        // expects to be stored.
        return database.getExistingDocument(id).getProperties();
    }

    @Test
    public void saveHandlesTheFourCases()
    {
        // Case one: no _id, so an id is generated and returned.
        String id = MainActivity.qtUpdateDocument(json("class", "note", "project", "site", "author", "me@example.com",
                "shared", false, "text", "first"));
        assertEquals("first", properties(id).get("text"));

        // Case two: an existing _id is updated in place, and properties missing from the JSON,
        // such as author, are kept.
        assertEquals(id, MainActivity.qtUpdateDocument(json("_id", id, "text", "second")));
        assertEquals("second", properties(id).get("text"));
        assertEquals("me@example.com", properties(id).get("author"));

        // Case three: an unknown _id without _rev is created under that very id, even without
        // "shared".
        assertEquals("fixed-id", MainActivity.qtUpdateDocument(json("_id", "fixed-id", "text", "fixed")));
        assertEquals("fixed", properties("fixed-id").get("text"));
        // Run again, the id now exists, so the call falls into case two.
        assertEquals("fixed-id", MainActivity.qtUpdateDocument(json("_id", "fixed-id", "text", "without shared")));
        assertEquals("without shared", properties("fixed-id").get("text"));

        // Case four: an unknown _id that carries a _rev counts as deleted elsewhere. It is saved
        // under a new id and "deleted-id" stays absent.
        String recreated = MainActivity.qtUpdateDocument(json("_id", "deleted-id", "_rev", "1-abc", "shared", true));
        assertNotEquals("deleted-id", recreated);
        assertEquals(true, properties(recreated).get("shared"));
        assertNull(database.getExistingDocument("deleted-id"));
    }

    @Test
    public void newDocumentWithoutSharedIsNotSaved()
    {
        // A new document without "shared" returns an empty id and stores nothing.
        assertEquals("", MainActivity.qtUpdateDocument(json("class", "note", "project", "site")));
        // The same holds for the deleted-elsewhere case; the count of 0 shows that neither call
        // wrote a document.
        assertEquals("", MainActivity.qtUpdateDocument(json("_id", "deleted-id", "_rev", "1-abc")));
        assertEquals(0, database.getDocumentCount());
    }

    @Test
    public void sharingNoteSharesItsComments()
    {
        String note = MainActivity.qtUpdateDocument(json("class", "note", "project", "site", "shared", false));
        String comment = MainActivity.qtUpdateDocument(json("class", "comment", "project", "site",
                "parentNoteId", note, "shared", false));
        String otherComment = MainActivity.qtUpdateDocument(json("class", "comment", "project", "site",
                "parentNoteId", "other-note", "shared", false));

        // Sharing the note must set shared on every comment whose parentNoteId is that note, and
        // leave comments on other notes alone.
        MainActivity.qtUpdateDocument(json("_id", note, "shared", true));
        assertEquals(true, properties(comment).get("shared"));
        assertEquals(false, properties(otherComment).get("shared"));
    }

    @Test
    public void deleteLeavesTombstonesOfNoteCommentsAndPrivateCopy() throws Exception
    {
        // The private copy, which the shared note below names through notSharedDocumentId.
        String copy = MainActivity.qtUpdateDocument(json("class", "note", "project", "site",
                "author", "me@example.com", "shared", false));
        String note = MainActivity.qtUpdateDocument(json("class", "note", "project", "site",
                "author", "me@example.com", "shared", true, "notSharedDocumentId", copy));
        String comment = MainActivity.qtUpdateDocument(json("class", "comment", "project", "site",
                "email", "you@example.com", "parentNoteId", note, "shared", true));

        // Deletes the note, the copy it names and its comments. Each tombstone keeps project, an
        // email taken from author or email, and shared, and drops author.
        MainActivity.qtDeleteDocument(note);

        assertTrue(callsOf("noteDeleted").contains(singletonList(note)));
        for (String[] expected : new String[][]{{note, "me@example.com", "true"}, {copy, "me@example.com", "false"},
                {comment, "you@example.com", "true"}}) {
            Document doc = database.getDocument(expected[0]);
            assertTrue(doc.isDeleted());
            Map<String, Object> tombstone = doc.getLeafRevisions().get(0).getProperties();
            assertEquals("site", tombstone.get("project"));
            assertEquals(expected[1], tombstone.get("email"));
            assertEquals(Boolean.valueOf(expected[2]), tombstone.get("shared"));
            assertNull(tombstone.get("author"));
        }

        // Deleting a note twice must not throw.
        MainActivity.qtDeleteDocument(note);
        // An id that was never saved is still reported to Qt through noteDeleted, and no document
        // is created for it.
        MainActivity.qtDeleteDocument("never-saved");
        assertTrue(callsOf("noteDeleted").contains(singletonList("never-saved")));
        assertNull(database.getExistingDocument("never-saved"));
    }

    @Test
    public void privateIndicatorNamesTheNote()
    {
        // An indicator is a shared document by the given author that names the private note in
        // note_id_not_shared; its id is returned.
        String id = MainActivity.qtCreatePrivateIndicator("site", "me@example.com", "note-1");
        Map<String, Object> properties = properties(id);
        assertEquals("site", properties.get("project"));
        assertEquals("me@example.com", properties.get("author"));
        assertEquals(true, properties.get("shared"));
        assertEquals("note-1", properties.get("note_id_not_shared"));
    }

    @Test
    public void attachmentsAreSetReadAndRemoved()
    {
        String note = MainActivity.qtUpdateDocument(json("class", "note", "project", "site", "shared", false));
        byte[] content = "plan".getBytes(StandardCharsets.UTF_8);

        MainActivity.qtSetAttachment(note, "plan.txt", content);
        assertArrayEquals(content, MainActivity.qtGetAttachment(note, "plan.txt"));

        // After removal the current revision has no such attachment, and qtGetAttachment returns
        // an empty array, not null.
        MainActivity.qtRemoveAttachment(note, "plan.txt");
        assertNull(database.getDocument(note).getCurrentRevision().getAttachment("plan.txt"));
        assertArrayEquals(new byte[0], MainActivity.qtGetAttachment(note, "plan.txt"));
    }
}
