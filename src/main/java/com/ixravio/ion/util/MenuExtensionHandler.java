/*
 * Callback pair that lets code add items to an activity's options menu through an ExtendableMenu
 * and react when one of them is selected.
 */
package com.ixravio.ion.util;

import android.app.Activity;
import android.view.MenuItem;

public interface MenuExtensionHandler {
  boolean onCreateOptionsMenu(final Activity activity, final ExtendableMenu menu);
  
  boolean onOptionsItemSelected(final Activity activity, final MenuItem item);
}
