/*
 * Keeps one process-wide list of MenuExtensionHandler objects, created on first use by a
 * synchronized getInstance. Callers add and remove handlers and read them through a read-only
 * view.
 */
package com.ixravio.ion.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

public class MenuExtensionManager {
  private static MenuExtensionManager instance;
  
  public synchronized static MenuExtensionManager getInstance() {
    if (instance == null) {
      instance = new MenuExtensionManager();
    }
    return instance;
  }
  
  public List<MenuExtensionHandler> getMenuExtensionHandlers() {
    // The view is live, so later adds and removes show through it; the backing list itself has no
    // locking.
    return Collections.unmodifiableList(handlers);
  }
  
  private MenuExtensionManager() {
    
  }
  
  private final List<MenuExtensionHandler> handlers = Lists.newArrayList();
  
  public boolean addMenuExtensionHandler(final MenuExtensionHandler handler) {
    Preconditions.checkNotNull(handler, "Handler cannot be null.");
    // Duplicates are allowed. Removal drops only the first equal handler and returns false if none
    // is found.
    return handlers.add(handler);
  }
  
  public boolean removeMenuExtensionHandler(final MenuExtensionHandler handler) {
    Preconditions.checkNotNull(handler, "Handler cannot be null.");
    return handlers.remove(handler);
  }
  
}
