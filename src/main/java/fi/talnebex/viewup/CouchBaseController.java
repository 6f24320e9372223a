package fi.talnebex.viewup;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.couchbase.lite.Attachment;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.LiveQuery;
import com.couchbase.lite.Manager;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.Revision;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;
import com.couchbase.lite.android.AndroidContext;
import com.couchbase.lite.replicator.Replication;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Wraps the local "notes" database: continuous pull and push sync, two views, and a live query
 * that reports note changes to NativeInterface. m_lastLiveQuery and m_filterParams are static, so
 * each new instance replaces the maps used by all instances.
 */
public class CouchBaseController {
	protected static String TAG = "CouchBase Lite";

	protected static String USER_VIEW_NAME = "user_view_default";
	protected static String COMMENTS_VIEW_NAME = "comments_view";

	protected Manager m_manager;
	protected Database m_database;
	protected Replication m_activePullReplication;
	protected LiveQuery m_liveQuery = null;
	protected LiveQuery.ChangeListener m_lqChangeListener;
	protected static Map<String, String> m_lastLiveQuery; // KEY: document id, VALUE: document revision
	protected boolean m_syncIsActive = false;
	// Map for filter parameters for the server-side filter
	protected static Map<String, Object> m_filterParams;

	// Constructor
	public CouchBaseController(Context ctxt) {

		// If the manager cannot be created, the constructor returns early and leaves m_database
		// and both static maps unset.
		try {
			AndroidContext androidContext = new AndroidContext(ctxt);
			m_manager = new Manager(androidContext, Manager.DEFAULT_OPTIONS);
		} catch (IOException e) {
			Log.e(TAG, "Cannot create manager object", e);
			return;
		}

		// Create a name for the database and make sure the name is legal
		String dbname = "notes";
		if (!Manager.isValidDatabaseName(dbname)) {
			Log.e(TAG, "'" + dbname + "' Bad database name");
		} else {
			// Create a new database with the given name or open existing
			try {
				m_database = m_manager.getDatabase(dbname);
			} catch (CouchbaseLiteException e) {
				Log.e(TAG, "Cannot get database", e);
			}

			// The maps are created even when getDatabase failed, but not when the name check
			// fails.
			m_lastLiveQuery = new HashMap<String, String>();
			m_filterParams = new HashMap<String, Object>();

			Log.d(TAG, "CouchBaseController initialized");
		}
	}

	// Attaches to server, starts continuous syncing and creates new views for the user
	public void StartSync(final String strProject, final String strEmail, String strServerUsername,
			String strServerPassword, String strServerUrl) {
		// Stop previous replication, if it hasn't already been stopped
		StopSync();

		Log.d(TAG, "Start replication for project: " + strProject + " with e-mail " + strEmail);

		URL syncUrl;
		try {
			URL serverUrl = new URL(strServerUrl);
			String strSyncUrl =
					serverUrl.getProtocol() + "://" + Uri.encode(strServerUsername) + ":" + Uri.encode(strServerPassword) + "@" + serverUrl.getAuthority() + serverUrl.getFile();

			syncUrl = new URL(strSyncUrl);
		} catch (MalformedURLException e1) {
			Log.e(TAG, "Error parsing note server url: " + strServerUrl, e1);
			return;
		}

		Replication pull = m_database.createPullReplication(syncUrl);
		pull.setContinuous(true);
		m_activePullReplication = pull;

		// The server-side filter reads project, email and clientSharedDocIds. The last is sent as
		// the literal string "{}".
		pull.setFilter("filter/userfilter");
		m_filterParams.put("project", strProject);
		m_filterParams.put("email", strEmail);
		m_filterParams.put("clientSharedDocIds", "{}");
		pull.setFilterParams(m_filterParams);

		Replication push = m_database.createPushReplication(syncUrl);
		push.setContinuous(true);

		// Create a ChangeListener to detect changes in active replication status
		pull.addChangeListener(new Replication.ChangeListener() {
			public void changed(Replication.ChangeEvent event) {
				Replication replication = event.getSource();
				// Only transitions are forwarded, so noteSyncStatus fires once per change between
				// active and inactive.
				boolean bSyncing =
						(replication.getStatus() == Replication.ReplicationStatus.REPLICATION_ACTIVE);
				if (bSyncing != m_syncIsActive) {
					NativeInterface.noteSyncStatus(bSyncing);
					m_syncIsActive = bSyncing;
				}
			}
		});

		// The map functions capture strProject and strEmail but keep version "7". Deleting the
		// view and its index forces a rebuild for the new user and project instead of reusing rows
		// from the previous ones.
		View userView = m_database.getExistingView(USER_VIEW_NAME);
		View commentsView = m_database.getExistingView(COMMENTS_VIEW_NAME);

		// Remove old views if they exists in the database
		if (userView != null) {
			userView.deleteIndex();
			userView.delete();
			Log.d(TAG, "Deleted old user view");
		}
		if (commentsView != null) {
			commentsView.deleteIndex();
			commentsView.delete();
			Log.d(TAG, "Deleted old comments view");
		}

		// Create new views
		userView = m_database.getView(USER_VIEW_NAME);
		commentsView = m_database.getView(COMMENTS_VIEW_NAME);

		// Include only notes with project and e-mail info
		userView.setMap(new Mapper() {
			public void map(Map<String, Object> document, Emitter emitter) {
				Object docproject = document.get("project");
				Object docemail = document.get("author");
				if (docemail == null) {
					docemail = document.get("email");
				}
				Object docshared = document.get("shared");
				if (docshared == null) {
					docshared = "";
				}

				// Emits when the project matches and the user wrote the note ("author", or "email"
				// if there is no author), or when shared prints as "true". This matches both the
				// boolean true and the string "true".
				if (strProject.equals(docproject) && (strEmail.equals(docemail) || docshared.toString().equals("true"))) {
					// Key is the document id and value is the revision. The live query listener
					// compares the value to detect changed documents.
					emitter.emit(document.get("_id").toString(), document.get("_rev").toString());
				}
			}

		}, "7");

		commentsView.setMap(new Mapper() {
			public void map(Map<String, Object> document, Emitter emitter) {
				Object docproject = document.get("project");
				Object docclass = document.get("class");
				if (strProject.equals(docproject) && "comment".equals(docclass)) {
					// The key stays the raw _id object. DeleteDocument turns it back into an id
					// with toString.
					emitter.emit(document.get("_id"), document.get("_rev").toString());
				}
			}
		}, "7");

		pull.start();
		push.start();

		StartLiveQuery(userView, strEmail);
	}

