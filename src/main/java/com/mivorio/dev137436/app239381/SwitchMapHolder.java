/*
 * Maps PlaylistStatus and RepeatMode ordinals to the case numbers 1 to 3 used by switch
 * statements; any constant not listed maps to 0. Each assignment sits in its own try, so a
 * constant that no longer exists leaves its slot at 0 instead of failing class initialization.
 */
package com.mivorio.dev137436.app239381;

final class SwitchMapHolder
{
  static final int[] playlistStatusCases = new int[PlaylistStatus.values().length];
  static final int[] repeatModeCases;

  static
  {
    try
    {
      playlistStatusCases[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      playlistStatusCases[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      playlistStatusCases[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
    }
    catch (NoSuchFieldError e)
    {
    }
    // Sized from values() at load time, so any ordinal of the current enum is a valid index.
    repeatModeCases = new int[RepeatMode.values().length];
    try
    {
      repeatModeCases[RepeatMode.OFF.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      repeatModeCases[RepeatMode.ONE_TRACK.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      repeatModeCases[RepeatMode.ALL_TRACKS.ordinal()] = 3;
    }
    catch (NoSuchFieldError e)
    {
    }
  }
}
