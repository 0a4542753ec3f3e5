/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.mm.vod.ota.inner;

public class OtaEnv {
}