	// Creates a new live query with the given View and starts a ChangeListener to track database changes
	private void StartLiveQuery(final View view, final String email) {
		Log.d(TAG, "Starting LiveQuery..");
		m_liveQuery = view.createQuery().toLiveQuery();
		m_lqChangeListener = new LiveQuery.ChangeListener() {

			public void changed(LiveQuery.ChangeEvent event) {
				Gson gson = new GsonBuilder().disableHtmlEscaping().create();
				Type typeVarHashMap = new TypeToken<Map<String, Object>>() {
				}.getType();

				List<String> listCurrentElements = new ArrayList<String>();
				List<String> listDeletedElements = new ArrayList<String>();

				// Go through changed rows and call corresponding native function for each one
				if (event.getRows() != null) {
					// Rows are treated as the full current result. Any tracked id missing from
					// them is reported deleted in the sweep below.
					for (Iterator<QueryRow> it = event.getRows(); it.hasNext(); ) {
						QueryRow row = it.next();
						String strNoteId = row.getKey().toString();
						listCurrentElements.add(strNoteId);

						// Continue if revision args have not changed
						if (!m_lastLiveQuery.containsKey(strNoteId) || !m_lastLiveQuery.get(strNoteId).equals(row.getValue())) {
							Log.d(TAG + " LiveQuery", "Note update: " + strNoteId);

							// Store latest "revision" queryrow for the document
							m_lastLiveQuery.put(strNoteId, row.getValue().toString());

							Map<String, Object> mapDocumentProperties = row.getDocument().getProperties();

							// Don't add dynamicProperty and script notes as notes and don't delete them!
							if (mapDocumentProperties.containsKey("class") && (mapDocumentProperties.get("class").toString().equals("dynamicProperty") || mapDocumentProperties.get("class").toString().equals("script"))) {
								continue;
							}

							// A row marked deleted is reported here, and the code then falls
							// through to the author and update handling below.
							if (mapDocumentProperties.containsKey("_deleted")) {
								Object objDeleted = mapDocumentProperties.get("_deleted");
								if (objDeleted.toString().equals("true")) {
									Log.d(TAG, "Note " + strNoteId + " was deleted.");
									NativeInterface.noteDeleted(strNoteId);
									listDeletedElements.add(strNoteId);
								}
							}

							Object objEmail = mapDocumentProperties.get("author");
							if (objEmail == null) {
								objEmail = mapDocumentProperties.get("email");
							}
							// Assumes every document that gets this far has "author" or "email".
							// Without either, toString throws and ends this event.
							String strEmail = objEmail.toString();

							// Indicator documents come from CreatePrivateIndicatorNote. For anyone
							// but the owner, the referenced note is reported deleted. The owner
							// gets no callback.
							if (mapDocumentProperties.containsKey("note_id_not_shared")) { //private note copy

								//if user is not the owner of this note, remove note
								if (!email.equals(strEmail)) {
									Log.d(TAG, "Note " + mapDocumentProperties.get("note_id_not_shared").toString() + " is no longer shared, removing...");
									NativeInterface.noteDeleted(mapDocumentProperties.get("note_id_not_shared").toString());
								}

							} else { // handle normal note addition and modification

								String strNoteUpdateData = gson.toJson(mapDocumentProperties, typeVarHashMap);

								NativeInterface.noteUpdated(1, "", strNoteUpdateData);
							}
						} // if content changed
					}
					// Check which notes have been deleted in remote database (= not in the changed rows any more)
					for (Iterator<String> it = m_lastLiveQuery.keySet().iterator(); it.hasNext(); ) {
						String strNoteId = it.next();
						if (!listCurrentElements.contains(strNoteId)) {
							Log.d(TAG, "Note " + strNoteId + " was deleted.");
							NativeInterface.noteDeleted(strNoteId);
							listDeletedElements.add(strNoteId);
						}
					}
					// Remove deleted notes from the tracking list
					for (Iterator<String> it = listDeletedElements.iterator(); it.hasNext(); ) {
						String strRemoveItem = it.next();
						m_lastLiveQuery.remove(strRemoveItem);
					}
				}
			}
		};


		m_liveQuery.addChangeListener(m_lqChangeListener);
		m_liveQuery.start();
	}

