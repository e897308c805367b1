/*
 * Declares an empty public class in the utility package, with no members.
 */
package com.weldeno.utility;

public class MarkerMoving {
}
