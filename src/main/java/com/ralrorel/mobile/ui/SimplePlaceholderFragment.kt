/*
 * A named subtype of PlaceholderFragment with no behavior of its own.
 */
package com.ralrorel.mobile.ui

class SimplePlaceholderFragment : PlaceholderFragment()
