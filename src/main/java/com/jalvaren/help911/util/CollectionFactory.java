/*
 * Creates empty collections on demand, such as the groups built by CollectionUtilites.
 */
package com.jalvaren.help911.util;

import java.util.Collection;

public interface CollectionFactory<C extends Collection<V>, V> {

  C newCollection();
  
}
