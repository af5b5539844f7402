/*
 * Declares eight untyped operations whose map fields, values and default entries are all passed as
 * Object, returning Maps, Objects, an int or a boolean.
 */
package com.google.protobuf;

import java.util.Map;

interface z_2 {
  Object a(Object destMapField, Object srcMapField);

  Object b(Object value);

  MapEntryLite.b_2 c(Object mapDefaultEntry);

  Map d(Object mapField);

  Object e(Object value);

  int f(int fieldNumber, Object mapField, Object mapDefaultEntry);

  boolean g(Object mapField);

  Map h(Object mapField);
}
