/*
 * Defines the annotation record, which is both a Sprinkles row in the annotations table and a
 * Simple XML element exchanged with the web API. The static create query builds that table. The
 * two enums carry their own value fields, and a registered serializer uses the type enum's value.
 * Sprinkles hooks stamp the creation and modification dates when rows are saved. Equality and
 * hashing rest on the id and the offline id.
 */
package com.ixnonia.android.common.services.annotation.model;

import com.ixnonia.android.common.Utils;

import java.io.Serializable;
import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

import se.emilsjolander.sprinkles.Model;
import se.emilsjolander.sprinkles.annotations.Column;
import se.emilsjolander.sprinkles.annotations.Key;
import se.emilsjolander.sprinkles.annotations.Table;

@Root(strict = false)
@Table(Annotation.TABLE_ANNOTATIONS)
@Order(elements = {"id", "lastModified", "dateCreated", "location", "userId", "asset", "title"})
public class Annotation extends Model implements Serializable {
	// Carries no @Column or @Element annotation. hashCode falls back on it when id is null or
	// zero, and equals compares it after the ids match.
	private long offlineAnnotationId;
	private boolean offlineDeleteFlag;
	private boolean offlineUpdateFlag;

    public static final String TABLE_ANNOTATIONS = "annotations";
    public static final String DATABASE_NAME = "annotationDB.db";
    public static final int DATABASE_VERSION_0 = 0;

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_ASSET = "asset";
    public static final String COLUMN_ANNOTATION_TYPE = "annotationType";
    public static final String COLUMN_LOCATION = "location";
    public static final String COLUMN_USER_ID = "userId";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_COLOR = "color";
    public static final String COLUMN_CONTENT = "content";
    public static final String COLUMN_RESPONSE = "response";
    public static final String COLUMN_DATE_CREATED = "dateCreated";
    public static final String COLUMN_LAST_MODIFIED = "lastModified";

    @Column(COLUMN_ANNOTATION_TYPE)
    private AnnotationType annotationType;

    // Primary key, left null or made negative by the constructors. Values above zero are treated
    // as cloud ids: Bookmark.getBookmark keeps only those, and the orphan query selects id <= 0.
    @Column(COLUMN_ID) @Element(required = false) @Key private Long id;

    @Column(COLUMN_LAST_MODIFIED)
    @Element(required = false)
    private Date lastModified;

    @Column(COLUMN_DATE_CREATED) @Element(required = false) private Date dateCreated;

    @Column(COLUMN_LOCATION) @Element(required = false) private String location;

    @Column(COLUMN_USER_ID) @Element(required = false) private String userId;

    @Column(COLUMN_ASSET) @Element(required = false) private String asset;

    @Column(COLUMN_TITLE) @Element(required = false) private String title;

    @Column(COLUMN_COLOR) @Element(required = false) private HighlightColor color;

    @Column(COLUMN_CONTENT) @Element(required = false) private String content;

    @Column(COLUMN_RESPONSE) @Element(required = false) private String response;

    public enum HighlightColor {
        RED("red"),
        ORANGE("orange"),
        YELLOW("yellow"),
        GREEN("green"),
        BLUE("blue"),
        PURPLE("purple");

        private String value;

        HighlightColor(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * Linear lookup by string value. An unknown or null value falls back to YELLOW rather than
         * failing, so "pink" gives YELLOW.
         */
        public static HighlightColor getHighlightColor(String value) {
            for (HighlightColor highlight : HighlightColor.values()) {
                if (highlight.getValue().equals(value)) {
                    return highlight;
                }
            }

            return HighlightColor.YELLOW;
        }
    }

    // These int values, not the ordinals, are what AnnotationTypeSerializer writes to the
    // annotationType column. They must stay unique and unchanged once rows exist.
    public enum AnnotationType {
        GENERIC(0),
        BOOKMARK(1),
        NOTE(2),
        HIGHLIGHT(3),
        WORKBOOK_RESPONSE(4);

        private int value;

        AnnotationType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

	// Leaves id null, whereas the typed constructor always assigns a random negative id;
	// Bookmark.getBookmark starts from this state before it sets its own id.
	public Annotation() {
		this(AnnotationType.GENERIC, false);
	}

	public Annotation(Annotation.AnnotationType annotationType) {
		this(annotationType, true);
	}

