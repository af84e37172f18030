/*
 * Stand-in for an unidentified Square library class the application keeps one instance of
 * (com.squareup.a.a, its field a). No published artifact has this name; this is the plainest
 * class that lets the application start.
 */
package com.squareup.a;

public class a {
    public static final a a = new a();
}