	// Stops the LiveQuery and removes its ChangeListener
	private void StopLiveQuery() {
		Log.d(TAG, "Stopping LiveQuery..");
		if (m_liveQuery != null) {
			m_liveQuery.stop();
			m_liveQuery.removeChangeListener(m_lqChangeListener);

			// With tracking cleared, the next live query reports every row as an update.
			m_lastLiveQuery.clear();
		}
	}

	// Stops all active replications
	public void StopSync() {
		Log.d(TAG, "Stopping all CouchBase Lite replications..");

		// Stops every running replication on the database, not only the ones StartSync created.
		for (Replication r : m_database.getAllReplications()) {
			if (r.isRunning()) {
				if (r.isPull()) {
					Log.d(TAG, "Stopping pull replication to " + r.getRemoteUrl().getHost() + r.getRemoteUrl().getPath());
				} else {
					Log.d(TAG, "Stopping push replication to " + r.getRemoteUrl().getHost() + r.getRemoteUrl().getPath());
				}
				r.stop();
			}
		}

		// The filter map is shared with the pull replication and refilled by StartSync.
		m_filterParams.clear();
		StopLiveQuery();
	}

	// Adds an attachment to document with the given note id. The given input stream must point to a valid file.
	public void AddAttachmentFromStream(String strNoteId, String strFileName, InputStream file) {
		Document doc = m_database.getExistingDocument(strNoteId);
		Log.d(TAG, "Adding attachment for note " + strNoteId);

		if (doc == null) {
			Log.e(TAG, "Cannot find note to add attachment for " + strNoteId);
		} else {
			try {
				UnsavedRevision newRev = doc.createRevision();
				newRev.setAttachment(strFileName, "application/octet-stream", file);

				// Save the new revision to database
				newRev.save();
			} catch (CouchbaseLiteException e) {
				Log.e(TAG, "Cannot save attachment", e);
				return;
			}
			Log.d(TAG, "Attachment added");
		}
	}

	// Adds an attachment to document with the given note id. The file at the given file url must exist.
	public void AddAttachmentFromFile(String strNoteId, String strFileName, URL urlFile) {

		Document doc = m_database.getExistingDocument(strNoteId);
		Log.d(TAG, "Adding attachment for note " + strNoteId);

		if (doc == null) {
			Log.e(TAG, "Cannot find note to add attachment for " + strNoteId);
		} else {
			try {
				UnsavedRevision newRev = doc.createRevision();
				// The URL's path is used directly as a local file path. Percent escapes are not
				// decoded, so this fits plain file: URLs.
				File fileUrl = new File(urlFile.getFile());
				if (fileUrl.exists()) {
					Log.d(TAG, "File exists, adding attachment..");

					newRev.setAttachment(strFileName, "application/octet-stream", urlFile);
				} else {
					// Cancel
					Log.w(TAG, "Cannot find file " + fileUrl.getAbsolutePath());
					return;
				}

				// Save the new revision to database
				newRev.save();
			} catch (CouchbaseLiteException e) {
				Log.e(TAG, "Cannot save attachment", e);
				return;
			}
			Log.d(TAG, "Attachment added");
		}
	}

