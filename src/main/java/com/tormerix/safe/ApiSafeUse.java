/*
 * Declares an empty public class with no fields or methods.
 */
package com.tormerix.safe;

public class ApiSafeUse
{
}
