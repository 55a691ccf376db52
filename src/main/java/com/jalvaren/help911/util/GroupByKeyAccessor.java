/*
 * Supplies the keys that CollectionUtilites.groupBy files an item under.
 */
package com.jalvaren.help911.util;

import java.util.Collection;

public interface GroupByKeyAccessor<K, V> {

  Collection<K> getKeys(V groupedItem);
  
}
