package com.ralrorel.mobile.ui

/** Base of the expandable list screens. */
abstract class AbsExpandableListFragment : BaseFragment()
