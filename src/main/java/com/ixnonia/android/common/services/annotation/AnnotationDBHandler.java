/*
 * Holds only a log tag constant; the class has no other members.
 */
package com.ixnonia.android.common.services.annotation;

public class AnnotationDBHandler {
	private static final String TAG = AnnotationDBHandler.class.getSimpleName();

}
