/*
 * Maps each service to one group key for groupBy: blank groups, and groups matching a configured
 * default name in a case-insensitive comparison, become DEFAULT_GROUP_NAME, while any other group
 * keeps its own text; with defaults {"General"}, "GENERAL" maps to "main" and "Roads" stays
 * "Roads".
 */
package com.jalvaren.help911.util;

import com.jalvaren.help911.model.CityService;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ServiceGroupKeyAccessor implements GroupByKeyAccessor<String, CityService> {
  public static final String DEFAULT_GROUP_NAME = "main";
  private Set<String> defaultGroups;

  public ServiceGroupKeyAccessor(String[] defaultGroups) {
    this.defaultGroups = new HashSet<String>(defaultGroups.length);
    for(String defaultGroup: defaultGroups) {
      this.defaultGroups.add(defaultGroup.toLowerCase());
    }
  }

  @Override
  public Collection<String> getKeys(CityService value) {
    String group = value.getGroup();
    return Arrays.asList( Utils.isBlank(group) || defaultGroups.contains(group.toLowerCase())? DEFAULT_GROUP_NAME : group );
  }
}
