/*
 * Callback interface that is handed two lists when they change.
 */
package com.mivorio.dev137436.app239381;

import java.util.List;

public interface PlaylistPairListener
{
  void onListsChanged(List first, List second);
}
