// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps: builds and takes apart values of one format.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

/** The getters throw {@link DataResult.Failure} when the input has another shape. */
public interface DynamicOps<T> {
    T createNumeric(Number value);

    Number getNumberValue(T input);

    T createString(String value);

    String getStringValue(T input);

    T createBoolean(boolean value);

    boolean getBooleanValue(T input);

    T createList(List<T> values);

    List<T> getList(T input);

    T createMap(Map<String, T> entries);

    Map<String, T> getMap(T input);
}