    public Annotation(Annotation.AnnotationType annotationType, boolean setRandomId) {
        this.annotationType = annotationType;
		// a negative id marks an annotation not yet saved in the cloud
		if (setRandomId) {
			// Math.random() is in [0, 1), so the truncated product lies in 0..999999998 and the id
			// in -999999998..0. For example, 0.5 gives -499999999, and a draw below about 1e-9
			// yields 0 rather than a negative value.
			this.id = -1L * (long) (Math.random() * 999999999);
		}
    }

	public Annotation.AnnotationType getAnnotationType() {
		return annotationType;
	}

	public void setAnnotationType(Annotation.AnnotationType annotationType) {
		this.annotationType = annotationType;
	}

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAsset() {
        return asset;
    }

    public void setAsset(String asset) {
        this.asset = asset;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public HighlightColor getColor() {
        return color;
    }

    public void setColor(HighlightColor color) {
        this.color = color;
    }

    public String getContent() {
        return content;

    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

	// The field is a primitive, so this never returns null. Passing null to the setter throws a
	// NullPointerException on unboxing.
	public Long getOfflineAnnotationId() {
		return offlineAnnotationId;
	}

	public void setOfflineAnnotationId(Long offlineId) {
		this.offlineAnnotationId = offlineId;
	}

	public boolean isOfflineDeleteFlag() {
		return offlineDeleteFlag;
	}

	public void setOfflineDeleteFlag(boolean offlineDeleteFlag) {
		this.offlineDeleteFlag = offlineDeleteFlag;
	}

	public boolean isOfflineUpdateFlag() {
		return offlineUpdateFlag;
	}

	public void setOfflineUpdateFlag(boolean offlineUpdateFlag) {
		this.offlineUpdateFlag = offlineUpdateFlag;
	}

    // Runs when Sprinkles inserts a new row. A dateCreated already copied from another object or
    // from the server is kept.
    @Override
    protected void beforeCreate() {
        super.beforeCreate();
        if (dateCreated == null) {
            dateCreated = new Date();
        }
    }

    // Runs on every save, whether insert or update. lastModified therefore always holds the local
    // save time and replaces any value received from the server.
    @Override
    protected void beforeSave() {
        super.beforeSave();
        lastModified = new Date();
    }

	// Sprinkles consults this before writing. A record lacking asset, location or type is not
	// stored and save() returns false, which the list saveLocal turns into a false overall result.
	@Override
	public boolean isValid() {
        return !Utils.isNullOrEmpty(asset) && !Utils.isNullOrEmpty(location) && !Utils.isNullOrEmpty(annotationType);
    }

	// Equal objects share both id and offline id, so they always hash alike. The cast keeps only
	// the low 32 bits of id * 31; for example, id 5 gives 155. A null or zero id falls through to
	// the offline id, and then to 0.
	@Override
	public int hashCode() {
		int result = 0;
		if (id != null && id != 0) {
			result = (int) (id * 31);
		} else if (offlineAnnotationId != 0) {
			result = (int) (offlineAnnotationId * 31);
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;

		if (this == o) {
			result = true;
		} else if (o != null && getClass() == o.getClass()) {
			Annotation that = (Annotation) o;

			// A null id matches only a null id, and the offline ids must match as well. The
			// getClass check makes a Bookmark and a plain Annotation with equal fields unequal.
			if (id == null ? that.id != null : !id.equals(that.id)) {
				result = false;
			} else {
				result = (offlineAnnotationId == that.offlineAnnotationId);
			}
		}

		return result;
	}

    // This DDL is run by the migration registered when the manager is initialised. Its column
    // names must match the @Column fields, or Sprinkles reads and writes will not find them.
    public static String getCreateQuery() {
        return "CREATE TABLE " + TABLE_ANNOTATIONS + " ( " +
                COLUMN_ID + " INTEGER PRIMARY KEY," +
                COLUMN_LAST_MODIFIED + " INTEGER," +
                COLUMN_DATE_CREATED + " INTEGER," +
                COLUMN_LOCATION + " TEXT," +
                COLUMN_USER_ID + " TEXT," +
                COLUMN_ASSET + " TEXT," +
                COLUMN_TITLE + " TEXT," +
                COLUMN_COLOR + " TEXT," +
                COLUMN_CONTENT + " TEXT," +
                COLUMN_RESPONSE + " TEXT," +
                COLUMN_ANNOTATION_TYPE + " INTEGER" +
                " );";
    }
}
