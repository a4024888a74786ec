package com.talneza.molishuwu.model;

/**
 * The user's tools of a page, as /data/moli/getUserContentTools answers them. No field of it is
 * read, so it holds none.
 */
public class BookContentTools {
}
