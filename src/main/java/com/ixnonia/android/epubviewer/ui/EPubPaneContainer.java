/*
 * Hosts one or two EPubPaneFragment panes and routes text-selection and highlight action-mode
 * menus to the primary pane. onCreate reads ActivityProperties from the launching intent, adds any
 * panes the FragmentManager has not already restored, binds EPubProductSupportOptionsService and
 * starts a local WebServer; onStop unbinds and stops the server, and onRestart starts both again.
 * A scripture forward copies the single pane's properties, sends them to the bound service, and
 * the answer in onPropertyResponse replaces the primary pane on the back stack. The two ActionMode
 * fields record which contextual menu is open, and that decides whether a colour choice creates a
 * highlight or edits the current one.
 */
package com.ixnonia.android.epubviewer.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixnonia.android.common.Log;
import com.ixnonia.android.common.services.annotation.model.Annotation;
import com.ixnonia.android.epubviewer.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

@SuppressWarnings("deprecation")
public class EPubPaneContainer extends Activity implements EPubPaneFragment.ActivityCallback,
                                                           EPubProductSupportOptionsService.ResponsePropertyServiceListener
                                                                                           {

	/**
	 * Intent extra key for the ActivityProperties; onCreate reads it, and the size of its
	 * fragment-properties list decides between one pane and two.
	 */
	public static final String ACTIVITY_PROPERTIES = "activity_properties";

	private ActivityProperties activityProperties;

	private EPubPaneFragment primaryPaneFragment;
	private EPubPaneFragment secondaryPaneFragment;

	/**
	 * Text-selection mode whose menu was replaced with the annotation menu; it is non-null only
	 * while that mode is open and is cleared in onActionModeFinished.
	 */
	private ActionMode selectionActionMode = null;
	/**
	 * Highlight colour mode opened by startHighlightEditMode; onHighlightButtonClicked uses it to
	 * choose between creating a highlight and editing the current one.
	 */
	private ActionMode highlightEditActionMode = null;

	/**
	 * Stays null until onServiceConnected runs, so a scripture forward made before then requests
	 * nothing.
	 */
	private EPubProductSupportOptionsService mPropertyService;
	private boolean mIsBound;

	private static final String TAG = EPubPaneContainer.class.getSimpleName();

	/**
	 * Started in onCreate and onRestart, stopped in onStop.
	 */
	private WebServer server;

	/**
	 * The container can hold either one or two epub panes. Subclasses can
	 * override the layout with this method.
	 */
	public int getParentContainerLayout() {
		// The layout must hold the primary and secondary container ids and a view with id handle,
		// because onCreate looks all three up.
		return R.layout.activity_dual_epub_pane_container;
	}

	public int getPrimaryContainerId() {
		return R.id.primaryContainer;
	}

	public int getSecondaryContainerId() {
		return R.id.secondaryContainer;
	}

	/**
	 * A chance for subclasses to provide their own epub pane fragment.
	 *
	 * @param fragmentProperties
	 * @return EPubPaneFragment
	 */
	public EPubPaneFragment createEPubPaneFragment(
			EPubFragmentProperties fragmentProperties) {
		return EPubPaneFragment.newInstance(fragmentProperties);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Need to make sure that the service is connected.
		Intent intent = new Intent(this, EPubProductSupportOptionsService.class);
		// mConnection sets mPropertyService and mIsBound once the binding completes.
		this.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

		activityProperties = (ActivityProperties) getIntent()
				.getSerializableExtra(ACTIVITY_PROPERTIES);

		setContentView(getParentContainerLayout());

		FragmentManager fragmentManager = getFragmentManager();

		if (getActionBar() != null)
			getActionBar().hide();

		// After a recreation the FragmentManager has already put the restored fragment back in its
		// container, so it is looked up first and only created when absent; adding it again would
		// stack a second pane.
		primaryPaneFragment = (EPubPaneFragment)
				fragmentManager
				.findFragmentById(getPrimaryContainerId());

		if (primaryPaneFragment == null) {
			// Entry 0 of the fragment-properties list configures the primary pane and entry 1 the
			// secondary pane.
			primaryPaneFragment = createEPubPaneFragment(activityProperties
					.getFragmentProperties().get(0));
			fragmentManager.beginTransaction()
					.add(getPrimaryContainerId(), primaryPaneFragment)
					.commit();
		}

		// A scripture forward puts a new pane in the primary container and Back brings the old
		// one again; the primary pane is whichever of them the container shows.
		fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				primaryPaneFragment = (EPubPaneFragment) getFragmentManager().findFragmentById(getPrimaryContainerId());
			}
		});

		// More than one entry means dual-pane mode.
		if (activityProperties.getFragmentProperties().size() > 1) {
			secondaryPaneFragment = (EPubPaneFragment) fragmentManager
					.findFragmentById(getSecondaryContainerId());

			if (secondaryPaneFragment == null) {
				secondaryPaneFragment = createEPubPaneFragment(activityProperties.getFragmentProperties().get(1));
				fragmentManager.beginTransaction().add(getSecondaryContainerId(), secondaryPaneFragment).commit();
			}
		} else {
			// Single pane: the handle and secondary container are hidden and the primary container
			// gets MATCH_PARENT with weight 1 so it fills the row.
			findViewById(R.id.handle).setVisibility(View.GONE);
			View secondaryContainer = findViewById(getSecondaryContainerId());
			secondaryContainer.setVisibility(View.GONE);

			LinearLayout.LayoutParams firstPaneLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
			findViewById(getPrimaryContainerId()).setLayoutParams(firstPaneLayoutParams);
		}

		server = new WebServer();
		try {
			server.start();
		} catch (IOException ioe) {
			// A start failure is only logged; the activity keeps running without the server.
			Log.e(TAG, "The server could not start.");
		}
		Log.d(TAG, "Web server initialized.");

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop unbound the service and stopped the server, so both start again when the reader
		// comes back.
		bindService(new Intent(this, EPubProductSupportOptionsService.class), mConnection, Context.BIND_AUTO_CREATE);
		try {
			server.start();
		} catch (IOException ioe) {
			Log.e(TAG, "The server could not start.");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Also on a configuration change: the new instance binds and starts its own in onCreate.
		// mIsBound is only true once onServiceConnected has run.
		if (mIsBound) {
			this.unbindService(mConnection);
			mIsBound = false;
		}
		if (server != null) {
			server.stop();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		// Any mode other than the highlight edit mode that starts while no selection mode is
		// tracked is treated as text selection, and its menu is cleared and refilled with the
		// annotation menu; another such mode starting while one is tracked keeps its own menu.
		if (mode != highlightEditActionMode) {
			// Replace the text selection menu with the annotation menu
			if (selectionActionMode == null) {
				selectionActionMode = mode;
				Menu menu = mode.getMenu();
				menu.clear();
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.epub_annotation_menu, menu);
			}
		}

		super.onActionModeStarted(mode);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void onAnnotationMenuItemClicked(MenuItem item) {
		int id = item.getItemId();
		// Highlight starts in yellow, closes the selection and then opens the colour menu so the
		// new highlight can be recoloured; copy, bookmark and note pass their event name to the
		// pane, and any other id sends nothing but still closes the selection.
		if (id == R.id.annotation_menu_highlight) {
			primaryPaneFragment.setHighlightColor(Annotation.HighlightColor.YELLOW);
			primaryPaneFragment.startSelectedTextEvent("highlight");
            if (selectionActionMode != null)
                selectionActionMode.finish();
            startHighlightEditMode();
		} else {
			if (id == R.id.annotation_menu_copy) {
				primaryPaneFragment.startSelectedTextEvent("copy");
			} else if (id == R.id.annotation_menu_bookmark) {
				primaryPaneFragment.startSelectedTextEvent("bookmark");
			} else if (id == R.id.annotation_menu_note) {
				primaryPaneFragment.startSelectedTextEvent("note");
			}
			if (selectionActionMode != null)
				selectionActionMode.finish();
		}
	}

	public void onHighlightButtonClicked(MenuItem item) {
		// Yellow is the fallback when the item id matches none of the colour items.
		Annotation.HighlightColor selection = Annotation.HighlightColor.YELLOW;

		if (item.getItemId() == R.id.highlight_menu_delete) {
			primaryPaneFragment.deleteCurrentHighlight();
		} else {
			if (item.getItemId() == R.id.highlight_menu_red) {
				selection = Annotation.HighlightColor.RED;
			} else if (item.getItemId() == R.id.highlight_menu_orange) {
				selection = Annotation.HighlightColor.ORANGE;
			} else if (item.getItemId() == R.id.highlight_menu_yellow) {
				selection = Annotation.HighlightColor.YELLOW;
			} else if (item.getItemId() == R.id.highlight_menu_green) {
				selection = Annotation.HighlightColor.GREEN;
			} else if (item.getItemId() == R.id.highlight_menu_blue) {
				selection = Annotation.HighlightColor.BLUE;
			} else if (item.getItemId() == R.id.highlight_menu_purple) {
				selection = Annotation.HighlightColor.PURPLE;
			}

			primaryPaneFragment.setHighlightColor(selection);
			// With no colour mode open, the current selection becomes a new highlight; with one
			// open, the current highlight takes the chosen colour.
			if (highlightEditActionMode == null) {
				primaryPaneFragment.startSelectedTextEvent("highlight");
			} else {
				primaryPaneFragment.editCurrentHighlight();
			}

		}

		// Both modes are closed after every choice, delete included.
		if (highlightEditActionMode != null) {
			highlightEditActionMode.finish();
		}

		if (selectionActionMode != null) {
			selectionActionMode.finish();
		}

	}

	@Override
	public void onActionModeFinished(ActionMode mode) {

		// Only the tracked selection mode clears the field, and the theme goes back to
		// EpubPaneWebView, undoing the highlight-menu theme set when the colour mode was created.
		if (selectionActionMode == mode) {
			selectionActionMode = null;
			setTheme(R.style.EpubPaneWebView);
		}

		super.onActionModeFinished(mode);

	}

	private void addFragmentToStack(Fragment fragment, int paneId) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		// replace plus addToBackStack(null) lets Back pop the new pane and show the previous one
		// again, after which the back-stack listener in onCreate resets primaryPaneFragment.
		ft.replace(paneId, fragment);
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Deep copy by a Java serialization round trip, so setting the product and location on the
	 * copy leaves the activity's stored properties unchanged; every object the properties reach
	 * must be Serializable, and on a ClassNotFoundException or IOException it logs and returns
	 * null.
	 */
	private EPubFragmentProperties clone(EPubFragmentProperties fragmentProps) {
		try {
			// Serialize
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutput out = new ObjectOutputStream(bos);
			out.writeObject(fragmentProps);
			// Deserialize
			ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
			ObjectInput in = new ObjectInputStream(bis);
			return (EPubFragmentProperties) in.readObject();
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "Class not found exception during clone", e);
		} catch (IOException e) {
			Log.e(TAG, "Error while cloning properties", e);
		}
		return null;
	}

	/***************************************************************************
	 * EPubPaneFragment.ActivityCallback interface
	 **************************************************************************/
	@Override
	public void scriptureForward(EPubProduct product, EPubPaneWebView.Location<?> location) {
		// Dual pane shows a toast and forwards nothing.
		if (activityProperties.getFragmentProperties().size() > 1) {
			// dual pane
			Toast.makeText(this, "Not yet supported for dual pane",
						   Toast.LENGTH_LONG).show();
		} else {
			// single pane
			EPubFragmentProperties fragmentProperties = clone(activityProperties.getFragmentProperties().get(0));
			fragmentProperties.setMainProduct(product);
			fragmentProperties.setGoToLocation(location);
			// The service answers asynchronously through onPropertyResponse, which pushes the new
			// pane.
			if (mPropertyService != null) {
				try {
					mPropertyService.getSupportOptionsForEPub(fragmentProperties);
				} catch (EPubProductSupportOptionsService.RequestListenerNotImplementedException ex) {
					Log.e(TAG, "Request listener not implemented", ex);
				}
			}
		}
	}

	@Override
	public void startHighlightEditMode() {
		// Start the CAB with the highlight edit callback below
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startActionMode(new ActionMode.Callback() {
					@Override
					public boolean onCreateActionMode(ActionMode mode, Menu menu) {
						// Stored first so onHighlightButtonClicked sees the colour mode as open
						// and edits rather than creates.
						highlightEditActionMode = mode;

						try {
							setTheme(R.style.EpubPaneWebViewHighlightMenu);
							MenuInflater inflater = getMenuInflater();
							inflater.inflate(R.menu.epub_highlight_color_menu, menu);
							// The delete item is enabled and shown here because this menu edits an
							// existing highlight.
							menu.findItem(R.id.highlight_menu_delete).setEnabled(true).setVisible(true);
						} catch (Exception e) {
							Log.e(TAG, "", e);
						}
						// Returning true shows the mode even when inflating the menu threw, since
						// that exception is only logged.
						return true;
					}

					// Called each time the action mode is shown. Always called
					// after onCreateActionMode, but
					// may be called multiple times if the mode is invalidated.
					@Override
					public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
						return false; // Return false if nothing is done
					}

					// Called when the user selects a contextual menu item
					@Override
					public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
						// False: this callback handles no item clicks itself.
						return false;
					}

					// Called when the user exits the action mode. With the action bar hidden, the
					// destroy of a replaced mode can come after the next mode has started.
					@Override
					public void onDestroyActionMode(ActionMode mode) {
						if (highlightEditActionMode == mode) {
							highlightEditActionMode = null;
						}
					}
				});
			}
		});

	}

	@Override
	public void forceCloseHighlightEditMode() {
		// The field is checked now and read again inside the runnable when it runs on the UI
		// thread.
		if (highlightEditActionMode != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					highlightEditActionMode.finish();
				}
			});
		}
	}

	@Override
	public void onPropertyResponse(EPubFragmentProperties epubProperties) {
		Log.i(TAG, "onPropertyResponse received");
		// A fresh pane built from the returned properties replaces the primary pane and is pushed
		// on the back stack.
		addFragmentToStack(EPubPaneFragment.newInstance(epubProperties), getPrimaryContainerId());
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to the service's LocalBinder to reach the service object
			// directly, and the activity then registers itself to receive property responses.
			EPubProductSupportOptionsService.LocalBinder binder = (EPubProductSupportOptionsService.LocalBinder) service;
			mPropertyService = binder.getService();
			mPropertyService.setResponseListener(EPubPaneContainer.this);
			mIsBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the flag false, onStop skips unbindService.
            mIsBound = false;
        }
};

}
