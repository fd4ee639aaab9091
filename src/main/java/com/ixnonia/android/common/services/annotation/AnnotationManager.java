package com.ixnonia.android.common.services.annotation;

import android.app.LoaderManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ixnonia.android.common.CommonUtilsApplication;
import com.ixnonia.android.common.Log;
import com.ixnonia.android.common.LoginManager;
import com.ixnonia.android.common.Utils;
import com.ixnonia.android.common.services.ServiceFactory;
import com.ixnonia.android.common.services.annotation.model.Annotation;
import com.ixnonia.android.common.services.annotation.model.AnnotationTypeSerializer;
import com.ixnonia.android.common.services.annotation.model.Annotations;
import com.ixnonia.android.common.services.annotation.model.Bookmark;
import com.ixnonia.android.common.services.annotation.model.GenericAnnotation;
import com.ixnonia.android.common.services.annotation.model.Highlight;
import com.ixnonia.android.common.services.annotation.model.HighlightColorSerializer;
import com.ixnonia.android.common.services.annotation.model.Note;
import com.ixnonia.android.common.services.annotation.model.WorkbookResponse;
import com.ixnonia.android.common.services.user.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import se.emilsjolander.sprinkles.CursorList;
import se.emilsjolander.sprinkles.ManyQuery;
import se.emilsjolander.sprinkles.Migration;
import se.emilsjolander.sprinkles.Query;
import se.emilsjolander.sprinkles.Sprinkles;

/**
 * Singleton class to help manage annotations locally and in the cloud.
 */
public class AnnotationManager {
    /**
     * Must stay volatile for the double-checked locking in getInstance; without it another thread
     * could see a partly built instance.
     */
    private static volatile AnnotationManager sInstance;

    private Sprinkles sprinkles;

    /**
     * One worker thread, so sync batches are saved one after another, in the order they were
     * queued.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    private static final String TAG = AnnotationManager.class.getSimpleName();

    private List<Annotation> annotations = new ArrayList<>();

    private boolean initialized = false;

    private AnnotationManager() {
    }

    /**
     * Sets up Sprinkles once; later calls return at once. This must run before any query or save
     * here, since those use the Sprinkles database.
     */
    public void initialize(Context context) {
        // exit if already initialized
        if (initialized) {
            return;
        }

        // add migration method that will create our database
        sprinkles = Sprinkles.init(context, Annotation.DATABASE_NAME, Annotation.DATABASE_VERSION_0);
        // Enum fields need these serializers so they can be written to and read back from their
        // columns.
        sprinkles.registerType(Annotation.AnnotationType.class, new AnnotationTypeSerializer());
        sprinkles.registerType(Annotation.HighlightColor.class, new HighlightColorSerializer());
        // The table's column names come from the same constants as Annotation's @Column names, so
        // the two stay in step.
        sprinkles.addMigration(new Migration() {
            @Override
            protected void doMigration(SQLiteDatabase db) {
                db.execSQL(Annotation.getCreateQuery());
            }

            @Override
            protected void onPostMigrate() {
            }

            @Override
            protected void onPreMigrate() {
            }
        });

        // Set only after setup finishes, so if init throws, the manager stays uninitialized and a
        // later call can retry.
        initialized = true;
    }


