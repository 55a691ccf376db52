/*
 * Groups items into a map from key to collection, where one item may fall under several keys. The
 * two-argument groupBy builds an insertion-ordered map of ArrayLists and delegates to the
 * four-argument form. That form asks the GroupByKeyAccessor for each item's keys and calls
 * addValueToMappedCollection per key, which creates collections through the CollectionFactory on
 * first use.
 */
package com.jalvaren.help911.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CollectionUtilites {

  public static <K, V> Map<K, List<V>> groupBy(Collection<V> groupedItems,
      GroupByKeyAccessor<K, V> groupByKeyAccessor) {

    // LinkedHashMap keeps groups in the order their keys first appear.
    Map<K, List<V>> map = new LinkedHashMap<K, List<V>>();

    CollectionFactory<List<V>, V> listFactory = ArrayListCollectionFactory.getInstance();

    CollectionUtilites.<K, List<V>, V> groupBy(groupedItems, groupByKeyAccessor, listFactory, map);

    return map;
  }

  @SuppressWarnings("unchecked")
  public static <K, C extends Collection<V>, V> void groupBy(Collection<V> groupedItems,
      GroupByKeyAccessor<K, V> groupByKeyAccessor, CollectionFactory<C, V> collectionFactory,
      Map<K, C> targetMap) {

    Iterator<V> iterator = groupedItems.iterator();

    while (iterator.hasNext()) {
      V item = iterator.next();
      // An item with keys [a, b] lands in both groups; an empty key collection leaves the item out
      // of every group.
      Collection<K> itemKeys = groupByKeyAccessor.getKeys(item);

      for (K key : itemKeys) {
        addValueToMappedCollection(key, item, targetMap, collectionFactory);
      }
    }
  }

  public static <K, V, C extends Collection<V>> boolean addValueToMappedCollection(K key, V value,
      Map<K, C> targetMap, CollectionFactory<C, V> collectionFactory) {
    Collection<V> collection = targetMap.get(key);

    if (collection == null) {
      collection = collectionFactory.newCollection();
      targetMap.put(key, (C) collection);
    }

    // Returns the collection's add result, so a set-backed factory reports false for a duplicate
    // value.
    return collection.add(value);
  }

  public static <V> void collectItems(Collection<? extends Collection<V>> allItems,
      Collection<V> targetCollection) {

    for (Collection<V> itemCollection : allItems) {
      targetCollection.addAll(itemCollection);
    }
  }

  public static boolean isEmpty(final Collection<?> collection) {
    return collection == null || collection.size() == 0;
  }

  public static boolean isNotEmpty(final Collection<?> collection) {
    return collection != null && collection.size() > 0;
  }

  public static boolean isNotEmpty(final Map<?, ?> map) {
    return map != null && map.size() > 0;
  }

}
