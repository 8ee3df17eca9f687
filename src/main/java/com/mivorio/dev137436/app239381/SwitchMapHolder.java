package com.mivorio.dev137436.app239381;

/**
 * Tables mapping enum ordinals to switch case numbers, filled once when the class loads.
 */
final class SwitchMapHolder
{
  static final int[] $SwitchMap$com$mivorio$dev137436$app239381$ErrorType = new int[PlaylistStatus.values().length];
  static final int[] $SwitchMap$com$mivorio$dev137436$app239381$RepeatMode;

  static
  {
    // Each entry has its own guard. A constant missing at runtime leaves only its slot at 0, the
    // default case, and class initialization does not fail.
    try
    {
      $SwitchMap$com$mivorio$dev137436$app239381$ErrorType[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$com$mivorio$dev137436$app239381$ErrorType[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$com$mivorio$dev137436$app239381$ErrorType[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
    }
    catch (NoSuchFieldError e)
    {
    }
    $SwitchMap$com$mivorio$dev137436$app239381$RepeatMode = new int[RepeatMode.values().length];
    try
    {
      $SwitchMap$com$mivorio$dev137436$app239381$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$com$mivorio$dev137436$app239381$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SwitchMap$com$mivorio$dev137436$app239381$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
    }
    catch (NoSuchFieldError e)
    {
    }
  }
}
