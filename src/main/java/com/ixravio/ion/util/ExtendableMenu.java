/*
 * Wraps an Android Menu and passes each add, addSubMenu and addIntentOptions call unchanged to it,
 * returning the menu's own result. Callers receive only these adding operations, not the whole
 * Menu, as in MenuExtensionHandler.onCreateOptionsMenu.
 */
package com.ixravio.ion.util;

import android.content.ComponentName;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

public class ExtendableMenu {
  /**
   * Every call writes straight to this menu, so added items appear in the menu that was wrapped.
   */
  private final Menu menu;
  
  public ExtendableMenu(final Menu menu) {
    this.menu = menu;
  }
  
  public MenuItem add(final CharSequence title) {
    return menu.add(title);
  }
  
  public MenuItem add(final int titleRes) {
    return menu.add(titleRes);
  }
  
  public MenuItem add(final int groupId, final int itemId, final int order, final CharSequence title) {
    return menu.add(groupId, itemId, order, title);
  }
  
  public MenuItem add(final int groupId, final int itemId, final int order, final int titleRes) {
    return menu.add(groupId, itemId, order, titleRes);
  }
  
  public SubMenu addSubMenu(final CharSequence title) {
    return menu.addSubMenu(title);
  }
  
  public SubMenu addSubMenu(final int titleRes) {
    return menu.addSubMenu(titleRes);
  }
  
  public SubMenu addSubMenu(final int groupId, final int itemId, final int order,
      final CharSequence title) {
    return menu.addSubMenu(groupId, itemId, order, title);
  }
  
  public SubMenu addSubMenu(final int groupId, final int itemId, final int order,
      final int titleRes) {
    return menu.addSubMenu(groupId, itemId, order, titleRes);
  }
  
  /**
   * Per the Menu contract, one item is added for each activity matching intent, with specifics
   * placed first. The return value is the number of items added.
   */
  public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller,
      Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
    return this.menu.addIntentOptions(groupId, itemId, order, caller, specifics, intent, flags,
        outSpecificItems);
  }
}
