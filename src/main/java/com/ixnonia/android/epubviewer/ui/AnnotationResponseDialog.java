/*
 * Lets the user edit or delete one annotation in a dialog and hands the outcome to the target
 * fragment. newInstance stores the annotation in the arguments, onCreate reads it back, and
 * onCreateDialog fills a title field and a text field whose meaning depends on the annotation
 * type. A click on save or delete sends a map holding the annotation and a boolean that tells
 * saving from deletion, then dismisses the dialog.
 */
package com.ixnonia.android.epubviewer.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnonia.android.common.Utils;
import com.ixnonia.android.common.services.annotation.model.Annotation;
import com.ixnonia.android.epubviewer.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AnnotationResponseDialog extends AbstractDialog implements View.OnClickListener {
	
	private static final String TAG = AnnotationResponseDialog.class.getSimpleName();

	public static final String ANNOTATION_RESPONSE_KEY = "ANNOTATION_RESPONSE_KEY";
	public static final String ANNOTATION_RESPONSE_IS_SAVED_KEY = "ANNOTATION_RESPONSE_IS_SAVED_KEY";
	
	private TextView saveView;
	private TextView titleView;
	private TextView deleteView;
	private EditText titleEditText;
	private EditText responseEditText;
	
	private Annotation annotationResponse;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs arguments set by newInstance; annotationResponse is used without a null check in
		// onCreateDialog and onClick.
		annotationResponse = (Annotation) getArguments().getSerializable(
				ANNOTATION_RESPONSE_KEY);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		final Window window = dialog.getWindow();
		
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		// Turns back on the background dimming that the base class cleared.
		layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(layoutParams);
		
		saveView = (TextView) dialog.findViewById(R.id.saveView);
		titleView = (TextView) dialog.findViewById(R.id.titleView);
		deleteView = (TextView) dialog.findViewById(R.id.deleteView);
		// Every annotation type uses the workbook layout, so these question and answer ids serve
		// as the title and text fields.
		titleEditText = (EditText) dialog.findViewById(R.id.workbookQuestion);
		responseEditText = (EditText) dialog.findViewById(R.id.workbookAnswer);
		
		saveView.setOnClickListener(this);
		deleteView.setOnClickListener(this);
		
		titleEditText.setText(annotationResponse.getTitle());
		// The text field is first filled from getResponse for every type; for notes the switch
		// below replaces it with the content.
		responseEditText.setText(annotationResponse.getResponse());
		titleEditText.clearFocus();
		responseEditText.requestFocus();
		
		switch (annotationResponse.getAnnotationType()) {
		case WORKBOOK_RESPONSE:
			responseEditText.setText(annotationResponse.getResponse());
			titleView.setText(R.string.workbook);
			break;
		case BOOKMARK:
			// Bookmarks have no text, so the field is hidden and the height is recomputed from a
			// separate bookmark percentage, keeping the width set by the base class.
			responseEditText.setVisibility(View.GONE);
			titleView.setText(R.string.bookmark);
			
			Display display = (getActivity()).getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			
			TypedValue typedValue = new TypedValue();
			
			getResources().getValue(R.dimen.bookmark_dialog_height_percent, typedValue, true);
			
			float heightPercent = typedValue.getFloat();
			layoutParams.height = (int) ((float)size.y * heightPercent);
			window.setAttributes(layoutParams);
			break;
		case NOTE:
			responseEditText.setText(annotationResponse.getContent());
			titleView.setText(R.string.note);
			break;
		}
		
		return dialog;
		
	}

	public static AnnotationResponseDialog newInstance(Annotation response) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(ANNOTATION_RESPONSE_KEY, response);
		AnnotationResponseDialog responseDialog = new AnnotationResponseDialog();
		responseDialog.setArguments(bundle);
		return responseDialog;
	}
	
	@Override
	protected int getContentView() {
		return R.layout.dialog_workbook;
	}

	@Override
	public void onClick(View view) {
		// Deletion wins when the delete view was tapped, or when save was tapped with an empty
		// text field on anything but a bookmark. For example, saving a note with its text cleared
		// removes the note instead of storing empty content.
		boolean deleteAnnotationResponse = view.getId() == R.id.deleteView || (Utils.isNullOrEmpty(responseEditText.getText().toString()) && annotationResponse.getAnnotationType() != Annotation.AnnotationType.BOOKMARK);
		if (deleteAnnotationResponse) {
			
			Map<String, Serializable> map = new HashMap<String, Serializable>();
			map.put(ANNOTATION_RESPONSE_KEY, annotationResponse);
			// A false saved flag is how the receiver tells this path from a save.
			map.put(ANNOTATION_RESPONSE_IS_SAVED_KEY, false);
			sendResult(Activity.RESULT_OK, map);
			dismiss();
		} else if (view.getId() == R.id.saveView) {
			// The annotation is changed in place before it is sent.
			annotationResponse.setTitle(titleEditText.getText().toString());
			switch (annotationResponse.getAnnotationType()) {
			case NOTE:
				// Notes keep their text in content; every other type, bookmarks included, stores
				// the field's text as the response.
				annotationResponse.setContent(responseEditText.getText().toString());
				break;
			default:
				annotationResponse.setResponse(responseEditText.getText().toString());
				break;
			}
			Map<String, Serializable> map = new HashMap<String, Serializable>();
			map.put(ANNOTATION_RESPONSE_KEY, annotationResponse);
			map.put(ANNOTATION_RESPONSE_IS_SAVED_KEY, true);
			sendResult(Activity.RESULT_OK, map);
			dismiss();
		}
	}
	
	
}