	// Removes an attachment from document with given note id
	public void RemoveAttachment(String strNoteId, String strAttachmentName) {

		Log.d(TAG, "removing attachment " + strAttachmentName + " from document " + strNoteId);
		Document doc = m_database.getExistingDocument(strNoteId);
		if (doc == null) {
			Log.e(TAG, "Cannot find note to remove attachment from " + strNoteId);
			return;
		}
		UnsavedRevision newRev = doc.createRevision();

		newRev.removeAttachment(strAttachmentName);

		try {
			newRev.save();
		} catch (CouchbaseLiteException e) {
			Log.e(TAG, "Cannot remove attachment", e);
			return;
		}
	}

	// Returns input stream for the attachment with the given name for the note with given id
	public InputStream GetAttachmentStream(String strNoteId, String strAttachmentName) {
		InputStream file = null;
		if (m_database == null)
			Log.e(TAG, "database not initialized");
		else {
			Log.d(TAG, "Retrieving attachment with id " + strNoteId + " and with name " + strAttachmentName);

			try {
				Document doc = m_database.getDocument(strNoteId);
				Revision rev = doc.getCurrentRevision();

				Attachment attachment = rev.getAttachment(strAttachmentName);
				// A missing document or attachment ends in an exception here, and the method
				// returns null.
				file = attachment.getContent();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	// Creates/updates a given document with given properties
	public String UpdateDocument(final Map<String, Object> properties) {
		Document doc;
		String sharedStatus = "";
		try {
			// Four cases. An existing _id keeps the old shared value. A missing _id that has a
			// _rev becomes a new document with a generated id. A missing _id without _rev is
			// created under that fixed id. No _id at all creates a new document. The two
			// create-new cases require "shared"; without it the method returns "".
			if (properties.containsKey("_id")) { //if properties have _id, there is already a document
				Log.d(TAG, "Updating document " + properties.get("_id").toString());
				doc = m_database.getExistingDocument(properties.get("_id").toString());
				if (doc == null) {//if original document doesn't exist anymore, create new?
					Log.d(TAG,
							"Unable to get old document. Perhaps it has been deleted? Creating new document instead...");

					if (properties.containsKey("_rev")) { //if new document has revision number, it's deleted document that should be updated
						// This changes the caller's map, so the _id is not written into the new
						// document.
						properties.remove("_id"); //new document has to have empty id.
						doc = m_database.createDocument();
						sharedStatus = properties.get("shared").toString();
					} else { //else it's not missing, it just had fixed id.
						Log.d(TAG, "Adding document with fixed id");
						doc = m_database.getDocument(properties.get("_id").toString());
					}
				} else {
					//document found from database. Remember original document's shared status changes comment status if note's shared status changes.
					sharedStatus = String.valueOf(doc.getProperty("shared"));
				}
			} else { //else it's new document and it needs new id.
				Log.d(TAG, "Creating new document");
				doc = m_database.createDocument();
				sharedStatus = properties.get("shared").toString();

			}
		} catch (Exception e) {
			Log.e(TAG, "Error generating document", e);
			e.printStackTrace();
			return "";
		}
		try {
			doc.update(new Document.DocumentUpdater() {
				@Override
				public boolean update(UnsavedRevision newRevision) {
					// Merges key by key: keys in properties overwrite, and existing keys not in
					// properties are kept.
					Map<String, Object> props = newRevision.getUserProperties();

					for (Map.Entry<String, Object> entry : properties.entrySet()) {
						props.put(entry.getKey(), entry.getValue());
					}

					newRevision.setUserProperties(props);
					return true;
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "Error updating database", e);
			e.printStackTrace();
			return "";
		}

		//if shared status changes, change comments of note too.
		if (doc.getProperty("class") != null && doc.getProperty("shared") != null) { //if it's not note or shared doesn't exist, skip comment checking.
			if (doc.getProperty("class").toString().equals("note") && !doc.getProperty("shared").toString().equals(sharedStatus)) {
				String parentNoteId = doc.getId();
				try {
					// Uses the comments view, so only comments in the project last passed to
					// StartSync are visited.
					Query query = m_database.getView(COMMENTS_VIEW_NAME).createQuery();
					QueryEnumerator result = query.run();
					while (result.hasNext()) {
						QueryRow row = result.next();
						Document commentDoc = row.getDocument();
						// A comment without parentNoteId throws here and ends the loop through the
						// catch below.
						if (commentDoc.getProperty("parentNoteId").equals(parentNoteId)) { //note is parent of this comment.
							Map<String, Object> commentProperties = new HashMap<String, Object>(commentDoc.getProperties());
							//update shared status of comment according to document that changed.
							commentProperties.put("shared", doc.getProperty("shared"));
							commentDoc.putProperties(commentProperties);
							Log.d(TAG, "updated comment " + commentDoc.getId() + " (parentNote: " + doc.getId() + ") shared status to " + commentDoc.getProperty("shared"));
						}
					}

				} catch (Exception e) {
					Log.e(TAG, "Error changing comments shared status", e);
					e.printStackTrace();
				}
			}
		}
		Log.d(TAG, "updated note with id: " + doc.getId());
		// Returns the document id, or "" on any failure above.
		return doc.getId();
	}

	// Sets flag in the CouchBase Database that the document with the given id has been deleted
	public void DeleteDocument(String strNoteId) {
		Document noteDoc = m_database.getDocument(strNoteId);
		Map<String, Object> props = noteDoc.getProperties();
		if (props == null) { // already deleted, or never saved here
			return;
		}

		// Order: the note's comments first, then its private copy named by notSharedDocumentId,
		// then the note itself.
		if (props.containsKey("class") && noteDoc.getProperty("class").toString().equals("note")) {  //if note, also delete comments
			try {
				Query query = m_database.getView(COMMENTS_VIEW_NAME).createQuery();
				QueryEnumerator result = query.run();

				while (result.hasNext()) {
					QueryRow row = result.next();
					Document doc = m_database.getDocument(row.getKey().toString());
					if (doc.getProperty("parentNoteId").equals(strNoteId)) {
						Log.d(TAG, "Deleting comment " + doc.getId() + " with parent note " + strNoteId);

						SetDocumentDeleted(doc);
					}
				}
			} catch (CouchbaseLiteException e) {
				Log.e(TAG, "Error deleting comments");
				e.printStackTrace();
			}
		}

		if (props.containsKey("notSharedDocumentId") && !props.get("notSharedDocumentId").toString().isEmpty()) { //delete private note copy too
			Document privateNote = m_database.getDocument(props.get("notSharedDocumentId").toString());
			SetDocumentDeleted(privateNote);
		}

		SetDocumentDeleted(noteDoc);
	}

	//execute deletion for a document, keeping only project, e-mail and shared status.
	private void SetDocumentDeleted(Document document) {
		try {
			document.update(new Document.DocumentUpdater() {
				@Override
				public boolean update(UnsavedRevision newRevision) {
					// The tombstone keeps only project, email and shared. A value under "author"
					// is stored as "email".
					newRevision.setIsDeletion(true);
					Map<String, Object> oldProps = newRevision.getUserProperties();
					Map<String, Object> newProps = new HashMap<String, Object>();

					Object objProject = oldProps.get("project");
					Object objEmail = oldProps.get("author");
					if (objEmail == null) {
						objEmail = oldProps.get("email");
					}
					Object objShared = oldProps.get("shared");

					newProps.put("project", objProject);
					newProps.put("email", objEmail);
					newProps.put("shared", objShared);

					newRevision.setUserProperties(newProps);
					return true;
				}
			});

		} catch (CouchbaseLiteException e) {
			Log.e(TAG, "Error deleting note");
			e.printStackTrace();
		}
	}

	//Creates a new dummy note that indicates a note has been converted to a private note
	public String CreatePrivateIndicatorNote(String project, String email, String id) {
		Log.d(TAG, "Creating private note indicator for note " + id);

		Document newDoc = m_database.createDocument();

		Map<String, Object> props = new HashMap<>();
		props.put("project", project);
		props.put("author", email);
		// shared is true, so the user view emits this document for others in the project. Their
		// live query then removes the note named in note_id_not_shared.
		props.put("shared", true);
		props.put("note_id_not_shared", id);

		try {
			newDoc.putProperties(props);
		} catch (CouchbaseLiteException e) {
			Log.e(TAG, "Error creating private indicator note");
			e.printStackTrace();
		}

		// The id is returned even if saving the properties failed.
		return newDoc.getId();
	}

	// Stops replication and closes database and manager
	public void kill() {
		// Replication and the live query are stopped before the database and manager are closed.
		StopSync();
		m_database.close();
		m_manager.close();
	}
}