    /**
     * The lock is taken only while sInstance is null, and the inner check stops two threads from
     * both constructing. The instance is not initialized until initialize is called.
     */
    public static AnnotationManager getInstance() {
        if (sInstance == null) {
            synchronized (AnnotationManager.class) {
                if (sInstance == null) {
                    sInstance = new AnnotationManager();
                }
            }
        }
        return sInstance;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Runs the query through the LoaderManager, so the caller is not blocked; rows reach
     * resultHandler.
     */
    public void fetchAnnotations(String asset, LoaderManager loaderManager, ManyQuery.ResultHandler<Annotation> resultHandler) {
        Query.many(Annotation.class, "select * from annotations where asset = ?", asset).getAsync(loaderManager, resultHandler, Annotation.class);
    }

    /**
     * Forwards both outcomes to callback unchanged.
     */
    public void fetchAnnotationsFromAPI(final String userid, final Callback<Annotations> callback) {
        AnnotationService annotationService = ServiceFactory.createAnnotationService();

        annotationService.getAnnotations(userid, new Callback<Annotations>() {
            @Override
            public void success(Annotations annotations, Response response) {
                callback.success(annotations, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Synchronous; the query runs on the calling thread.
     */
    public List<Annotation> fetchAnnotations(String asset) {
        CursorList<Annotation> cursorList = Query.many(Annotation.class, "select * from annotations where asset = ?", asset).get();
        List<Annotation> annotations = cursorList.asList();
        cursorList.close();

        return annotations;
    }

    /**
     * Get all annotations currently in local database.
     */
    public List<Annotation> fetchAnnotations() {
        // The rows are copied into the list before the cursor is closed, so the returned list
        // stays usable.
        final CursorList<Annotation> cursorList = Query.many(Annotation.class, "select * from annotations").get();
        List<Annotation> annotations = cursorList.asList();
        cursorList.close();
        return annotations;
    }

    /**
     * Both asset and location must match exactly.
     */
    public List<Annotation> fetchAnnotations(String asset, String location) {
        CursorList<Annotation> cursorList = Query.many(Annotation.class, "select * from annotations where asset = ? and location = ?", asset, location).get();
        List<Annotation> annotations = cursorList.asList();
        cursorList.close();

        return annotations;
    }

    /**
     * Orphans are rows with id <= 0: they were made locally with a negative random id and have no
     * server id yet. With no logged-in user this returns an empty list, so nothing is pushed.
     */
    public List<Annotation> fetchAllOrphanedAnnotations() {
        User user = LoginManager.getInstance().getLoggedInUser();
        if (user == null) {
            return new ArrayList<>();
        }

        CursorList<Annotation> cursorList = Query.many(Annotation.class, "select * from annotations where id <= 0").get();
        List<Annotation> annotations = cursorList.asList();
        cursorList.close();

        return annotations;
    }

    /**
     * Returns all annotations of an asset whose location contains the given text.
     *
     * @param asset      id to get annotations for
     * @param annotation text the location must contain
     * @return A list of matching Annotations.
     */
    public List<Annotation> fetchIntersectingAnnotations(String asset, String annotation) {
        // The text is wrapped in % for a substring match, for example "3:16" matches "John
        // 3:16-18". A % or _ inside the text still acts as a LIKE wildcard.
        CursorList<Annotation> cursorList = Query.many(Annotation.class, "select * from annotations where asset = ? and location like ?", asset, "%" + annotation + "%").get();
        List<Annotation> annotations = cursorList.asList();
        cursorList.close();

        return annotations;
    }

    /**
     * Get strongly-typed object version of a single annotation.
     *
     * @param id id of annotation to retrieve
     * @return Annotation object if found, null if not.
     */
    public Annotation fetchAnnotation(long id) {
        return Query.one(Annotation.class, "select * from annotations where id = ?", id).get();
    }

    /**
     * Save an annotation to the local database, need to do this on a background thread!
     *
     * @param annotation    Something to save.
     * @return the result of the save
     */
    public boolean saveLocal(Annotation annotation) {
        // With no logged-in user, the annotation keeps whatever userId it already had.
        User user = LoginManager.getInstance().getLoggedInUser();
        if (user != null) {
            annotation.setUserId(user.getId());
        }
        return annotation.save();
    }

    /**
     * Save a list of annotations locally.
     *
     * @param annotations annotations to save
     * @return true if successful, false if not.
     */
    public boolean saveLocal(List<Annotation> annotations) {
        boolean success = true;
        User user = LoginManager.getInstance().getLoggedInUser();

        // The result becomes false when a row is not saved or on an exception. An exception stops
        // the loop at that point, and rows saved before it stay saved.
        try {
            for (Annotation annotation : annotations) {
                if (user != null) {
                    annotation.setUserId(user.getId());
                }
                if (!annotation.save()) {
                    success = false;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
            success = false;
        }

        return success;
    }

    /**
     * Saves annotation to the local database without blocking the UI.
     *
     * @param annotation annotation to add
     */
    public void saveLocalAsync(Annotation annotation) {
        annotation.saveAsync();
    }

    /**
     * Removes an annotation from the cloud asynchronously.
     *
     * @param annotation The annotation object to delete.
     */
    private void deleteAnnotationInCloudAsync(final Annotation annotation) {
        // Only a positive id exists on the server; null and negative local ids are skipped, and so
        // is any call made offline. A failure is only logged and never retried.
        if (Utils.isConnectedToInternet(CommonUtilsApplication.getContext()) && annotation != null && annotation.getId() != null && annotation.getId() > 0) {
            AnnotationService annotationService = ServiceFactory.createAnnotationService();
            Callback<Object> callback = new Callback<Object>() {
                @Override
                public void success(Object o, Response response) {
                    Log.d(TAG, "SUCCESS!");
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e(TAG, "", error.getCause());
                }
            };
            annotationService.deleteAnnotationInCloud(annotation.getId(), callback);
        }
    }

    /**
     * Saves this annotation to the cloud asynchronously. Currently can only
     * save one annotation at a time.
     *
     * @param annotation The annotation to be saved.
     */
    public void saveRemote(Annotation annotation, final Callback<Annotation> callback) {
        User user = LoginManager.getInstance().getLoggedInUser();
        if (Utils.isConnectedToInternet(CommonUtilsApplication.getContext()) && user != null) {
            annotation.setUserId(user.getId());

            AnnotationService annotationService = ServiceFactory.createAnnotationService();

            try {
                Annotation annotationToSave;
                // Convert to the subtype for this type so the XML root element matches it; for
                // example, Bookmark writes a bookmark element.
                switch (annotation.getAnnotationType()) {
                    case NOTE:
                        annotationToSave = Note.getNote(annotation);
                        break;
                    case WORKBOOK_RESPONSE:
                        annotationToSave = WorkbookResponse.getWorkbookResponse(annotation);
                        break;
                    case HIGHLIGHT:
                        annotationToSave = Highlight.getHighlight(annotation);
                        break;
                    case BOOKMARK:
                        annotationToSave = Bookmark.getBookmark(annotation);
                        break;
                    default:
                        annotationToSave = GenericAnnotation.getGenericAnnotation(annotation);
                        break;
                }

                // Do edit if we already have a valid id otherwise do a save
                Callback save = new Callback<Annotation>() {
                    @Override
                    public void success(Annotation annotation, Response response) {
                        Log.d(TAG, response.getReason());
                        callback.success(annotation, response);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d(TAG, error.toString());
                        callback.failure(error);
                    }
                };
                // Bookmark.getBookmark turns an id <= 0 into null, so a local-only annotation is
                // created (POST) and one with a server id is edited (PUT).
                if (annotationToSave.getId() != null) {
                    annotationService.editAnnotationInCloud(annotationToSave, save);
                } else {
                    annotationService.createAnnotationInCloud(annotationToSave, save);
                }

            } catch (Exception e) {
                Log.e(TAG, "", e);
                callback.failure(RetrofitError.unexpectedError(null, e));
            }

        } else {
            // With no connection or no user, this reports success without contacting the server,
            // and the Response is null.
            callback.success(annotation, null);
        }
    }

    /**
     * Save a list of annotations asynchronously. An error on one annotation is logged
     * and the remaining annotations are still saved.
     *
     * @param annotations annotations to save
     */
    public void saveAsync(List<Annotation> annotations) {
        // The try is per item, so one failure does not stop the rest.
        for (Annotation annotation : annotations) {
            try {
                annotation.saveAsync();
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        }
    }

    /**
     * Removes this annotation from local and cloud database.  Need to run this on a background thread!
     *
     * @param annotation Something to delete.
     */
    public void delete(Annotation annotation) {
        // The local row is removed first; the cloud delete then uses the id the object still
        // holds.
        annotation.delete();
        deleteAnnotationInCloudAsync(annotation);
    }

    /**
     * Removes this annotation from local and cloud database, asynchronously.
     *
     * @param annotation Something to delete.
     */
    public void deleteAsync(Annotation annotation) {
        // The cloud delete starts right away and does not wait for the local delete.
        annotation.deleteAsync();
        deleteAnnotationInCloudAsync(annotation);
    }

    /**
     * The download is asynchronous, but orphans are read on the calling thread and uploaded at
     * once, so both run at the same time.
     */
    public void syncAnnotations(User user) {
        // Fetch the user's annotations from the server and store them locally
        AnnotationManager.getInstance().fetchAnnotationsFromAPI(user.getId(), new Callback<Annotations>() {
            @Override
            public void success(Annotations annotations, retrofit.client.Response response) {
                final AnnotationManager manager = AnnotationManager.getInstance();

                final List<Annotation> annotationsToSave = new ArrayList<>();
                // annotationType has no XML element, so each item gets its type from the list it
                // came in.
                for (Annotation annotation : annotations.getBookmarks()) {
                    annotation.setAnnotationType(Annotation.AnnotationType.BOOKMARK);
                    annotationsToSave.add(annotation);
                }
                for (Annotation annotation : annotations.getNotes()) {
                    annotation.setAnnotationType(Annotation.AnnotationType.NOTE);
                    annotationsToSave.add(annotation);
                }
                for (Annotation annotation : annotations.getHighlights()) {
                    annotation.setAnnotationType(Annotation.AnnotationType.HIGHLIGHT);
                    annotationsToSave.add(annotation);
                }
                for (Annotation annotation : annotations.getWorkbookResponses()) {
                    annotation.setAnnotationType(Annotation.AnnotationType.WORKBOOK_RESPONSE);
                    annotationsToSave.add(annotation);
                }

                // Do database operations on background thread
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the single executor, so overlapping syncs save one after
                        // another.
                        manager.saveLocal(annotationsToSave);
                        Log.d(TAG, "Annotations synchronized");
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure nothing changes locally.
                Log.d(TAG, "", error.getCause());
            }
        });

        // See if any existing orphaned annotations exist.  If so then try to save them on server
        List<Annotation> orphans = AnnotationManager.getInstance().fetchAllOrphanedAnnotations();
        // Offline, saveRemote hands back this same object, so the row is deleted and saved again
        // under its old id.
        for (final Annotation annotation : orphans) {
            AnnotationManager.getInstance().saveRemote(annotation, new Callback<Annotation>() {
                @Override
                public void success(Annotation savedAnnotation, Response response) {
                    // Delete old annotation then save the new one

                    annotation.delete();
                    // setId must come after delete: delete removes the row keyed by the old
                    // negative id, and save then stores the row under the server id.
                    annotation.setId(savedAnnotation.getId());
                    annotation.save();
                }

                @Override
                public void failure(RetrofitError error) {
                    Log.e(TAG, "", error.getCause());
                }
            });
        }

    }
}
