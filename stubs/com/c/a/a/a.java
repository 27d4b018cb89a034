/*
 * Stand-in for the viewability tracker behind the shortened name com.c.a.a.a (its real name is not
 * known; Moat's SDK is not served). The app only passes it around as the handle of an ad view's
 * tracking session, so the stand-in has no members.
 */
package com.c.a.a;

public class a {
}
