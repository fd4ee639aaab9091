/*
 * Builds JSON payloads and the JavaScript call strings that hand them to the EPUB page:
 * annotations grouped by type, workbook question and response pairs, and the font size and
 * scripture mode read from EPubSettingsManager. Each payload is built as a Gson tree and
 * serialized with nulls kept. The annotation and workbook payloads are then escaped for a
 * single-quoted JavaScript literal. Each javascriptFor method pastes one payload into a call
 * string for the page to run.
 */
package com.ixnonia.android.epubviewer.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixnonia.android.common.services.annotation.model.Annotation;
import com.ixnonia.android.epubviewer.epublican.CFItoCFIIndexEntry;
import com.ixnonia.android.epubviewer.manager.EPubSettingsManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EPubJavascriptHelper {
	/**
	 * Maps each highlight color to the rgba string the page paints with. It is read-only after
	 * static setup, and a color missing here yields a null "color".
	 */
	private static final Map<Annotation.HighlightColor, String> htmlColorMap;
	static {
		Map<Annotation.HighlightColor, String> colorMap = new HashMap<>();
		colorMap.put(Annotation.HighlightColor.RED, "rgba(204, 128, 120, 1.0)");
		colorMap.put(Annotation.HighlightColor.ORANGE, "rgba(242, 204, 137, 1.0)");
		colorMap.put(Annotation.HighlightColor.YELLOW, "rgba(255, 236, 146, 1.0)");
		colorMap.put(Annotation.HighlightColor.GREEN, "rgba(210, 222, 141, 1.0)");
		colorMap.put(Annotation.HighlightColor.BLUE, "rgba(160, 224, 236, 1.0)");
		colorMap.put(Annotation.HighlightColor.PURPLE, "rgba(165, 149, 179, 1.0)");
		htmlColorMap = Collections.unmodifiableMap(colorMap);
	}

	/**
	 * Makes one pass that sorts annotations into an array per type, then names each array. For
	 * example, a single red highlight with id 7 gives
	 * {"highlights":[{"annotationId":7,"cfiRange":...,"color":"rgba(204, 128, 120, 1.0)"}]}. An
	 * empty list gives {}.
	 */
	public static String jsonForDisplayingAnnotations(List<Annotation> annotations) {
		JsonObject annotationsObject = new JsonObject();
		
		Map<Annotation.AnnotationType, JsonArray> map = new HashMap<Annotation.AnnotationType, JsonArray>();
		for (Annotation annotation : annotations) {
			JsonArray entry = map.get(annotation.getAnnotationType());
			if (entry == null) {
				entry = new JsonArray();
				map.put(annotation.getAnnotationType(), entry);
			}
			
			JsonObject annotationObject = new JsonObject();
			annotationObject.addProperty("annotationId", annotation.getId());
			annotationObject.addProperty("cfiRange", annotation.getLocation());

			// Only highlights carry a color; bookmarks and notes send just their id and range.
			if (annotation.getAnnotationType() == Annotation.AnnotationType.HIGHLIGHT) {
				annotationObject.addProperty("color", htmlColorMap.get(annotation.getColor()));
			}
			
			entry.add(annotationObject);
		}
		
		// Key order follows HashMap iteration, so the page cannot rely on it. Any type other than
		// highlight, bookmark or note gets no name, and its array is dropped.
		for (Annotation.AnnotationType annotationType : map.keySet()) {
			String annotationName = null;
			JsonArray annotationArray = map.get(annotationType);
			if (annotationType == Annotation.AnnotationType.HIGHLIGHT) {
				annotationName = "highlights";
			} else if (annotationType == Annotation.AnnotationType.BOOKMARK) {
				annotationName = "bookmarks";
			} else if (annotationType == Annotation.AnnotationType.NOTE) {
				annotationName = "notes";
			}
			
			if (annotationName != null) {
				annotationsObject.add(annotationName, annotationArray);
			}
		}
		
		// serializeNulls keeps keys whose value is null, such as an unmapped color, so the page
		// still sees the key.
		Gson gson = new GsonBuilder().serializeNulls().create();
		
		String json = gson.toJson(annotationsObject);
		return forSingleQuotedLiteral(json);
	}

	/**
	 * Escapes text for a single-quoted JavaScript literal whose value is the text itself: every
	 * backslash first (Gson's escapes included), then every single quote.
	 */
	static String forSingleQuotedLiteral(String text) {
		// The order matters. Escaping quotes first would turn ' into \' and then into \\', which
		// ends the JavaScript literal early.
		return text.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Builds one object per index key, taking the question CFI from getKey and the response CFI
	 * from getValue. The id and response text are added only when an annotation is mapped, so an
	 * unanswered question carries just its two CFIs.
	 */
	public static String jsonForDisplayingWorkbookIndexEntries(Map<CFItoCFIIndexEntry, Annotation> workbookIndexEntries) {
		JsonObject workbookEntriesObject = new JsonObject();
		JsonArray workbookEntryArray = new JsonArray();
		for(CFItoCFIIndexEntry entry : workbookIndexEntries.keySet()) {			
			JsonObject entryObject = new JsonObject();
			entryObject.addProperty("questionCFI", entry.getKey().toString());
			entryObject.addProperty("responseCFI", entry.getValue().toString());

			Annotation annotation = workbookIndexEntries.get(entry);
			if (annotation != null) {
				entryObject.addProperty("annotationId", annotation.getId());
				entryObject.addProperty("responseText", annotation.getResponse());
			}

			workbookEntryArray.add(entryObject);
		}

		workbookEntriesObject.add("workbookResponses", workbookEntryArray);
		Gson gson = new GsonBuilder().serializeNulls().create();
		String json = gson.toJson(workbookEntriesObject);
		return forSingleQuotedLiteral(json);
	}

	public static String jsonForChangingCustomCSS() {
		JsonObject resultsObject = new JsonObject();

		List<EPubSettingsManager.FontSize> fontSizes = Arrays.asList(EPubSettingsManager.FontSize.values());
		// 180/size is integer division done before the float conversion. If there were four sizes,
		// the step would be 45, and the size at index 2 would give 80 + 90 = 170, sent as an int.
		float stepSize = 180/fontSizes.size();
		EPubSettingsManager.FontSize selectedSize = EPubSettingsManager.getInstance().getFontSize();
		// Falls back to MEDIUM when no size has been chosen, so indexOf finds a real position.
		if(selectedSize == null) {
			selectedSize = EPubSettingsManager.FontSize.MEDIUM;
		}
		resultsObject.addProperty("fontSize", (int)(80 + (stepSize * fontSizes.indexOf(selectedSize))));

		String scriptureModeString;
		// Any mode other than VERSE or PARAGRAPH is sent as "publisher".
		switch (EPubSettingsManager.getInstance().getScriptureMode()) {
			case VERSE:
				scriptureModeString = "versemode";
				break;
			case PARAGRAPH:
				scriptureModeString = "paramode";
				break;
			default:
				scriptureModeString = "publisher";
				break;
		}
		resultsObject.addProperty("scriptureMode", scriptureModeString);

		Gson gson = new GsonBuilder().serializeNulls().create();
		String results = gson.toJson(resultsObject);
		return results;
	}

	public static String javascriptForDisplayingWorkbookIndexEntries(Map<CFItoCFIIndexEntry, Annotation> workbookIndexEntries) {
		// The JSON is wrapped in single quotes as a JavaScript string argument, so it depends on
		// the escaping done by the builder.
		return "displayWorkbookIndexEntriesAndResponses('" + jsonForDisplayingWorkbookIndexEntries(workbookIndexEntries) + "');";
	}

	/**
	 * Highlights, notes, bookmarks and annotations all use the same grouped JSON. Only the page
	 * function named in the call differs, and it receives whatever types the list holds.
	 */
	public static String javascriptForDisplayingHighlights(List<Annotation> highlights) {
		return "displayHighlights('" + jsonForDisplayingAnnotations(highlights) + "');";
	}

	public static String javascriptForDisplayingNotes(List<Annotation> notes) {
		return "displayNotes('" + jsonForDisplayingAnnotations(notes) + "');";
	}

	public static String javascriptForDisplayingBookmarks(List<Annotation> bookmarks) {
		return "displayBookmarks('" + jsonForDisplayingAnnotations(bookmarks) + "');";
	}

	public static String javascriptForDisplayingAnnotations(List<Annotation> annotations) {
		return "displayAnnotations('" + jsonForDisplayingAnnotations(annotations) + "');";
	}

	public static String javascriptForChangingCustomCSS() {
		return "changeCustomCSS('" + jsonForChangingCustomCSS() + "');";
	}
}
