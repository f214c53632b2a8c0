/*
 * Holds one value of any type, including null, in a final object.
 */
package com.beltemex.butterfly

class Box<T>(val value: T)
