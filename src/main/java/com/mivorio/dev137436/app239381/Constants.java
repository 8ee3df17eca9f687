/*
 * Declares an empty public final class with no members.
 */
package com.mivorio.dev137436.app239381;

public final class Constants {}
