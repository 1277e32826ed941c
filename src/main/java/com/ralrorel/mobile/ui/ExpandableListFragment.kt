/*
 * A concrete fragment with no body of its own: everything comes from AbsExpandableListFragment.
 */
package com.ralrorel.mobile.ui

class ExpandableListFragment : AbsExpandableListFragment()
