// Stand-in for the platform's API, which cannot be had here: only the members the add-on and the start call.
package org.exoplatform.commons.utils;

public interface ListAccess<E> {

  E[] load(int index, int length) throws Exception;

  int getSize() throws Exception;
}
