/*
 * CollectionFactory that produces a fresh, empty ArrayList on each call.
 */
package com.jalvaren.help911.util;

import java.util.ArrayList;
import java.util.List;

public class ArrayListCollectionFactory<V> implements CollectionFactory<List<V>, V> {

  private static ArrayListCollectionFactory INSTANCE = new ArrayListCollectionFactory<>();

  @Override
  public List<V> newCollection() {
    return new ArrayList<V>();
  }

  /**
   * Returns one shared instance cast to the caller's element type, which works because it holds no
   * state.
   */
  public static <V> CollectionFactory<List<V>,V> getInstance() {
      return (ArrayListCollectionFactory<V>) INSTANCE;
  }
}
